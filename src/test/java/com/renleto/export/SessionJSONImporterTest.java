/*
 * Checks SessionJSONImporter on a fixture file and on one-object arrays written to a temp file.
 * The fixture covers status, URL parts, addresses, times, durations, TLS details, HTTP/1 and
 * HTTP/2 headers, and bodies with their decoded flags. The other tests check that an unknown
 * status or body encoding fails, and that the file is closed whether the import succeeds or
 * throws.
 */
package com.renleto.export;

import com.sun.management.UnixOperatingSystemMXBean;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SessionJSONImporterTest {
   @TempDir
   Path dir;

   @Test
   void importsTransactionsInOrder() {
      List<Transaction> transactions = new SessionJSONImporter().importSession(new File("src/test/resources/session.json"), null).getTransactions();
      assertEquals(2, transactions.size());

      Transaction post = transactions.get(0);
      assertEquals(ProxyEventStatus.COMPLETE, post.getStatus());
      assertEquals("/form?a=1", post.getFile());
      assertEquals(8080, post.getActualPort());
      // The remote address keeps its host name before the slash, and the IPv6 client address
      // prints in full form.
      assertEquals("example.test/192.0.2.10", post.getRemoteAddress().toString());
      assertEquals("/0:0:0:0:0:0:0:1", post.getClientAddress().toString());
      assertEquals(1714557600005L, post.getRequestBeginTime().getTime());
      assertEquals(1714557600250L - 7200000L, post.getEndTime().getTime());
      assertEquals(Long.valueOf(3), post.getDnsDuration());
      // A connect duration that is not given must stay null, not 0.
      assertNull(post.getConnectDuration());
      assertEquals("TLS_AES_128_GCM_SHA256", post.getCipherSuite());
      assertEquals(5, post.getRequestSize());
      HttpFields header = (HttpFields)post.getRequestHeader();
      // instanceof HttpFields also accepts Http2Fields, so this check is what tells the HTTP/1
      // header apart.
      assertFalse(header instanceof Http2Fields);
      assertEquals("POST /form?a=1 HTTP/1.1", header.getFirstLine());
      assertEquals(2, header.getFields().size());
      // getField returns null both for a missing name and for a null value, so this check alone
      // does not tell the two apart.
      assertNull(header.getField("x-empty"));
      // The lone 0xe9 byte is not valid UTF-8, so the body must come back byte for byte rather
      // than pass through text.
      assertArrayEquals(new byte[] {'h', (byte)0xe9, 'l', 'l', 'o'}, post.getRequestBody());
      assertTrue(post.isRequestBodyDecoded());
      assertTrue(post.isKeptAlive());
      assertEquals("timed out", post.getException().getMessage());

      Transaction get = transactions.get(1);
      assertEquals(ProxyEventStatus.COMPLETE, get.getStatus());
      assertEquals(-1, get.getPort());
      // The HTTP/2 response gets Http2Fields, with its status carried as the ":status" field.
      assertTrue(get.getResponseHeader() instanceof Http2Fields);
      assertEquals("200", get.getResponseHeader().getField(":status"));
      assertEquals("{\"ok\":true}", new String(get.getResponseBody(), StandardCharsets.UTF_8));
      assertFalse(get.isResponseBodyDecoded());
      assertNull(get.getRequestBody());
   }

   @Test
   void closesTheFileEitherWay() throws IOException {
      // The cast works only on Unix-like JVMs. Counting descriptors before a successful import and
      // after a failing one shows a leak on either path.
      UnixOperatingSystemMXBean system = (UnixOperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
      long open = system.getOpenFileDescriptorCount();
      importTransaction("\"notes\": \"n\"");
      assertThrows(IllegalArgumentException.class, () -> importTransaction("\"status\": \"Halted\""));
      assertEquals(open, system.getOpenFileDescriptorCount());
   }

   @Test
   void rejectsUnknownStatusAndEncoding() throws IOException {
      IllegalArgumentException status = assertThrows(IllegalArgumentException.class, () -> importTransaction("\"status\": \"Halted\""));
      assertTrue(status.getMessage().endsWith(".Halted"), status.getMessage());
      // An unknown body encoding fails as IllegalStateException, a different type from the status
      // error.
      assertThrows(IllegalStateException.class, () -> importTransaction("\"response\": {\"body\": {\"encoding\": \"hex\", \"encoded\": \"00\"}}"));
   }

   /**
    * Each call overwrites the same file with a one-object array and discards the imported session.
    */
   private void importTransaction(String keys) throws IOException {
      Path file = this.dir.resolve("session.json");
      Files.writeString(file, "[{" + keys + "}]");
      new SessionJSONImporter().importSession(file.toFile(), null);
   }
}
