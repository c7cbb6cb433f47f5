package com.welneria.framework.archive;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class WarRoot extends ZipRoot implements ZipRoot.ZipEntryVisitor {
  @Override
  public void setPath(String path) {
    super.setPath(path);

    File file = getFile();
    if (file == null) return;

    DirectoryRoot root = new DirectoryRoot();
    root.setPath(path);
    root.setEntryPrefix("WEB-INF/classes/");
    addItem(root);

    forEachEntry(file, this);
  }

  @Override
  public void visit(ZipEntry entry, ZipFile sourceFile) throws IOException {
    
    if (!entry.isDirectory() && entry.getName().startsWith("WEB-INF/lib/")) {
      File file = extractToTempFile(sourceFile.getInputStream(entry));
      if (file != null) {
        DirectoryRoot nested = new DirectoryRoot();
        nested.setPath(file.getPath());
        addItem(nested);
      }
    }

  }
}
