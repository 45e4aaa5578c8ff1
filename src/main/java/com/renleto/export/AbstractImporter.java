package com.renleto.export;

import lombok.SneakyThrows;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import org.joda.time.format.ISODateTimeFormat;

/**
 * What importers share: reading back the times and addresses that the exporters write.
 */
public abstract class AbstractImporter {
   /**
    * Reads the form that Timings.toIsoString writes; null gives null.
    */
   protected static Date parseTime(String text) {
      // The offset is applied to get the instant; Date keeps no zone. Text that is not in this
      // form throws IllegalArgumentException.
      return text == null ? null : ISODateTimeFormat.dateTime().parseDateTime(text).toDate();
   }

   /**
    * Reads the InetAddress.toString() form, "name/1.2.3.4" or "/1.2.3.4" (IPv6 too), without any
    * name lookup; null gives null.
    */
   @SneakyThrows
   protected static InetAddress parseAddress(String text) {
      if(text == null) {
         return null;
      }
      int slash = text.lastIndexOf('/');
      String name = slash > 0 ? text.substring(0, slash) : null;
      String literal = text.substring(slash + 1);
      // Only a literal address is parsed: anything else would make getByName look the name up.
      if(!literal.contains(":") && !literal.matches("[0-9.]+")) {
         throw new UnknownHostException(text);
      }
      // getByAddress attaches the name as given, without checking it against the address.
      return InetAddress.getByAddress(name, InetAddress.getByName(literal).getAddress());
   }

   /**
    * A body and whether it is stored decoded.
    */
   protected static final class DecodedBody {
      public final byte[] body;
      public final boolean decoded;

      public DecodedBody(byte[] body, boolean decoded) {
         this.body = body;
         this.decoded = decoded;
      }
   }
}
