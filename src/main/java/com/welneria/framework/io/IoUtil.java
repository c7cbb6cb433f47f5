package com.welneria.framework.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IoUtil {
  /** Copies the stream into the file and closes the stream. */
  public static void copyToFile(InputStream in, File file) throws IOException {
    try (InputStream source = in; OutputStream out = new FileOutputStream(file)) {
      source.transferTo(out);
    }
  }
}
