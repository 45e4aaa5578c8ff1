package com.renleto.export;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a session to a file or a stream in one format.
 */
public interface SessionWriter {
   void exportSession(Session session, File file) throws IOException;

   /**
    * A name to offer when the caller has none.
    */
   String getDefaultFileName();

   /**
    * Given without the leading dot, as "json".
    */
   String getFileExtension();

   void exportToStream(Session session, OutputStream stream) throws IOException;
}
