/*
 * Reads a JSON file holding an array of transaction objects and adds each one, in file order, to a
 * session: either the one passed in or a new one. importSession streams the array and hands each
 * element to readTransaction. readTransaction dispatches on each key, either to a setter or to a
 * helper that consumes a nested object (times, durations, ssl, alpn, request, response) and writes
 * straight into the same Transaction. Unknown keys at every level are logged and skipped, so extra
 * fields do not stop an import. Header parsing reads the protocol version already set on the
 * transaction, so key order inside a transaction object matters.
 */
package com.renleto.export;

import com.google.gson.stream.JsonToken;
import com.xk72.charles.lib.CharsetUtils;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.lib.JsonStreamReader;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;
import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Base64;
import java.util.logging.Logger;

public final class SessionJSONImporter extends AbstractImporter implements SessionImporter {
  /**
   * The logger name is a fixed literal rather than derived from this class, so logging
   * configuration must target that exact name.
   */
  private static final Logger logger = Logger.getLogger("com.xk72.charles.export.SessionJSONImporter");

  @Override
  @SneakyThrows
  public final Session importSession(final File file, final Session sessionToUse) {
    // A passed-in session is filled in place and returned, so transactions it already holds stay
    // and the imported ones are added after them.
    final Session session = sessionToUse != null ? sessionToUse : new Session();

    // read the document as a stream of transactions
    try (final JsonStreamReader reader = new JsonStreamReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
      // The top-level JSON value must be an array, or beginArray fails. An empty array returns the
      // session with nothing added.
      reader.beginArray();

      while (reader.hasNext())
        session.addTransaction(readTransaction(reader));

      reader.endArray();

      return session;
    }
  }

  /**
   * Consumes exactly one JSON object and returns a new Transaction. On return the reader sits just
   * past the object's closing brace, so the caller's hasNext check sees the next array element.
   */
  private Transaction readTransaction(final JsonStreamReader reader) {
    reader.beginObject();

    final Transaction transaction = new Transaction();

    while (reader.hasNext()) {
      final String key = reader.nextName();

      if ("status".equals(key)) {
        final String status = reader.nextStringOrNull();

        if (status != null) {
          // The status text is first matched against the enum constant names, and
          // Transaction.parseStatus gets a second try at the same text. If both reject it, the
          // first exception escapes and aborts the whole import.
          try {
            transaction.setStatus(ProxyEventStatus.valueOf(status));
          }
          catch (IllegalArgumentException iae) {
            try {
              transaction.setStatus(Transaction.parseStatus(status));
            }
            catch (IllegalArgumentException iae2) {
              // throw the original exception
              throw iae;
            }
          }
        }
        else {
          transaction.setStatus(null);
        }
      }
      else if ("method".equals(key)) {
        transaction.setMethod(reader.nextStringOrNull());
      }
      else if ("protocolVersion".equals(key)) {
        transaction.setProtocolVersion(reader.nextStringOrNull());
      }
      else if ("scheme".equals(key)) {
        transaction.setProtocol(reader.nextStringOrNull());
      }
      else if ("host".equals(key)) {
        transaction.setHost(reader.nextStringOrNull());
      }
      else if ("port".equals(key)) {
        final int port;
        // A JSON null port is stored as -1 because nextInt cannot read a null token.
        if (reader.peek() == JsonToken.NULL) {
          reader.nextNull();
          port = -1;
        }
        else
          port = reader.nextInt();
        transaction.setPort(port);
      }
      else if ("actualPort".equals(key)) {
        // actualPort has no null branch, so its value must be a JSON number; the same holds for
        // the boolean keys below.
        transaction.setActualPort(reader.nextInt());
      }
      else if ("path".equals(key)) {
        transaction.setPath(reader.nextStringOrNull());
      }
      else if ("query".equals(key)) {
        transaction.setQuery(reader.nextStringOrNull());
      }
      else if ("remoteAddress".equals(key)) {
        transaction.setRemoteAddress(parseAddress(reader.nextStringOrNull()));
      }
      else if ("clientAddress".equals(key)) {
        transaction.setClientAddress(parseAddress(reader.nextStringOrNull()));
      }
      else if ("times".equals(key)) {
        // Each nested-object helper writes into this transaction and must leave the reader just
        // past the nested object's end, so that this loop resumes with the next key.
        readTimes(reader, transaction);
      }
      else if ("durations".equals(key)) {
        readDurations(reader, transaction);
      }
      else if ("speeds".equals(key)) {
        // ignored
        reader.skipValue();
      }
      else if ("totalSize".equals(key)) {
        // ignored
        reader.skipValue();
      }
      else if ("ssl".equals(key)) {
        readSsl(reader, transaction);
      }
      else if ("alpn".equals(key)) {
        readAlpn(reader, transaction);
      }
      else if ("request".equals(key)) {
        // The header object type is chosen from transaction.getProtocolVersion() at the moment
        // this runs. If "protocolVersion" appears after "request" or "response" in the object,
        // those headers are built as plain HttpFields even for HTTP/2.
        readRequest(reader, transaction);
      }
      else if ("response".equals(key)) {
        readResponse(reader, transaction);
      }
      else if ("tunnel".equals(key)) {
        transaction.setTunnel(reader.nextBoolean());
      }
      else if ("keptAlive".equals(key)) {
        transaction.setKeptAlive(reader.nextBoolean());
      }
      else if ("webSocket".equals(key)) {
        transaction.setWebSocket(reader.nextBoolean());
      }
      else if ("notes".equals(key)) {
        transaction.setNotes(reader.nextString());
      }
      else if ("exception".equals(key)) {
        // Only the message text is restored; the rebuilt exception has no original stack trace or
        // cause.
        transaction.setException(new ProxyException(reader.nextString()));
      }
      else {
        // skipValue discards the whole value, including any nested object or array, which keeps
        // the reader aligned on the next key.
        logger.warning("Ignoring transaction key: " + key);
        reader.skipValue();
      }
    }

    reader.endObject();

    return transaction;
  }

