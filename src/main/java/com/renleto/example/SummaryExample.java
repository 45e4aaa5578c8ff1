package com.renleto.example;

import com.renleto.export.HarImporter;
import com.renleto.export.JsonSummaryExporter;
import com.renleto.export.SessionJSONImporter;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpFields;

import java.io.File;
import java.io.IOException;

/**
 * Example: reads a .har or JSON session file (first argument), prints one line per transaction and
 * writes the session as a JSON Summary File (second argument).
 */
public final class SummaryExample {
   /**
    * Expects two arguments, the input file then the output file; fewer throw
    * ArrayIndexOutOfBoundsException.
    */
   public static void main(String[] args) throws IOException {
      File input = new File(args[0]);
      // Only the name picks the format: a name ending in ".har" is read as HAR, anything else as a
      // JSON session file.
      Session session = input.getName().endsWith(".har") ? new HarImporter().importSession(input, null) : new SessionJSONImporter().importSession(input, null);
      for(Transaction transaction : session.getTransactions()) {
         // Port -1 means none was given, so no ":port" is added; getFile adds "?query" only when a
         // query exists.
         String url = transaction.getProtocol() + "://" + transaction.getHost() + (transaction.getPort() == -1 ? "" : ":" + transaction.getPort()) + transaction.getFile();
         // A header that is not HttpFields, or has no first line, prints as "null".
         String status = transaction.getResponseHeader() instanceof HttpFields ? ((HttpFields)transaction.getResponseHeader()).getFirstLine() : null;
         System.out.println(transaction.getMethod() + " " + url + " " + status);
      }
      new JsonSummaryExporter().exportSession(session, new File(args[1]));
   }
}
