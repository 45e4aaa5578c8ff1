/*
 * Streams the transactions of an export source into one UTF-8 JSON array through Gson's
 * JsonWriter, one object per transaction. After each transaction's object is closed, its non-null
 * request and response bodies go to the subclass's writeData, so body bytes never enter the JSON.
 * exportToFile opens the file and delegates to exportToStream, which does the whole job in a
 * single pass. The Session overload only casts its argument and hands over to the ExportSource
 * version.
 */
package com.renleto.export;

import com.google.gson.stream.JsonWriter;
import com.xk72.charles.model.ExportSource;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.proxy.http.HttpFields;
import lombok.SneakyThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes a session as a UTF-8 JSON array, one object per transaction, with the keys that
 * SessionJSONImporter reads. A key whose value is null is left out. Bodies are handed to writeData.
 */
public abstract class AbstractExportFormat extends AbstractSessionExporter implements SessionExporter {
   public abstract String getDisplayName();

   /**
    * Receives each body that is not null, named "request" or "response", with its decoded flag.
    */
   protected abstract void writeData(byte[] data, String name, boolean decoded);

   @Override
   public String getFileExtension() {
      return "json";
   }

   @Override
   public void exportToStream(Session session, OutputStream stream) throws IOException {
      // Session implements ExportSource, so the cast is what picks the other overload; without it
      // this call would resolve to this same method and recurse.
      this.exportToStream((ExportSource)session, stream);
   }

   @Override
   @SneakyThrows
   public void exportToFile(ExportSource source, File file) {
      // try-with-resources closes the file even when writing fails, and SneakyThrows lets the
      // IOException out without a throws clause.
      try(FileOutputStream stream = new FileOutputStream(file)) {
         this.exportToStream(source, stream);
      }
   }

   @Override
   @SneakyThrows
   public void exportToStream(ExportSource source, OutputStream stream) {
      JsonWriter writer = new JsonWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8));
      // The name-then-value pairs below depend on this: JsonWriter holds each name back and
      // discards it when the value written is null.
      writer.setSerializeNulls(false);
      writer.beginArray();
      for(Transaction transaction : source.getTransactions()) {
         this.writeTransaction(writer, transaction);
      }
      writer.endArray();
      // Flush rather than close: the OutputStreamWriter buffers, so without this the end of the
      // array could stay unwritten, and closing is left to whoever owns the stream.
      writer.flush();
   }

   private void writeTransaction(JsonWriter writer, Transaction transaction) throws IOException {
      writer.beginObject();
      // Written by enum name, e.g. COMPLETE; a null status drops the key.
      writer.name("status").value(transaction.getStatus() == null ? null : transaction.getStatus().name());
      writer.name("method").value(transaction.getMethod());
      writer.name("protocolVersion").value(transaction.getProtocolVersion());
      writer.name("scheme").value(transaction.getProtocol());
      writer.name("host").value(transaction.getHost());
      // An int, so it is always written, -1 included.
      writer.name("port").value(transaction.getPort());
      writer.name("path").value(transaction.getPath());
      writer.name("query").value(transaction.getQuery());
      writer.name("remoteAddress").value(toAddressString(transaction.getRemoteAddress()));
      writer.name("clientAddress").value(toAddressString(transaction.getClientAddress()));

      writer.name("times").beginObject();
      writer.name("start").value(formatDate(transaction.getStartTime()));
      writer.name("requestBegin").value(formatDate(transaction.getRequestBeginTime()));
      writer.name("requestComplete").value(formatDate(transaction.getRequestCompleteTime()));
      writer.name("responseBegin").value(formatDate(transaction.getResponseBeginTime()));
      writer.name("end").value(formatDate(transaction.getEndTime()));
      writer.endObject();

      writer.name("durations").beginObject();
      // The durations are boxed Longs, so a null one reaches value(Number) as null and its key is
      // dropped rather than written as 0.
      writer.name("dns").value(transaction.getDnsDuration());
      writer.name("connect").value(transaction.getConnectDuration());
      writer.name("ssl").value(transaction.getSslDuration());
      writer.endObject();

      // Both messages go through writeMessage in the same shape, request first.
      writer.name("request");
      writeMessage(writer, transaction.getRequestHeaderSize(), transaction.getRequestSize(), transaction.getRequestHeader());
      writer.name("response");
      writeMessage(writer, transaction.getResponseHeaderSize(), transaction.getResponseSize(), transaction.getResponseHeader());
      writer.name("notes").value(transaction.getNotes());
      writer.endObject();

      // A null body makes no writeData call, but an empty array still makes one.
      if(transaction.getRequestBody() != null) {
         this.writeData(transaction.getRequestBody(), "request", transaction.isRequestBodyDecoded());
      }
      if(transaction.getResponseBody() != null) {
         this.writeData(transaction.getResponseBody(), "response", transaction.isResponseBodyDecoded());
      }
   }

   /**
    * The sizes object is always written, 0 included. The header object appears only when a header
    * exists, and firstLine only for HttpFields, which covers Http2Fields too; a null first line
    * drops that key.
    */
   private static void writeMessage(JsonWriter writer, int headerSize, long bodySize, Fields header) throws IOException {
      writer.beginObject();
      writer.name("sizes").beginObject();
      writer.name("headers").value(headerSize);
      writer.name("body").value(bodySize);
      writer.endObject();
      if(header != null) {
         writer.name("header").beginObject();
         if(header instanceof HttpFields) {
            writer.name("firstLine").value(((HttpFields)header).getFirstLine());
         }
         writer.name("headers").beginArray();
         // Fields keep their stored order, and repeated names stay separate entries; a null value
         // leaves an entry holding only its name.
         for(Map.Entry<String, String> field : header.getFields()) {
            writer.beginObject();
            writer.name("name").value(field.getKey());
            writer.name("value").value(field.getValue());
            writer.endObject();
         }
         writer.endArray();
         writer.endObject();
      }
      writer.endObject();
   }
}
