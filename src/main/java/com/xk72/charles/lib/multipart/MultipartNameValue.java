package com.xk72.charles.lib.multipart;

import lombok.Getter;

/**
 * One form part: its name, a String or MultipartAttachment value, and its content type (may be null).
 */
@Getter
public class MultipartNameValue {
   private final String name;
   private final Object value;
   private final String contentType;

   /**
    * A null name leaves the part without a name parameter.
    */
   public MultipartNameValue(String name, Object value, String contentType) {
      this.name = name;
      this.value = value;
      this.contentType = contentType;
   }
}
