/*
 * Declares exporting an ExportSource to a file or to an output stream, alongside SessionWriter.
 */
package com.renleto.export;

import com.xk72.charles.model.ExportSource;

import java.io.File;
import java.io.OutputStream;

public interface SessionExporter extends SessionWriter {
   void exportToFile(ExportSource source, File file);

   void exportToStream(ExportSource source, OutputStream stream);
}
