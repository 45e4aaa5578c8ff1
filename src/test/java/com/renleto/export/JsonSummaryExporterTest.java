/*
 * Round-trips the sample HAR through JsonSummaryExporter and SessionJSONImporter, then compares
 * each pair of transactions field by field. Status, URL parts, address, times, durations, sizes,
 * first lines, response header fields and notes must survive the trip. Bodies must not come back.
 */
package com.renleto.export;

import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpFields;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class JsonSummaryExporterTest {
   @TempDir
   Path dir;

   @Test
   void exportedSummaryImportsBackWithoutBodies() throws IOException {
      Session session = new HarImporter().importSession(HarImporterTest.SAMPLE, null);
      JsonSummaryExporter exporter = new JsonSummaryExporter();
      // The default name must be "charles", twelve digits and ".json"; it is passed as the failure
      // message so a mismatch shows the actual name.
      assertTrue(exporter.getDefaultFileName().matches("charles\\d{12}\\.json"), exporter.getDefaultFileName());
      File file = this.dir.resolve(exporter.getDefaultFileName()).toFile();
      exporter.exportSession(session, file);

      List<Transaction> back = new SessionJSONImporter().importSession(file, null).getTransactions();
      assertEquals(2, back.size());
      // Pairs are matched by index, so the round trip must keep transaction order.
      for(int i = 0; i < back.size(); ++i) {
         Transaction original = session.getTransactions().get(i);
         Transaction copy = back.get(i);
         assertEquals(original.getStatus(), copy.getStatus());
         assertEquals(original.getMethod(), copy.getMethod());
         assertEquals(original.getProtocolVersion(), copy.getProtocolVersion());
         assertEquals(original.getProtocol(), copy.getProtocol());
         assertEquals(original.getHost(), copy.getHost());
         assertEquals(original.getPort(), copy.getPort());
         assertEquals(original.getFile(), copy.getFile());
         // InetAddress.equals compares the raw address, so a name prefix does not affect this
         // check.
         assertEquals(original.getRemoteAddress(), copy.getRemoteAddress());
         // Dates compare to the millisecond, so the text form of each time must keep its
         // milliseconds.
         assertEquals(original.getStartTime(), copy.getStartTime());
         assertEquals(original.getRequestCompleteTime(), copy.getRequestCompleteTime());
         assertEquals(original.getResponseBeginTime(), copy.getResponseBeginTime());
         assertEquals(original.getEndTime(), copy.getEndTime());
         assertEquals(original.getConnectDuration(), copy.getConnectDuration());
         assertEquals(original.getSslDuration(), copy.getSslDuration());
         assertEquals(original.getRequestHeaderSize(), copy.getRequestHeaderSize());
         assertEquals(original.getResponseSize(), copy.getResponseSize());
         assertEquals(((HttpFields)original.getRequestHeader()).getFirstLine(), ((HttpFields)copy.getRequestHeader()).getFirstLine());
         assertEquals(((HttpFields)original.getResponseHeader()).getFirstLine(), ((HttpFields)copy.getResponseHeader()).getFirstLine());
         // The field lists are compared entry by entry, so order, repeated names and null values
         // must all match.
         assertEquals(original.getResponseHeader().getFields(), copy.getResponseHeader().getFields());
         assertEquals(original.getNotes(), copy.getNotes());
         // The sample does carry bodies (HarImporterTest reads "hello" in both responses), yet the
         // imported copies must have none.
         assertNull(copy.getRequestBody());
         assertNull(copy.getResponseBody());
      }
   }
}
