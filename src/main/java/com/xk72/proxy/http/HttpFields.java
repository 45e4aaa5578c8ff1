package com.xk72.proxy.http;

import com.xk72.proxy.Fields;
import lombok.Getter;
import lombok.Setter;

/**
 * HTTP/1 header fields, with the request or status line as the first line.
 */
@Getter
@Setter
public class HttpFields extends Fields {
   private String firstLine;

   public void setResponseStatus(String version, int code, String text) {
      // A null version gives HTTP/1.1; example: (null, 201, "Created") gives "HTTP/1.1 201
      // Created".
      this.firstLine = (version != null ? version : "HTTP/1.1") + " " + code + " " + text;
   }
}
