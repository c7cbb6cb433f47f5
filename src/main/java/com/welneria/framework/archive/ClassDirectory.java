package com.welneria.framework.archive;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

/*
 * A root over a folder of class files. An entry's path is the class file's own path, and its class
 * name is read off the path below the folder.
 */
public class ClassDirectory extends PathRoot implements FileProvider {
  @Override
  public ClassRef findEntry(String entryName) {
    File file = new File(getFile(), entryName.replace('.', File.separatorChar) + ".class");
    return file.isFile() ? new ClassRef(this, file.getPath(), entryName) : null;
  }

  @Override
  public Iterator<ClassRef> listEntries(boolean includeUnsupportedClassFiles) {
    List<ClassRef> list = new ArrayList<ClassRef>();
    Path dir = getFile().toPath();
    try (Stream<Path> files = Files.walk(dir)) {
      for (Iterator<Path> it = files.sorted().iterator(); it.hasNext(); ) {
        Path file = it.next();
        String name = dir.relativize(file).toString();
        if (!name.endsWith(".class") || !Files.isRegularFile(file)) continue;

        if (includeUnsupportedClassFiles || isSupported(file.toString())) {
          list.add(new ClassRef(this, file.toString(), name.substring(0, name.length() - ".class".length())));
        }
      }
    } catch (IOException e) {
      // can't read folder
    }
    return list.iterator();
  }

  private boolean isSupported(String path) {
    try {
      return readClassFile(path) != null;
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public InputStream openStream(String path) throws IOException {
    File file = new File(path);
    return file.isFile() ? new FileInputStream(file) : null;
  }

  @Override
  protected InputStream openRootStream() {
    return null;
  }
}