  private void readTimes(final JsonStreamReader reader, final Transaction transaction) {
    reader.beginObject();
    while (reader.hasNext()) {
      final String key = reader.nextName();

      // Each timestamp arrives as a nullable string and is converted by the inherited parseTime.
      if ("start".equals(key))
        transaction.setStartTime(parseTime(reader.nextStringOrNull()));
      else if ("requestBegin".equals(key))
        transaction.setRequestBeginTime(parseTime(reader.nextStringOrNull()));
      else if ("requestComplete".equals(key))
        transaction.setRequestCompleteTime(parseTime(reader.nextStringOrNull()));
      else if ("responseBegin".equals(key))
        transaction.setResponseBeginTime(parseTime(reader.nextStringOrNull()));
      else if ("end".equals(key))
        transaction.setEndTime(parseTime(reader.nextStringOrNull()));
      else {
        logger.warning("Ignoring times key: " + key);
        reader.skipValue();
      }
    }

    reader.endObject();
  }

  private void readDurations(final JsonStreamReader reader, final Transaction transaction) {
    reader.beginObject();
    while (reader.hasNext()) {
      final String key = reader.nextName();

      // The total, request, response and latency durations are skipped. dns, connect and ssl are
      // stored as nullable longs.
      if ("total".equals(key) || "request".equals(key) || "response".equals(key) || "latency".equals(key))
        reader.skipValue(); // ignored
      else if ("dns".equals(key))
        transaction.setDnsDuration(reader.nextLongOrNull());
      else if ("connect".equals(key))
        transaction.setConnectDuration(reader.nextLongOrNull());
      else if ("ssl".equals(key))
        transaction.setSslDuration(reader.nextLongOrNull());
      else if ("end".equals(key))
        transaction.setEndTime(parseTime(reader.nextStringOrNull()));
      else {
        logger.warning("Ignoring durations key: " + key);
        reader.skipValue();
      }
    }

    reader.endObject();
  }

