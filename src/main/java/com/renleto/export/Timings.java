package com.renleto.export;

import com.xk72.charles.model.Transaction;

import java.util.Date;

import org.joda.time.format.ISODateTimeFormat;

/**
 * The send, wait and receive durations of a HAR entry (null where one does not apply), turned into
 * the transaction's times once the whole entry is read.
 */
public final class Timings {
   private final Long send;
   private final Long wait;
   private final Long receive;

   public Timings(Long send, Long wait, Long receive) {
      this.send = send;
      this.wait = wait;
      this.receive = receive;
   }

   /**
    * Counts from the request begin time; a null duration counts as 0. The end time is set only
    * where none is known yet.
    */
   public void applyTo(Transaction transaction) {
      // With no request begin there is nothing to count from, so all times are left as they were.
      if(transaction.getRequestBeginTime() == null) {
         return;
      }
      long requestComplete = transaction.getRequestBeginTime().getTime() + millis(this.send);
      // Example: begin 1000 with send 10, wait 100, receive 141 gives complete 1010, response
      // begin 1110 and end 1251.
      long responseBegin = requestComplete + millis(this.wait);
      transaction.setRequestCompleteTime(new Date(requestComplete));
      transaction.setResponseBeginTime(new Date(responseBegin));
      // An end time already read from the entry wins over the sum.
      if(transaction.getEndTime() == null) {
         transaction.setEndTime(new Date(responseBegin + millis(this.receive)));
      }
   }

   private static long millis(Long duration) {
      return duration == null ? 0L : duration.longValue();
   }

   /**
    * ISO 8601 with milliseconds and offset, as ISODateTimeFormat.dateTime() reads it.
    */
   public static String toIsoString(Date date) {
      // Always printed in UTC, so the offset reads "Z"; a null date throws.
      return ISODateTimeFormat.dateTime().withZoneUTC().print(date.getTime());
   }
}
