/*
 * Reads an HTTP Archive (HAR) JSON file as a stream and turns each element of log.entries into a
 * Transaction added to a session. importSession finds the log object, readLog walks its entries,
 * and readEntry dispatches each entry's keys to readers for request, response, timings and body
 * content. Every reader must consume exactly the JSON value it is handed, pairing each begin with
 * its end and skipping unknown keys, or the next call sees the wrong token. Values that depend on
 * several keys, such as the request and response first lines, are built after their object closes.
 */
package com.renleto.export;

import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonToken;
import com.xk72.charles.gui.transaction.viewers.UrlEncoding;
import com.xk72.charles.lib.AbstractFormBodyBuilder;
import com.xk72.charles.lib.ContentTypes;
import com.xk72.charles.lib.UrlEncodedFormBodyBuilder;
import com.xk72.charles.lib.UrlUtil;
import com.xk72.charles.lib.multipart.MultipartAttachment;
import com.xk72.charles.lib.multipart.MultipartFormBodyBuilder;
import com.xk72.charles.lib.multipart.MultipartNameValue;
import com.xk72.charles.lib.multipart.MultipartUtil;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.lib.ExtendedJsonReader;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.joda.time.format.ISODateTimeFormat;

public final class HarImporter implements SessionImporter {
   /**
    * Fallback pattern for parseDate: whole seconds and a numeric zone such as +0000.
    */
   private static final String dateFormat = "yyyy-MM-dd'T'HH:mm:ssZ";

   @Override
   public final Session importSession(File file, Session session) throws IOException {
      // A null session means a new one is filled and returned; otherwise entries are appended to
      // the caller's session, and any added before a parse error stay in it.
      if(session == null) {
         session = new Session();
      }

      // The file is decoded as UTF-8, and the reader is closed even if parsing throws.
      try(ExtendedJsonReader reader = new ExtendedJsonReader(new FileReader(file, StandardCharsets.UTF_8))) {
         reader.beginObject();

         while(reader.hasNext()) {
            if("log".equals(reader.nextName())) {
               this.readLog(reader, session);
            } else {
               reader.skipValue();
            }
         }

         reader.endObject();
      }

      return session;
   }

   /**
    * Consumes the log object: version is skipped, every creator field is read and dropped, and
    * each element of entries becomes one transaction, in file order.
    */
   private void readLog(ExtendedJsonReader reader, Session session) throws IOException {
      reader.beginObject();

      while(reader.hasNext()) {
         String keyName = reader.nextName();
         if(!"version".equals(keyName)) {
            if("creator".equals(keyName)) {
               reader.beginObject();

               while(reader.hasNext()) {
                  reader.nextName();
                  reader.skipValue();
               }

               reader.endObject();
            } else if("entries".equals(keyName)) {
               reader.beginArray();

               while(reader.hasNext()) {
                  this.readEntry(reader, session);
               }

               reader.endArray();
            } else {
               reader.skipValue();
            }
         } else {
            reader.skipValue();
         }
      }

      reader.endObject();
   }

   /**
    * Reads an entries array, adding one transaction per element in order, as the entries branch of
    * readLog does.
    */
   private void readEntries(ExtendedJsonReader reader, Session session) throws IOException {
      reader.beginArray();

      while(reader.hasNext()) {
         this.readEntry(reader, session);
      }

      reader.endArray();
   }

