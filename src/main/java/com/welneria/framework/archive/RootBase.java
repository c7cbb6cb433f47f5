package com.welneria.framework.archive;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * A root made of other roots, asked in the order they were added. dispose hands each one to
 * cleanupTemp, where subclasses remove what they made for it.
 */
public class RootBase extends ClasspathRoot {
  private final List<ClasspathRoot> items = new ArrayList<ClasspathRoot>();

  protected void addItem(ClasspathRoot item) {
    items.add(item);
  }

  @Override
  public ClassRef findEntry(String entryName) {
    for (ClasspathRoot item : items) {
      ClassRef ref = item.findEntry(entryName);
      if (ref != null) return ref;
    }
    return null;
  }

  @Override
  public Iterator<ClassRef> listEntries(boolean includeUnsupportedClassFiles) {
    List<ClassRef> list = new ArrayList<ClassRef>();
    for (ClasspathRoot item : items) {
      item.listEntries(includeUnsupportedClassFiles).forEachRemaining(list::add);
    }
    return list.iterator();
  }

  @Override
  public InputStream openStream(String path) throws IOException {
    for (ClasspathRoot item : items) {
      InputStream in = item.openStream(path);
      if (in != null) return in;
    }
    return null;
  }

  @Override
  protected InputStream openRootStream() {
    return null;
  }

  public void dispose() {
    for (ClasspathRoot item : items) {
      cleanupTemp(item);
    }
    items.clear();
  }

  protected void cleanupTemp(ClasspathItem item) {
    // the base makes nothing for its items
  }
}
