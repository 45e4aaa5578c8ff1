/*
 * Finds the boundary parameter in a Content-Type value by splitting on ';' and then on the first
 * '='.
 */
package com.xk72.charles.lib.multipart;

public final class MultipartUtil {
   private MultipartUtil() {
   }

   /**
    * The boundary parameter of a content type, quotes removed, or null.
    */
   public static String getBoundary(String contentType) {
      if(contentType == null) {
         return null;
      }
      for(String parameter : contentType.split(";")) {
         String[] pair = parameter.trim().split("=", 2);
         if(pair.length == 2 && pair[0].trim().equalsIgnoreCase("boundary")) {
            String boundary = pair[1].trim();
            // Quotes are stripped only when both ends carry one, so boundary="XyZ" gives XyZ,
            // while a lone '"' is returned unchanged.
            return boundary.length() > 1 && boundary.startsWith("\"") && boundary.endsWith("\"") ? boundary.substring(1, boundary.length() - 1) : boundary;
         }
      }
      return null;
   }
}