   private void readEntry(ExtendedJsonReader reader, Session session) throws IOException {
      // Each entry starts as COMPLETE; a _charlesStatus in the response may replace that, even
      // with null.
      Transaction transaction = new Transaction();
      transaction.setStatus(ProxyEventStatus.COMPLETE);
      Timings timings = null;
      // "time" may come before "startedDateTime"; keep it until the start is known
      Long pendingTime = null;

      reader.beginObject();

      while(reader.hasNext()) {
         String keyName = reader.nextName();
         if("startedDateTime".equals(keyName)) {
            try {
               // A failure of both date patterns is rethrown below as an unchecked
               // JsonParseException that carries the original cause.
               transaction.setStartTime(parseDate(reader.nextString()));
               transaction.setRequestBeginTime(transaction.getStartTime());
            } catch (ParseException e) {
               throw new JsonParseException(e.getMessage(), e);
            }

            // With start S and a time of 124 read earlier, the end becomes S plus 124 ms.
            if(pendingTime != null) {
               transaction.setEndTime(new Date(transaction.getStartTime().getTime() + pendingTime.longValue()));
            }
         } else if("time".equals(keyName)) {
            // HAR time is fractional milliseconds; rounding turns 123.6 into 124.
            long time = Math.round(reader.nextDouble());
            if(transaction.getStartTime() != null) {
               transaction.setEndTime(new Date(transaction.getStartTime().getTime() + time));
            } else {
               pendingTime = Long.valueOf(time);
            }
         } else if("request".equals(keyName)) {
            readRequest(reader, transaction);
         } else if("response".equals(keyName)) {
            readResponse(reader, transaction);
         } else if("serverIPAddress".equals(keyName)) {
            // InetAddress.getByName takes an IP literal without a lookup, but a host name may be
            // resolved, and failure throws UnknownHostException, an IOException.
            transaction.setRemoteAddress(InetAddress.getByName(reader.nextString()));
         } else if("comment".equals(keyName)) {
            // Entry and response comments both go to appendNotes, in the order they are read.
            transaction.appendNotes(reader.nextString());
         } else if("timings".equals(keyName)) {
            timings = readTimings(reader, transaction);
         } else {
            reader.skipValue();
         }
      }

      reader.endObject();

      // Timings are applied once the entry object is closed, so they act on a transaction whose
      // other entry fields are already set whatever their order.
      if(timings != null) {
         timings.applyTo(transaction);
      }

      session.addTransaction(transaction);
   }

   /**
    * Tries Joda's full ISO date-time with milliseconds and offset first; if both patterns fail,
    * the ParseException carries the ISO parser's message and offset 0.
    */
   private static Date parseDate(String value) throws ParseException {
      try {
         return ISODateTimeFormat.dateTime().parseDateTime(value).toDate();
      } catch (IllegalArgumentException e) {
         // fall back to a timestamp without milliseconds
         try {
            return new SimpleDateFormat(dateFormat).parse(value);
         } catch (ParseException e1) {
            throw new ParseException(e.getMessage(), 0);
         }
      }
   }

   /**
    * dns, connect and ssl go straight onto the transaction, while send, wait and receive are
    * returned in a Timings object that readEntry applies after the entry is read.
    */
   private Timings readTimings(ExtendedJsonReader reader, Transaction transaction) throws IOException {
      Long send = null;
      Long waitTime = null;
      Long receive = null;

      reader.beginObject();

      while(reader.hasNext()) {
         String keyName = reader.nextName();
         if("dns".equals(keyName)) {
            transaction.setDnsDuration(readDuration(reader));
         } else if("connect".equals(keyName)) {
            transaction.setConnectDuration(readDuration(reader));
         } else if("ssl".equals(keyName)) {
            transaction.setSslDuration(readDuration(reader));
         } else if("send".equals(keyName)) {
            send = readDuration(reader);
         } else if("wait".equals(keyName)) {
            waitTime = readDuration(reader);
         } else if("receive".equals(keyName)) {
            receive = readDuration(reader);
         } else {
            reader.skipValue();
         }
      }

      reader.endObject();

      // the HAR connect time includes the ssl time
      if(transaction.getConnectDuration() != null && transaction.getSslDuration() != null) {
         transaction.setConnectDuration(Long.valueOf(transaction.getConnectDuration().longValue() - transaction.getSslDuration().longValue()));
      }

      return new Timings(send, waitTime, receive);
   }

   // -1 marks a timing that does not apply
   private static Long readDuration(ExtendedJsonReader reader) throws IOException {
      long duration;
      // Fractions are rounded first, so -1.2 also counts as not applicable, while 0 stays a real
      // zero duration.
      return (duration = Math.round(reader.nextDouble())) == -1L?null:Long.valueOf(duration);
   }

