/*
 * Static helper that form-encodes text as UTF-8, turning a space into '+'.
 */
package com.xk72.charles.gui.transaction.viewers;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public final class UrlEncoding {
   private UrlEncoding() {
   }

   /**
    * application/x-www-form-urlencoded, UTF-8.
    */
   public static String encode(String text) {
      return URLEncoder.encode(text, StandardCharsets.UTF_8);
   }
}
