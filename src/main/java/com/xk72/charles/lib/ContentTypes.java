package com.xk72.charles.lib;

import com.xk72.proxy.Fields;

public final class ContentTypes {
   private ContentTypes() {
   }

   /**
    * The Content-Type header's value, or null.
    */
   public static String getContentType(Fields fields) {
      // The name matches ignoring case; with repeated headers the first value wins.
      return fields.getField("Content-Type");
   }
}