   private void readRequest(ExtendedJsonReader reader, Transaction transaction) throws IOException {
      // Kept locally so the first line can be built after the object closes, whatever the key
      // order.
      String protocolVersion = null;
      reader.beginObject();

      while(reader.hasNext()) {
         String keyName = reader.nextName();
         if("method".equals(keyName)) {
            transaction.setMethod(reader.nextString());
         } else if("headers".equals(keyName)) {
            transaction.setRequestHeader(readHeaders(reader));
         } else {
            int size;
            if("headersSize".equals(keyName)) {
               // HAR uses -1 for an unknown size; any negative value leaves the size unset.
               if((size = reader.nextInt()) >= 0) {
                  transaction.setRequestHeaderSize(size);
               }
            } else if("bodySize".equals(keyName)) {
               if((size = reader.nextInt()) >= 0) {
                  transaction.setRequestSize(size);
               }
            } else if("url".equals(keyName)) {
               transaction.setURL(UrlUtil.parseURL(reader.nextString()));
            } else if("httpVersion".equals(keyName)) {
               protocolVersion = reader.nextString();
               transaction.setProtocolVersion(protocolVersion);
            } else if("queryString".equals(keyName)) {
               transaction.setQuery(readQueryString(reader));
            } else if("postData".equals(keyName)) {
               readPostData(reader, transaction);
            } else {
               reader.skipValue();
            }
         }
      }

      reader.endObject();
      // The header is rebuilt only when method, file and headers are all known; otherwise the
      // plain parsed fields stay as they are.
      if(transaction.getMethod() != null && transaction.getFile() != null && transaction.getRequestHeader() != null) {
         Fields requestHeader = transaction.getRequestHeader();
         HttpFields fields;
         // HTTP/2.0 headers get no setFirstLine call; other versions get METHOD file VERSION with
         // HTTP/1.1 as default, so GET with file /index.html and no httpVersion gives GET
         // /index.html HTTP/1.1.
         if("HTTP/2.0".equals(protocolVersion)) {
            (fields = new Http2Fields()).concat(requestHeader);
         } else {
            (fields = new HttpFields()).concat(requestHeader);
            fields.setFirstLine(transaction.getMethod() + " " + transaction.getFile() + (protocolVersion != null?" " + protocolVersion:" HTTP/1.1"));
         }

         transaction.setRequestHeader(fields);
      }
   }

   private void readResponse(ExtendedJsonReader reader, Transaction transaction) throws IOException {
      // -1 marks a missing status, so a file status of -1 is treated the same way.
      int statusCode = -1;
      String statusText = null;
      String protocolVersion = null;
      reader.beginObject();

      while(reader.hasNext()) {
         String keyName = reader.nextName();
         if("_charlesStatus".equals(keyName)) {
            String status;
            // The value is tried first as a ProxyEventStatus constant name, then through
            // Transaction.parseStatus; if both fail, the first exception is rethrown, and a JSON
            // null clears the COMPLETE status set by readEntry.
            if((status = reader.nextStringOrNull()) != null) {
               try {
                  transaction.setStatus(ProxyEventStatus.valueOf(status));
               } catch (IllegalArgumentException e) {
                  try {
                     transaction.setStatus(Transaction.parseStatus(status));
                  } catch (IllegalArgumentException e1) {
                     throw e;
                  }
               }
            } else {
               transaction.setStatus(null);
            }
         } else if("status".equals(keyName)) {
            statusCode = reader.nextInt();
         } else if("statusText".equals(keyName)) {
            // A null statusText is consumed and leaves statusText null, which later stops the
            // status line from being built.
            if(reader.peek() == JsonToken.NULL) {
               reader.nextNull();
            } else {
               statusText = reader.nextString();
            }
         } else if("httpVersion".equals(keyName)) {
            protocolVersion = reader.nextString();
         } else if("headers".equals(keyName)) {
            transaction.setResponseHeader(readHeaders(reader));
         } else if("headersSize".equals(keyName)) {
            transaction.setResponseHeaderSize(reader.nextInt());
         } else if("bodySize".equals(keyName)) {
            transaction.setResponseSize(reader.nextInt());
         } else if("content".equals(keyName)) {
            readResponseContent(reader, transaction);
         } else if("comment".equals(keyName)) {
            transaction.appendNotes(reader.nextString());
         } else {
            reader.skipValue();
         }
      }

      reader.endObject();
      // Falls back to the request's httpVersion, which is already stored only if the entry's
      // request object came before its response.
      if(protocolVersion == null) {
         protocolVersion = transaction.getProtocolVersion();
      }

      // The status line needs code, text and headers; for example HTTP/1.1, 404 and Not Found go
      // to setResponseStatus, while HTTP/2.0 headers get no status line call.
      if(statusCode != -1 && statusText != null && transaction.getResponseHeader() != null) {
         Fields responseHeader = transaction.getResponseHeader();
         HttpFields fields;
         if("HTTP/2.0".equals(protocolVersion)) {
            (fields = new Http2Fields()).concat(responseHeader);
         } else {
            (fields = new HttpFields()).concat(responseHeader);
            fields.setResponseStatus(protocolVersion, statusCode, statusText);
         }

         transaction.setResponseHeader(fields);
      }
   }

