/*
 * Declares loading a file's contents into a Session and returning that session.
 */
package com.renleto.export;

import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;

public interface SessionImporter {
   Session importSession(File file, Session session) throws IOException;
}
