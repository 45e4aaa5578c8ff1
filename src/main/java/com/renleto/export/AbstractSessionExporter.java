/*
 * Base for session exporters: exportSession opens the target file and passes the stream to
 * exportToStream, getDefaultFileName stamps the current time into a name, and null-safe static
 * helpers turn addresses, dates and numbers into strings or flag text with characters XML 1.0
 * forbids.
 */
package com.renleto.export;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AbstractSessionExporter implements SessionWriter {
   @Override
   public final void exportSession(Session session, File file) throws IOException {
      // The file is created or truncated before writing, and the stream is closed even when
      // exportToStream throws.
      try(FileOutputStream stream = new FileOutputStream(file)) {
         this.exportToStream(session, stream);
      }
   }

   @Override
   public final String getDefaultFileName() {
      // Quoted parts are literal, so the name is charles, then year, month, day, hour and minute
      // digits, then a dot and the file extension.
      SimpleDateFormat format = new SimpleDateFormat("'charles'yyyyMMddHHmm'." + this.getFileExtension() + "'");
      return format.format(new Date());
   }

   protected static boolean hasInvalidXmlChars(String s) {
      char c;
      for(int i = 0; i < s.length(); ++i) {
         if((c = s.charAt(i)) != 9 && c != 10 && c != 13 && (c < 32 || c > '\ud7ff') && (c < '\ue000' || c > '\ufffd') && (c < Character.MIN_SUPPLEMENTARY_CODE_POINT || c > Character.MAX_CODE_POINT)) {
            return true;
         }
      }
      return false;
   }

   protected static String toAddressString(InetAddress address) {
      return address == null ? null : address.toString();
   }

   protected static String formatDate(Date date) {
      return date == null ? null : Timings.toIsoString(date);
   }

   protected static String formatEpochMillis(Date date) {
      return date == null ? null : Long.toString(toEpochMillis(date).longValue());
   }

   private static Long toEpochMillis(Date date) {
      return date == null ? null : Long.valueOf(date.getTime());
   }

   protected static String formatLong(Long value) {
      return value == null ? null : value.toString();
   }

   protected static String formatLongValue(Long value) {
      return formatLong(value);
   }

   protected static String toDecimalString(long value) {
      return Long.toString(value);
   }
}
