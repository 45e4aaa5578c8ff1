package com.xk72.charles.lib;

import com.xk72.charles.lib.multipart.MultipartNameValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects form values in order and builds a request body from them.
 */
public abstract class AbstractFormBodyBuilder {
   protected final List<MultipartNameValue> values = new ArrayList<>();

   public void add(String name, Object value) {
      // Parts added this way carry no content type.
      this.values.add(new MultipartNameValue(name, value, null));
   }

   public List<MultipartNameValue> getValues() {
      // The live list, not a copy: changes made through it show in the built body.
      return this.values;
   }

   public abstract byte[] toByteArray();
}
