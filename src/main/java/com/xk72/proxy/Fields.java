package com.xk72.proxy;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Header fields: name/value pairs in order; a value may be null.
 */
public class Fields {
   private final List<Map.Entry<String, String>> fields = new ArrayList<>();

   public void addField(String name, String value) {
      // Appends, so every repeated name is kept in order.
      this.fields.add(new SimpleImmutableEntry<>(name, value));
   }

   public void concat(Fields other) {
      // Appends the other's entries after these; the other is left unchanged.
      this.fields.addAll(other.fields);
   }

   public List<Map.Entry<String, String>> getFields() {
      // A read-only view: later additions show through it, but it cannot be changed.
      return Collections.unmodifiableList(this.fields);
   }

   /**
    * The first value whose name matches, ignoring case, or null.
    */
   public String getField(String name) {
      for(Map.Entry<String, String> field : this.fields) {
         // The first match wins; a matching field with a null value also returns null.
         if(field.getKey().equalsIgnoreCase(name)) {
            return field.getValue();
         }
      }
      return null;
   }
}
