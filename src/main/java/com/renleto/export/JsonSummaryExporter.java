/*
 * Names an export format "JSON Summary File", returning that fixed label as its display name.
 */
package com.renleto.export;

public class JsonSummaryExporter extends AbstractExportFormat {
   private static String label = "JSON Summary File";

   @Override
   public final String getDisplayName() {
      return label;
   }

   @Override
   protected final void writeData(byte[] data, String name, boolean decoded) {
   }
}
