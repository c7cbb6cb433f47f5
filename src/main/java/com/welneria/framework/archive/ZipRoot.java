package com.welneria.framework.archive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipRoot extends RootBase {
  private static final String TEMP_SUFFIX = "extracted";

  private String path;
  private File file;

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
    this.file = new File(path);
    try { this.file = this.file.getCanonicalFile(); } catch (IOException e) { this.file = null; }
  }

  @Override protected void cleanupTemp(ClasspathItem item) {
    super.cleanupTemp(item);

    if (item instanceof DirectoryRoot) {
      DirectoryRoot dir = (DirectoryRoot) item;
      if (dir.getPath().endsWith(TEMP_SUFFIX)) {
        dir.getFile().delete();
      }
    }
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other.getClass() != getClass()) return false;

    return path.equals(((ZipRoot) other).path);
  }

  @Override
  public int hashCode() {
    return path.hashCode();
  }

  protected File getFile() {
    return file;
  }

  protected File extractToTempFile(InputStream is) {
    try {
      File file = File.createTempFile("classpath", TEMP_SUFFIX);
      com.welneria.framework.io.IoUtil.copyToFile(is, file);
      return file;
    } catch (IOException e) {
      return null;
    }
  }

  protected void forEachEntry(File archiveFile, ZipEntryVisitor v) {
    if (archiveFile == null) return;

    try (ZipFile file = new ZipFile(archiveFile)) {
      for (Enumeration<? extends ZipEntry> e = file.entries();
          e.hasMoreElements();) {
        ZipEntry entry = e.nextElement();
        v.visit(entry, file);
      }
    } catch (IOException e) {
      // can't read archive
    }
  }

  protected interface ZipEntryVisitor {
    public void visit(ZipEntry entry, ZipFile sourceFile) throws IOException;
  }
}
