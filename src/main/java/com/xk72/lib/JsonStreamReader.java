/*
 * Re-declares JsonReader's reading calls with Lombok's SneakyThrows, so callers need no throws
 * clause or catch block. An IOException still propagates unchanged, only unchecked. Alongside the
 * inherited nextStringOrNull it adds nextLongOrNull, and both null-aware reads work through the
 * overridden peek and nextNull.
 */
package com.xk72.lib;

import com.google.gson.stream.JsonToken;
import lombok.SneakyThrows;

import java.io.Reader;

/**
 * An ExtendedJsonReader whose reading calls declare no checked exception; an IOException passes
 * through unchecked.
 */
public class JsonStreamReader extends ExtendedJsonReader {
   public JsonStreamReader(Reader in) {
      super(in);
   }

   @Override
   @SneakyThrows
   public void beginArray() {
      super.beginArray();
   }

   @Override
   @SneakyThrows
   public void endArray() {
      super.endArray();
   }

   @Override
   @SneakyThrows
   public void beginObject() {
      super.beginObject();
   }

   @Override
   @SneakyThrows
   public void endObject() {
      super.endObject();
   }

   @Override
   @SneakyThrows
   public boolean hasNext() {
      return super.hasNext();
   }

   @Override
   @SneakyThrows
   public JsonToken peek() {
      // This override matters for nextStringOrNull and nextLongOrNull, which both start with peek.
      return super.peek();
   }

   @Override
   @SneakyThrows
   public String nextName() {
      return super.nextName();
   }

   @Override
   @SneakyThrows
   public String nextString() {
      return super.nextString();
   }

   @Override
   @SneakyThrows
   public String nextStringOrNull() {
      return super.nextStringOrNull();
   }

   @Override
   @SneakyThrows
   public boolean nextBoolean() {
      return super.nextBoolean();
   }

   @Override
   @SneakyThrows
   public void nextNull() {
      super.nextNull();
   }

   @Override
   @SneakyThrows
   public int nextInt() {
      return super.nextInt();
   }

   @Override
   @SneakyThrows
   public long nextLong() {
      return super.nextLong();
   }

   /**
    * The next number as a Long, or null after consuming a JSON null.
    */
   public Long nextLongOrNull() {
      // A JSON null is consumed before returning, so the reader moves past it; anything else goes
      // to nextLong, which throws when the value is not a number.
      if(this.peek() == JsonToken.NULL) {
         this.nextNull();
         return null;
      }
      return this.nextLong();
   }

   @Override
   @SneakyThrows
   public void skipValue() {
      // Skips one complete value, including any nested object or array.
      super.skipValue();
   }
}
