/*
 * Parses text into a java.net.URL and passes MalformedURLException on to the caller.
 */
package com.xk72.charles.lib;

import java.net.MalformedURLException;
import java.net.URL;

public final class UrlUtil {
   private UrlUtil() {
   }

   public static URL parseURL(String text) throws MalformedURLException {
      return new URL(text);
   }
}
