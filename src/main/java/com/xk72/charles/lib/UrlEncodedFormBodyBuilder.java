package com.xk72.charles.lib;

import com.xk72.charles.gui.transaction.viewers.UrlEncoding;
import com.xk72.charles.lib.multipart.MultipartNameValue;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * An application/x-www-form-urlencoded body: name=value pairs joined by '&amp;'.
 */
public class UrlEncodedFormBodyBuilder extends AbstractFormBodyBuilder {
   @Override
   public byte[] toByteArray() {
      StringJoiner body = new StringJoiner("&");
      for(MultipartNameValue value : this.values) {
         // A null value gives an empty string, so name "q" with value "a b" gives q=a+b and a null
         // value gives q=.
         body.add(UrlEncoding.encode(value.getName()) + "=" + UrlEncoding.encode(Objects.toString(value.getValue(), "")));
      }
      // The encoder's output is plain ASCII, so US-ASCII loses nothing.
      return body.toString().getBytes(StandardCharsets.US_ASCII);
   }
}
