package com.xk72.charles.lib;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CharsetUtils {
   private CharsetUtils() {
   }

   /**
    * The text's bytes in the named charset, or in UTF-8 when none is named.
    */
   public static byte[] toBytes(String charset, String text) {
      // An unknown charset name throws rather than falling back to UTF-8.
      return text.getBytes(charset == null ? StandardCharsets.UTF_8 : Charset.forName(charset));
   }
}
