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
      try(FileOutputStream stream = new FileOutputStream(file)) {
         this.exportToStream(session, stream);
      }
   }

   @Override
   public final String getDefaultFileName() {
      // The extension sits inside quotes, so its letters are not read as date pattern letters.
      SimpleDateFormat format = new SimpleDateFormat("'charles'yyyyMMddHHmm'." + this.getFileExtension() + "'");
      Date now = new Date();
      return format.format(now);
   }

   protected static boolean hasInvalidXmlChars(String s) {
      char c;
      for(int i = 0; i < s.length(); ++i) {
         // Allowed are tab, LF, CR, 0x20-0xD7FF and 0xE000-0xFFFD. A char never exceeds 0xFFFF, so
         // every surrogate counts as invalid, and with it any character outside the Basic
         // Multilingual Plane.
         if((c = s.charAt(i)) != 9 && c != 10 && c != 13 && (c < 32 || c > '\ud7ff') && (c < '\ue000' || c > '\ufffd') && (c < 65536 || c > 1114111)) {
            return true;
         }
      }
      return false;
   }

   protected static String toAddressString(InetAddress address) {
      String result;
      if(address == null) {
         result = null;
      } else {
         result = address.toString();
      }

      return result;
   }

   protected static String formatDate(Date date) {
      String result;
      if(date == null) {
         result = null;
      } else {
         result = Timings.toIsoString(date);
      }

      return result;
   }

   protected static String formatEpochMillis(Date date) {
      String result;
      if(date == null) {
         result = null;
      } else {
         result = Long.toString(toEpochMillis(date).longValue());
      }

      return result;
   }

   private static Long toEpochMillis(Date date) {
      Long result;
      if(date == null) {
         result = null;
      } else {
         result = Long.valueOf(date.getTime());
      }

      return result;
   }

   protected static String formatLong(Long value) {
      String result;
      if(value == null) {
         result = null;
      } else {
         result = value.toString();
      }

      return result;
   }

   protected static String formatLongValue(Long value) {
      return formatLong(value);
   }

   protected static String toDecimalString(long value) {
      return Long.toString(value);
   }
}