   /**
    * params become a URL-encoded form body that switches to multipart as soon as one param has a
    * fileName or contentType; text becomes the UTF-8 bytes of the string, and if both keys appear
    * the later one sets the body last.
    */
   private static void readPostData(ExtendedJsonReader reader, Transaction transaction) throws IOException {
      reader.beginObject();

      while(reader.hasNext()) {
         String nextName = reader.nextName();
         if("params".equals(nextName)) {
            AbstractFormBodyBuilder builder = new UrlEncodedFormBodyBuilder();
            reader.beginArray();

            while(reader.hasNext()) {
               String paramName = null;
               String value = null;
               String fileName = null;
               String contentType = null;
               reader.beginObject();

               while(reader.hasNext()) {
                  String paramKey = reader.nextName();
                  if("name".equals(paramKey)) {
                     paramName = reader.nextStringOrNull();
                  } else if("value".equals(paramKey)) {
                     value = reader.nextString();
                  } else if("fileName".equals(paramKey)) {
                     fileName = reader.nextString();
                  } else if("contentType".equals(paramKey)) {
                     contentType = reader.nextString();
                  } else {
                     reader.skipValue();
                  }
               }

               reader.endObject();

               // files and typed parts need a multipart body
               if(fileName != null) {
                  // A value that is not valid base64 makes the decoder throw
                  // IllegalArgumentException, which ends the import.
                  MultipartAttachment attachment;
                  (attachment = new MultipartAttachment()).setClientFileName(fileName);
                  // The value of a file param is decoded as base64; a file with no value is empty.
                  attachment.setBytes(value != null ? Base64.getDecoder().decode(value) : new byte[0]);
                  MultipartFormBodyBuilder multipart;
                  if(builder instanceof MultipartFormBodyBuilder) {
                     multipart = (MultipartFormBodyBuilder)builder;
                  } else {
                     multipart = new MultipartFormBodyBuilder();
                     // The boundary comes from the request Content-Type only if headers were read
                     // before postData; otherwise none is set here.
                     if(transaction.getRequestHeader() != null) {
                        multipart.setBoundary(MultipartUtil.getBoundary(ContentTypes.getContentType(transaction.getRequestHeader())));
                     }
                     // Plain params seen before the switch are carried over, and later plain
                     // params reach the multipart builder through builder.add.
                     multipart.addAll(builder.getValues());
                     builder = multipart;
                  }

                  multipart.addPart(new MultipartNameValue(paramName, attachment, contentType));
               } else if(contentType != null) {
                  MultipartFormBodyBuilder multipart;
                  if(builder instanceof MultipartFormBodyBuilder) {
                     multipart = (MultipartFormBodyBuilder)builder;
                  } else {
                     multipart = new MultipartFormBodyBuilder();
                     if(transaction.getRequestHeader() != null) {
                        multipart.setBoundary(MultipartUtil.getBoundary(ContentTypes.getContentType(transaction.getRequestHeader())));
                     }
                     multipart.addAll(builder.getValues());
                     builder = multipart;
                  }

                  multipart.addPart(new MultipartNameValue(paramName, value, contentType));
               } else {
                  builder.add(paramName, value);
               }
            }

            reader.endArray();
            // The body is encoded only after the params array closes, so every param is in it.
            transaction.setRequestBody(builder.toByteArray());
            transaction.setRequestBodyDecoded(true);
         } else if("text".equals(nextName)) {
            // getBytes with a charset name declares UnsupportedEncodingException, an IOException,
            // though UTF-8 is always available.
            transaction.setRequestBody(reader.nextString().getBytes("UTF-8"));
            transaction.setRequestBodyDecoded(true);
         } else {
            reader.skipValue();
         }
      }

      reader.endObject();
   }

