package com.welneria.framework.archive;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

/*
 * Example: prints the runnable main classes of the jar, war, folder of classes or class file named
 * on the command line, one per line.
 */
public class ListMainClasses {
  public static void main(String[] args) throws IOException {
    if (args.length != 1 || !new File(args[0]).exists()) {
      System.err.println("usage: ListMainClasses <jar, war, folder or class file>");
      return;
    }

    ClasspathRoot root = open(args[0]);
    ClassMatcher matcher = new MainClassMatcher();
    for (Iterator<ClassRef> it = root.listEntries(false); it.hasNext(); ) {
      ClassRef ref = it.next();
      if (matcher.isEntryPoint(ref)) System.out.println(ref.getClassName());
    }
    if (root instanceof RootBase) ((RootBase) root).dispose();
  }

  private static ClasspathRoot open(String path) {
    if (path.endsWith(".war")) {
      WarRoot war = new WarRoot();
      war.setPath(path);
      return war;
    }
    PathRoot root = new File(path).isDirectory() ? new ClassDirectory()
        : path.endsWith(".class") ? new ClassFileRoot() : new DirectoryRoot();
    root.setPath(path);
    return root;
  }
}
