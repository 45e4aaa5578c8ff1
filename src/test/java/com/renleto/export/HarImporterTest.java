/*
 * Checks HarImporter against a sample HAR file and against small hand-written files. The sample's
 * entries must come back in order with their request and status lines, ports, durations, derived
 * times, addresses, notes and bodies. Bad dates and unknown statuses must fail, and a -1 timing
 * must give no duration. The file must be read as UTF-8, with other top-level keys skipped.
 * importEntry wraps one entry's keys in a minimal log object and imports it into a fresh Session.
 */
package com.renleto.export;

import com.google.gson.JsonParseException;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class HarImporterTest {
   static final File SAMPLE = new File("src/test/resources/sample.har");

   @TempDir
   Path dir;

   @Test
   void importsEntriesInOrder() throws IOException {
      List<Transaction> transactions = new HarImporter().importSession(SAMPLE, null).getTransactions();
      assertEquals(2, transactions.size());

      Transaction get = transactions.get(0);
      assertEquals("GET /search?q=a+b&n=1 HTTP/1.1", ((HttpFields)get.getRequestHeader()).getFirstLine());
      assertEquals("HTTP/1.1 200 OK", ((HttpFields)get.getResponseHeader()).getFirstLine());
      assertEquals("example.test", get.getRequestHeader().getField("host"));
      assertEquals("https", get.getProtocol());
      // -1 is Transaction's value for no explicit port.
      assertEquals(-1, get.getPort());
      assertEquals(Long.valueOf(5), get.getDnsDuration());
      assertEquals(Long.valueOf(40), get.getConnectDuration());
      assertEquals(Long.valueOf(80), get.getSslDuration());
      long start = get.getStartTime().getTime();
      assertEquals(1714557600000L, start);
      // These offsets build on each other: Timings.applyTo adds send to the request begin, then
      // wait, then receive, so each time is the previous one plus one duration.
      assertEquals(start + 10, get.getRequestCompleteTime().getTime());
      assertEquals(start + 110, get.getResponseBeginTime().getTime());
      assertEquals(start + 251, get.getEndTime().getTime());
      // An address with no name prints as "/" followed by the literal.
      assertEquals("/192.0.2.10", get.getRemoteAddress().toString());
      assertEquals("first", get.getNotes());
      assertEquals("hello", new String(get.getResponseBody(), StandardCharsets.UTF_8));
      assertEquals(ProxyEventStatus.COMPLETE, get.getStatus());

      Transaction post = transactions.get(1);
      assertEquals(8080, post.getPort());
      assertEquals("HTTP/1.1 201 Created", ((HttpFields)post.getResponseHeader()).getFirstLine());
      assertEquals(start + 1000 + 6, post.getEndTime().getTime());
      assertEquals("hello", new String(post.getResponseBody(), StandardCharsets.UTF_8));
      String body = new String(post.getRequestBody(), StandardCharsets.UTF_8);
      // The expected bytes follow MultipartFormBodyBuilder's layout with boundary XyZ: a plain
      // part, an attachment part with filename and Content-Type, and then the closing delimiter.
      assertEquals("--XyZ\r\nContent-Disposition: form-data; name=\"title\"\r\n\r\nhi\r\n"
            + "--XyZ\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"a.txt\"\r\nContent-Type: text/plain\r\n\r\nfile-bytes\r\n"
            + "--XyZ--\r\n", body);
      assertTrue(post.isRequestBodyDecoded());
   }

   @Test
   void rejectsBadValuesAndSkipsMissingTimings() throws IOException {
      // A startedDateTime that is not in ISO form must fail as JsonParseException.
      assertThrows(JsonParseException.class, () -> importEntry("\"startedDateTime\": \"yesterday\""));
      // An unknown status name must fail with IllegalArgumentException.
      assertThrows(IllegalArgumentException.class, () -> importEntry("\"response\": {\"_charlesStatus\": \"Finished\"}"));
      // -1 marks a timing as absent, so dns and ssl stay null while connect keeps 7. With send -1
      // and no wait, applyTo adds 0 twice, so the response begins at the request begin, which is
      // asserted here as the start time.
      Transaction transaction = importEntry("\"startedDateTime\": \"2024-05-01T10:00:00+0000\", \"timings\": {\"dns\": -1, \"connect\": 7, \"ssl\": -1, \"send\": -1}");
      assertNull(transaction.getDnsDuration());
      assertNull(transaction.getSslDuration());
      assertEquals(Long.valueOf(7), transaction.getConnectDuration());
      assertEquals(transaction.getStartTime(), transaction.getResponseBeginTime());
   }

   @Test
   void readsUtf8AndSkipsOtherTopLevelKeys() throws IOException {
      Path file = this.dir.resolve("top.har");
      // Files.writeString writes UTF-8, so the é survives only if the importer decodes UTF-8. An
      // entry holding only a comment must still yield a transaction.
      Files.writeString(file, "{\"comment\": {\"by\": \"hand\"}, \"log\": {\"entries\": [{\"comment\": \"caf\u00e9\"}]}}");
      assertEquals("caf\u00e9", new HarImporter().importSession(file.toFile(), null).getTransactions().get(0).getNotes());
   }

   /**
    * Each call overwrites the same file and returns the first transaction.
    */
   private Transaction importEntry(String entry) throws IOException {
      Path file = this.dir.resolve("entry.har");
      Files.writeString(file, "{\"log\": {\"entries\": [{" + entry + "}]}}");
      Session session = new HarImporter().importSession(file.toFile(), new Session());
      return session.getTransactions().get(0);
   }
}
