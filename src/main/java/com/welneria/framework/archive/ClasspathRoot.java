package com.welneria.framework.archive;

import com.welneria.framework.util.ProgressMonitor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.swing.tree.DefaultTreeModel;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/*
 * A root of class files (a folder, an archive, a single class file). Entries are named by a path
 * that only this root understands; openStream reads them. A class file that cannot be parsed is
 * "unsupported" and is listed only when the caller asks for it.
 */
public abstract class ClasspathRoot implements ClasspathItem {
  /** The class of this name (dotted), or null. */
  public abstract ClassRef findEntry(String entryName);

  public abstract Iterator<ClassRef> listEntries(boolean includeUnsupportedClassFiles);

  /** The entry at this path, or null if the root has none. */
  public abstract InputStream openStream(String path) throws IOException;

  /** The bytes of the root itself when it is an archive, else null. */
  protected abstract InputStream openRootStream() throws IOException;

  /** Adds a node for every listed class, and for its packages, below the model's root PackageNode. */
  public void buildTree(DefaultTreeModel treeModel, boolean includeUnsupportedClassFiles, ProgressMonitor m) {
    for (Iterator<ClassRef> it = listEntries(includeUnsupportedClassFiles); it.hasNext(); ) {
      String[] parts = it.next().getClassName().split("\\.");
      PackageNode cur = (PackageNode) treeModel.getRoot();
      for (int i = 0; i < parts.length; i++) {
        cur = findOrCreateNode(parts[i], cur, i < parts.length - 1, treeModel, includeUnsupportedClassFiles);
      }
    }
  }

  /**
   * The child of parent with this name and kind, inserted if missing. Children are kept with
   * packages first, then classes, each sorted by name.
   */
  protected PackageNode findOrCreateNode(String name, PackageNode parent, boolean isPackage, DefaultTreeModel treeModel,
      boolean includeUnsupportedClassFiles) {
    int index = 0;
    for (; index < parent.getChildCount(); index++) {
      PackageNode child = (PackageNode) parent.getChildAt(index);
      boolean sameKind = child.getAllowsChildren() == isPackage;
      if (sameKind && child.toString().equals(name)) return child;
      if (sameKind ? child.toString().compareTo(name) > 0 : isPackage) break;
    }
    PackageNode node = new PackageNode(name, isPackage);
    treeModel.insertNodeInto(node, parent, index);
    return node;
  }

  /** Parses the entry at this path; null if the root has none. */
  public ClassFile readClassFile(String path) throws IOException, InvalidByteCodeException {
    try (InputStream in = openStream(path)) {
      return in == null ? null : ClassFileReader.readFromInputStream(in);
    }
  }
}
