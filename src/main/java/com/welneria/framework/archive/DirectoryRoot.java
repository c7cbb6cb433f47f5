package com.welneria.framework.archive;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/*
 * A root over the class files of a zip or jar file that lie below an entry prefix (a war's
 * WEB-INF/classes/, or nothing for a jar). The path names the archive. An entry's path is its name
 * in the archive.
 */
public class DirectoryRoot extends PathRoot {
  private String entryPrefix = "";

  public void setEntryPrefix(String entryPrefix) {
    this.entryPrefix = entryPrefix;
  }

  @Override
  public ClassRef findEntry(String entryName) {
    String path = entryPrefix + entryName.replace('.', '/') + ".class";
    try (ZipFile zip = new ZipFile(getFile())) {
      return zip.getEntry(path) != null ? new ClassRef(this, path, entryName) : null;
    } catch (IOException e) {
      return null;
    }
  }

  @Override
  public Iterator<ClassRef> listEntries(boolean includeUnsupportedClassFiles) {
    List<ClassRef> list = new ArrayList<ClassRef>();
    try (ZipInputStream in = new ZipInputStream(openRootStream())) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
        String name = entry.getName();
        if (entry.isDirectory() || !name.startsWith(entryPrefix) || !name.endsWith(".class")) continue;

        if (!includeUnsupportedClassFiles) {
          try {
            ClassFileReader.readFromInputStream(in);
          } catch (InvalidByteCodeException e) {
            continue;
          }
        }
        list.add(new ClassRef(this, name, name.substring(entryPrefix.length(), name.length() - ".class".length())));
      }
    } catch (IOException e) {
      // can't read archive
    }
    return list.iterator();
  }

  @Override
  public InputStream openStream(String path) throws IOException {
    try (ZipFile zip = new ZipFile(getFile())) {
      ZipEntry entry = zip.getEntry(path);
      return entry == null ? null : new ByteArrayInputStream(zip.getInputStream(entry).readAllBytes());
    }
  }

  @Override
  protected InputStream openRootStream() throws IOException {
    return new FileInputStream(getFile());
  }
}
