package com.xk72.charles.lib.multipart;

import lombok.Getter;
import lombok.Setter;

/**
 * A file sent as a form part.
 */
@Getter
@Setter
public class MultipartAttachment {
   /**
    * Written into the part's filename parameter exactly as given.
    */
   private String clientFileName;
   private byte[] bytes;
}