  private static void readSsl(final JsonStreamReader reader, final Transaction transaction) {
    reader.beginObject();
    while (reader.hasNext()) {
      final String key = reader.nextName();

      if ("protocol".equals(key)) {
        transaction.setSslProtocol(reader.nextStringOrNull());
      }
      else if ("cipherSuite".equals(key)) {
        transaction.setCipherSuite(reader.nextStringOrNull());
      } else {
        logger.warning("Ignoring SSL key: " + key);
        reader.skipValue();
      }
    }

    reader.endObject();
  }

  private static void readAlpn(final JsonStreamReader reader, final Transaction transaction) {
    reader.beginObject();
    while (reader.hasNext()) {
      final String key = reader.nextName();

      if ("protocol".equals(key))
        transaction.setAlpnProtocol(reader.nextStringOrNull());
      else {
        logger.warning("Ignoring ALPN key: " + key);
        reader.skipValue();
      }
    }

    reader.endObject();
  }

  private void readRequest(final JsonStreamReader reader, final Transaction transaction) {
    reader.beginObject();
    while (reader.hasNext()) {
      final String key = reader.nextName();

      // The request-level mimeType, charset and contentEncoding are skipped. Text is decoded using
      // the charset given inside the "body" object.
      if ("sizes".equals(key))
        readRequestSizes(reader, transaction);
      else if ("mimeType".equals(key))
        reader.skipValue(); // ignored
      else if ("charset".equals(key))
        reader.skipValue(); // ignored
      else if ("contentEncoding".equals(key))
        reader.skipValue(); // ignored
      else if ("header".equals(key))
        transaction.setRequestHeader(readHeaders(reader, transaction.getProtocolVersion()));
      else if ("body".equals(key)) {
        // The body bytes and the decoded flag are stored together from one parsed body object.
        final DecodedBody decodedBody = readBody(reader);
        transaction.setRequestBody(decodedBody.body);
        transaction.setRequestBodyDecoded(decodedBody.decoded);
      }
      else {
        logger.warning("Ignoring request key: " + key);
        reader.skipValue();
      }
    }

    reader.endObject();
  }

  private static void readRequestSizes(final JsonStreamReader reader, final Transaction transaction) {
    reader.beginObject();
    while (reader.hasNext()) {
      final String key = reader.nextName();

      // The header size is read as an int and the body size as a long; neither accepts a JSON
      // null.
      if ("headers".equals(key))
        transaction.setRequestHeaderSize(reader.nextInt());
      else if ("body".equals(key))
        transaction.setRequestSize(reader.nextLong());
      else {
        logger.warning("Ignoring request size key: " + key);
        reader.skipValue();
      }
    }

    reader.endObject();
  }

  private void readResponse(final JsonStreamReader reader, final Transaction transaction) {
    reader.beginObject();

    while (reader.hasNext()) {
      final String key = reader.nextName();

      // The response "status" entry is skipped; the transaction's status comes only from the
      // top-level "status" key.
      if ("sizes".equals(key))
        readResponseSizes(reader, transaction);
      else if ("status".equals(key))
        reader.skipValue(); // ignored
      else if ("mimeType".equals(key))
        reader.skipValue(); // ignored
      else if ("charset".equals(key))
        reader.skipValue(); // ignored
      else if ("contentEncoding".equals(key))
        reader.skipValue(); // ignored
      else if ("header".equals(key))
        transaction.setResponseHeader(readHeaders(reader, transaction.getProtocolVersion()));
      else if ("body".equals(key)) {
        final DecodedBody decodedBody = readBody(reader);
        transaction.setResponseBody(decodedBody.body);
        transaction.setResponseBodyDecoded(decodedBody.decoded);
      }
      else {
        logger.warning("Ignoring response key: " + key);
        reader.skipValue();
      }
    }

    reader.endObject();
  }

  private static void readResponseSizes(final JsonStreamReader reader, final Transaction transaction) {
    reader.beginObject();
    while (reader.hasNext()) {
      final String key = reader.nextName();

      if ("headers".equals(key))
        transaction.setResponseHeaderSize(reader.nextInt());
      else if ("body".equals(key))
        transaction.setResponseSize(reader.nextLong());
      else {
        logger.warning("Ignoring response size key: " + key);
        reader.skipValue();
      }
    }

    reader.endObject();
  }

