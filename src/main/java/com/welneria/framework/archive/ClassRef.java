package com.welneria.framework.archive;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

public class ClassRef {
  private ClasspathRoot root;
  private String path, className;

  public ClassRef(ClasspathRoot root, String path, String className) {
    this.root = root;
    this.path = path;
    this.className = className.replace('/', '.').replace('\\', '.');
  }

  public ClasspathRoot getRoot() {
    return root;
  }

  public String getPath() {
    return path;
  }

  public String getClassName() {
    return className;
  }


  public ClassFile readClassFile() throws IOException, InvalidByteCodeException {
    return root.readClassFile(path);
  }


  public InputStream openStream() throws IOException {
    return root.openStream(path);
  }


  @Override
  public String toString() {
    return getClassName();
  }


  public boolean isPathMatching() {
    try {
      return toPathParts(getClassName()).equals(toPathParts(readClassFile().getThisClassName()));
    } catch (Exception e) {
      return false;
    }
  }

  private List<String> toPathParts(String className) {
    return new LinkedList<String>(Arrays.asList(className.replace('.', '/').split("/")));
  }
}
