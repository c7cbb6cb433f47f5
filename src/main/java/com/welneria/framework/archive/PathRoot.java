package com.welneria.framework.archive;

import java.io.File;
import java.io.IOException;

public abstract class PathRoot extends ClasspathRoot {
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

  @Override
  public boolean equals(Object other) {
    if (this == other) return true;
    if (other.getClass() != getClass()) return false;

    return path.equals(((PathRoot) other).path);
  }

  @Override
  public int hashCode() {
    return path.hashCode();
  }

  public File getFile() {
    return file;
  }
}
