package com.welneria.framework.archive;

import com.welneria.framework.util.ProgressMonitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

public class ClassFileRoot extends PathRoot {
  @Override
  public ClassRef findEntry(String entryName) {
    File file = getFile();
    if (file == null) return null;

    try {
      String className = readClassName();
      if (!className.equals(entryName)) return null;

      return new ClassRef(this, file.getPath(), entryName);
    } catch (Exception e) {
      return null;
    }
  }

  private String readClassName() throws InvalidByteCodeException, IOException {
    return ClassFileReader.readFromFile(getFile()).getThisClassName().replace('/', '.');
  }

  @Override
  public Iterator<ClassRef> listEntries(boolean includeUnsupportedClassFiles) {
    List<ClassRef> list = new ArrayList<ClassRef>();

    String path = getFile().getPath();
    try {
      list.add(new ClassRef(this, path, readClassName()));
    } catch (Exception e) {
      if (includeUnsupportedClassFiles) {
        list.add(new ClassRef(this, path, getFile().getName()));
      }
    }

    return list.iterator();
  }

  @Override
  public InputStream openStream(String path) throws IOException {
    if (new File(path).equals(getFile())) {
      return new FileInputStream(getFile());
    } else return null;
  }

  @Override
  public void buildTree(DefaultTreeModel treeModel, boolean includeUnsupportedClassFiles, ProgressMonitor m) {
    try {
      String className = readClassName();
      String[] parts = className.split("\\.");

      PackageNode cur = (PackageNode) treeModel.getRoot();

      for (int i = 0; i < parts.length; i++) {
        cur = findOrCreateNode(parts[i], cur, i < parts.length - 1, treeModel, includeUnsupportedClassFiles);
      }
    } catch (Exception e) {
    }
  }

  @Override
  protected InputStream openRootStream() {
    return null;
  }
}