   private static void readResponseContent(ExtendedJsonReader reader, Transaction transaction) throws IOException {
      String text = null;
      String encoding = null;
      reader.beginObject();

      while(reader.hasNext()) {
         String keyName = reader.nextName();
         if("text".equals(keyName)) {
            text = reader.nextString();
         } else if("encoding".equals(keyName)) {
            encoding = reader.nextString();
         } else {
            reader.skipValue();
         }
      }

      reader.endObject();

      // A content object without text leaves the response body untouched and not flagged as
      // decoded.
      if(text != null) {
         // Only the exact value base64 triggers decoding; any other or missing encoding stores the
         // text as UTF-8 bytes.
         if("base64".equals(encoding)) {
            transaction.setResponseBody(Base64.getDecoder().decode(text));
         } else {
            transaction.setResponseBody(text.getBytes("UTF-8"));
         }

         transaction.setResponseBodyDecoded(true);
      }
   }

   /**
    * Joins the params as name=value pairs, each side passed through UrlEncoding.encode, so a=1 and
    * b=2 give a=1&b=2; an empty array gives null.
    */
   private static String readQueryString(ExtendedJsonReader reader) throws IOException {
      StringBuilder query = new StringBuilder();
      reader.beginArray();

      while(reader.hasNext()) {
         String name = null;
         String value = null;
         reader.beginObject();

         while(reader.hasNext()) {
            String keyName = reader.nextName();
            if("name".equals(keyName)) {
               name = reader.nextString();
            } else if("value".equals(keyName)) {
               value = reader.nextString();
            } else {
               reader.skipValue();
            }
         }

         reader.endObject();
         query.append(UrlEncoding.encode(name));
         query.append('=');
         query.append(UrlEncoding.encode(value));
         query.append('&');
      }

      reader.endArray();
      if(query.length() > 0) {
         // drop the trailing '&'
         query.setLength(query.length() - 1);
         return query.toString();
      }

      return null;
   }

   /**
    * Entries without a name are dropped and a missing value is passed to addField as null; named
    * entries are added in file order, duplicates included.
    */
   private static Fields readHeaders(ExtendedJsonReader reader) throws IOException {
      Fields fields = new Fields();
      reader.beginArray();

      while(reader.hasNext()) {
         String name = null;
         String value = null;

         reader.beginObject();

         while(reader.hasNext()) {
            String keyName = reader.nextName();
            if("name".equals(keyName)) {
               name = reader.nextString();
            } else if("value".equals(keyName)) {
               value = reader.nextString();
            } else {
               reader.skipValue();
            }
         }

         reader.endObject();
         if(name != null) {
            fields.addField(name, value);
         }
      }

      reader.endArray();

      return fields;
   }

   /**
    * Consumes a creator object field by field, discarding every value.
    */
   private static void readCreator(ExtendedJsonReader reader) throws IOException {
      reader.beginObject();

      while(reader.hasNext()) {
         reader.nextName();
         reader.skipValue();
      }

      reader.endObject();
   }

}
