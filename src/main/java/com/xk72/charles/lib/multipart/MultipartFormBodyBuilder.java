/*
 * Builds a multipart/form-data body from the inherited part list, in order. Each part gets a
 * boundary line, a Content-Disposition with its name and, for an attachment, its file name, an
 * optional Content-Type, a blank line, its bytes and CRLF. A closing delimiter ends the body.
 */
package com.xk72.charles.lib.multipart;

import com.xk72.charles.lib.AbstractFormBodyBuilder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A multipart/form-data body (RFC 7578).
 */
public class MultipartFormBodyBuilder extends AbstractFormBodyBuilder {
   /**
    * Stays null until toByteArray runs or a caller sets one; a generated boundary is stored, so
    * later calls reuse it.
    */
   private String boundary;

   /**
    * A null boundary leaves the builder to make its own.
    */
   public void setBoundary(String boundary) {
      this.boundary = boundary;
   }

   public void addAll(List<MultipartNameValue> values) {
      this.values.addAll(values);
   }

   public void addPart(MultipartNameValue part) {
      this.values.add(part);
   }

   @Override
   public byte[] toByteArray() {
      if(this.boundary == null) {
         this.boundary = UUID.randomUUID().toString();
      }
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      for(MultipartNameValue part : this.values) {
         StringBuilder head = new StringBuilder("--").append(this.boundary).append("\r\nContent-Disposition: form-data");
         if(part.getName() != null) {
            head.append("; name=\"").append(part.getName()).append('"');
         }
         byte[] bytes;
         if(part.getValue() instanceof MultipartAttachment) {
            MultipartAttachment attachment = (MultipartAttachment)part.getValue();
            // The name and file name are put inside the quotes as they stand.
            head.append("; filename=\"").append(attachment.getClientFileName()).append('"');
            bytes = attachment.getBytes();
         } else {
            // A value that is not an attachment is written as its toString in UTF-8, and a null
            // value as no bytes at all.
            bytes = Objects.toString(part.getValue(), "").getBytes(StandardCharsets.UTF_8);
         }
         if(part.getContentType() != null) {
            head.append("\r\nContent-Type: ").append(part.getContentType());
         }
         body.writeBytes(head.append("\r\n\r\n").toString().getBytes(StandardCharsets.UTF_8));
         body.writeBytes(bytes);
         body.writeBytes("\r\n".getBytes(StandardCharsets.UTF_8));
      }
      // The closing delimiter is the boundary with "--" after it, e.g. "--XyZ--\r\n" for boundary
      // XyZ; with no parts this is the whole body.
      body.writeBytes(("--" + this.boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
      return body.toByteArray();
   }
}