  private HttpFields readHeaders(final JsonStreamReader reader, final String protocolVersion) {
    // This is an exact string match. Any other value gives plain HttpFields, including null or
    // "HTTP/2".
    final HttpFields fields = "HTTP/2.0".equals(protocolVersion) ? new Http2Fields() : new HttpFields();

    reader.beginObject();
    while (reader.hasNext()) {
      final String key = reader.nextName();

      if ("firstLine".equals(key))
        fields.setFirstLine(reader.nextStringOrNull());
      else if ("headers".equals(key)) {
        // Headers form an array of {name, value} objects rather than a map, so repeated header
        // names survive and keep their order.
        reader.beginArray();
        while (reader.hasNext()) {
          // name and value are reset for each entry. An entry without a name is dropped, while a
          // missing value is passed to addField as null.
          String name = null;
          String value = null;

          reader.beginObject();
          while (reader.hasNext()) {
            final String innerKey = reader.nextName();

            if ("name".equals(innerKey))
              name = reader.nextStringOrNull();
            else if ("value".equals(innerKey))
              value = reader.nextStringOrNull();
            else {
              logger.warning("Ignoring header line key: " + innerKey);
              reader.skipValue();
            }
          }

          reader.endObject();

          if (name != null)
            fields.addField(name, value);
        }

        reader.endArray();
      }
      else {
        logger.warning("Ignoring header key: " + key);
        reader.skipValue();
      }
    }

    reader.endObject();

    return fields;
  }

  /**
   * Reads a single {name, value} object in the same way as the inline loop in readHeaders, adding
   * it to the given fields only when a name is present.
   */
  private static void readHeaderLine(final JsonStreamReader reader, final Fields fields) {
    String name = null;
    String value = null;

    reader.beginObject();
    while (reader.hasNext()) {
      final String key = reader.nextName();

      if ("name".equals(key))
        name = reader.nextStringOrNull();
      else if ("value".equals(key))
        value = reader.nextStringOrNull();
      else {
        logger.warning("Ignoring header line key: " + key);
        reader.skipValue();
      }
    }

    reader.endObject();

    if (name != null)
      fields.addField(name, value);
  }

  /**
   * A body is given either as text plus a charset, or as encoded data plus an encoding name. The
   * decoded flag is passed through unchanged whichever form is used.
   */
  private static DecodedBody readBody(final JsonStreamReader reader) {
    String text = null;
    String charset = null;
    String encoding = null;
    String encoded = null;
    boolean decoded = false;

    reader.beginObject();
    while (reader.hasNext()) {
      final String key = reader.nextName();

      if ("text".equals(key))
        text = reader.nextStringOrNull();
      else if ("charset".equals(key))
        charset = reader.nextStringOrNull();
      else if ("encoding".equals(key))
        encoding = reader.nextStringOrNull();
      else if ("encoded".equals(key))
        encoded = reader.nextStringOrNull();
      else if ("decoded".equals(key))
        decoded = reader.nextBoolean();
      else {
        logger.warning("Ignoring header key: " + key);
        reader.skipValue();
      }
    }

    reader.endObject();

    // Text takes precedence, so when both text and encoding are present the encoded data is
    // ignored. For example, {"text":"hi","encoding":"base64","encoded":"..."} yields the bytes of
    // "hi".
    if (text != null)
      return new DecodedBody(CharsetUtils.toBytes(charset, text), decoded);
    else if (encoding != null) {
      // "base64" is the only encoding accepted; any other one throws. When neither text nor
      // encoding is present, the body is null.
      if ("base64".equals(encoding))
        return new DecodedBody(Base64.getDecoder().decode(encoded), decoded);
      else
        throw new IllegalStateException("Unsupported body encoding: " + encoding);
    } else
      return new DecodedBody(null, decoded);
  }
}
