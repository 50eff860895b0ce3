package com.leanplum.customtemplates;

import com.leanplum.internal.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtil {
  private static final int BUFFER_SIZE = 1024 * 5;

  /**
   * Copies the stream into a new temp file and returns its file URI. A copy failure is logged and
   * thrown, so no URI of an empty or partial file is returned; the file is closed either way.
   */
  public static String stream2file(InputStream in, String filename) throws IOException {
    String ext = StreamUtil.extension(filename);
    // createTempFile wants a prefix of three characters at least, which a short name lacks.
    final File tempFile = File.createTempFile(StreamUtil.fileName(filename) + "_tmp", ext);
    // Tempfile is automatically deleted after app is closed.
    tempFile.deleteOnExit();
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(tempFile);
      StreamUtil.copy(in, out);
    } catch (Exception ex) {
      Log.e(ex.getMessage(), ex);
      throw new IOException(ex);
    } finally {
      if (out != null) out.close();
    }
    return tempFile.toURI().toString();
  }

  /**
   * Suffix from the last dot, e.g. "photo.jpg" gives ".jpg". With no dot, substring(-1) throws, so
   * ".png" is used.
   */
  private static String extension(String filename) {
    String ext = filename;
    try {
      ext = ext.substring(filename.lastIndexOf("."));
    } catch (Exception ex) {
      ext = ".png";
    }
    return ext;
  }

  /**
   * Prefix before the last dot, e.g. "photo.jpg" gives "photo". With no dot, substring(0, -1)
   * throws, so it is "".
   */
  private static String fileName(String filename) {
    String name = filename;
    try {
      name = name.substring(0, filename.lastIndexOf("."));
    } catch (Exception ex) {
      name = "";
    }
    return name;
  }

  private static int copy(InputStream input, OutputStream output) throws Exception, IOException {

    byte[] buffer = new byte[BUFFER_SIZE];
    int count = 0, n = 0;
    // read returns -1 at end of stream, which ends the loop.
    while ((n = input.read(buffer)) > 0) {
      output.write(buffer, 0, n);
      count += n;
    }
    output.flush();
    return count;
  }
}
