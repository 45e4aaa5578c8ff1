package com.xk72.lib;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.Reader;

/**
 * A JsonReader that also reads nullable strings.
 */
public class ExtendedJsonReader extends JsonReader {
   public ExtendedJsonReader(Reader in) {
      super(in);
   }

   /**
    * The next string, or null after consuming a JSON null.
    */
   public String nextStringOrNull() throws IOException {
      // peek does not consume, so nextNull is needed to move past the null before the next read.
      if(this.peek() == JsonToken.NULL) {
         this.nextNull();
         return null;
      }
      return this.nextString();
   }
}
