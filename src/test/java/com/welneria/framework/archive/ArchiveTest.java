package com.welneria.framework.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveTest {
  @TempDir
  static Path tmp;
  static Path classes;

  // Main and Tool can be run; the others can't.
  @BeforeAll
  static void compile() throws IOException {
    Path src = Files.createDirectories(tmp.resolve("src/app"));
    String[] sources = {
        "Main", "public class Main { public static void main(String[] args) {} }",
        "Tool", "public class Tool { void main() {} }",
        "Helper", "public class Helper { public static void main(int x) {} }",
        "Base", "public abstract class Base { public void main(String[] args) {} }",
        "Hidden", "public class Hidden { private Hidden() {} public void main(String[] args) {} }"};
    List<String> args = new ArrayList<>(List.of("--release", "21", "-d", tmp.resolve("classes").toString()));
    for (int i = 0; i < sources.length; i += 2) {
      Path file = src.resolve(sources[i] + ".java");
      Files.writeString(file, "package app; " + sources[i + 1]);
      args.add(file.toString());
    }
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    classes = tmp.resolve("classes");
  }

  static byte[] bytes(String name) throws IOException {
    return Files.readAllBytes(classes.resolve("app/" + name + ".class"));
  }

  /** Writes a zip of the given entry names and contents. */
  static Path zip(String name, Object... entries) throws IOException {
    Path file = tmp.resolve(name);
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file))) {
      for (int i = 0; i < entries.length; i += 2) {
        out.putNextEntry(new ZipEntry((String) entries[i]));
        out.write((byte[]) entries[i + 1]);
      }
    }
    return file;
  }

  static Path folder(String name, Object... entries) throws IOException {
    Path dir = tmp.resolve(name);
    for (int i = 0; i < entries.length; i += 2) {
      Path file = dir.resolve((String) entries[i]);
      Files.createDirectories(file.getParent());
      Files.write(file, (byte[]) entries[i + 1]);
    }
    return dir;
  }

  static <T extends PathRoot> T root(T root, Path path) {
    root.setPath(path.toString());
    return root;
  }

  /** Class name to runnable, for each listed class. */
  static Map<String, Boolean> matches(ClasspathRoot root, boolean includeUnsupported) throws IOException {
    Map<String, Boolean> result = new LinkedHashMap<>();
    for (Iterator<ClassRef> it = root.listEntries(includeUnsupported); it.hasNext(); ) {
      ClassRef ref = it.next();
      result.put(ref.getClassName(), new MainClassMatcher().isEntryPoint(ref));
    }
    return result;
  }

  static Object[] appEntries(String prefix, String... names) throws IOException {
    Object[] entries = new Object[names.length * 2];
    for (int i = 0; i < names.length; i++) {
      entries[2 * i] = prefix + "app/" + names[i] + ".class";
      entries[2 * i + 1] = bytes(names[i]);
    }
    return entries;
  }

  @Test
  void findsRunnableClassesInFolderJarWarAndClassFile() throws IOException {
    Map<String, Boolean> expected = Map.of("app.Main", true, "app.Tool", true,
        "app.Helper", false, "app.Base", false, "app.Hidden", false);
    assertEquals(expected, matches(root(new ClassDirectory(), classes), false));
    Path jar = zip("app.jar", appEntries("", "Main", "Tool", "Helper", "Base", "Hidden"));
    assertEquals(expected, matches(root(new DirectoryRoot(), jar), false));

    Path lib = zip("lib.jar", appEntries("", "Tool", "Helper"));
    Object[] warEntries = Arrays.copyOf(appEntries("WEB-INF/classes/", "Main", "Base"), 6);
    warEntries[4] = "WEB-INF/lib/lib.jar";
    warEntries[5] = Files.readAllBytes(lib);
    WarRoot war = new WarRoot();
    war.setPath(zip("app.war", warEntries).toString());
    assertEquals(Map.of("app.Main", true, "app.Base", false, "app.Tool", true, "app.Helper", false),
        matches(war, false));
    File extracted = ((DirectoryRoot) war.findEntry("app.Tool").getRoot()).getFile();
    assertTrue(extracted.isFile());
    war.dispose();
    assertFalse(extracted.exists());

    ClassFileRoot single = root(new ClassFileRoot(), classes.resolve("app/Main.class"));
    assertNotNull(single.findEntry("app.Main"));
    assertEquals(Map.of("app.Main", true), matches(single, false));
  }

  @Test
  void buildsPackageTree() throws IOException {
    Path jar = zip("tree.jar", "x/y/B.class", bytes("Main"), "x/A.class", bytes("Tool"), "x/y/C.class", bytes("Base"));
    PackageNode top = new PackageNode("", true);
    root(new DirectoryRoot(), jar).buildTree(new DefaultTreeModel(top), false, null);
    assertEquals("[x[y[B, C], A]]", render(top));
  }

  static String render(TreeNode node) {
    if (node.isLeaf()) return node.toString();
    return node + Collections.list(node.children()).stream().map(ArchiveTest::render).toList().toString();
  }

  @Test
  void readsClassFilesThroughTheStandIn() throws IOException {
    Path dir = folder("paths", "app/Main.class", bytes("Main"), "other/Main.class", bytes("Main"));
    ClassDirectory root = root(new ClassDirectory(), dir);
    assertTrue(root.findEntry("app.Main").isPathMatching());
    assertFalse(root.findEntry("other.Main").isPathMatching());
    assertNull(root(new ClassFileRoot(), dir.resolve("app/Main.class")).findEntry("other.Main"));
  }

  @Test
  void truncatedOrForeignClassFilesAreUnsupported() throws IOException {
    byte[] main = bytes("Main");
    Path dir = folder("broken", "app/Main.class", Arrays.copyOf(main, main.length / 2),
        "app/Notes.class", "not a class".getBytes());
    assertEquals(Map.of(), matches(root(new ClassDirectory(), dir), false));
    assertEquals(Map.of("app.Main", false, "app.Notes", false), matches(root(new ClassDirectory(), dir), true));

    Path jar = zip("broken.jar", "app/Main.class", Arrays.copyOf(main, 40));
    assertEquals(Map.of(), matches(root(new DirectoryRoot(), jar), false));
    assertEquals(Map.of("app.Main", false), matches(root(new DirectoryRoot(), jar), true));

    ClassFileRoot single = root(new ClassFileRoot(), dir.resolve("app/Main.class"));
    assertEquals(Map.of(), matches(single, false));
    assertEquals(Map.of("Main.class", false), matches(single, true));
    assertNull(single.findEntry("app.Main"));
  }

  @Test
  void abstractClassWithInstanceMainIsNotRunnable() throws IOException {
    ClassDirectory root = root(new ClassDirectory(), classes);
    assertFalse(new MainClassMatcher().isEntryPoint(root.findEntry("app.Base")));
    assertTrue(new MainClassMatcher().isEntryPoint(root.findEntry("app.Tool")));
  }

  @Test
  void packagePathMustMatchInFolder() throws IOException {
    Path dir = folder("moved", "app/Main.class", bytes("Main"), "other/Main.class", bytes("Main"),
        "Main.class", bytes("Main"), "deep/app/Main.class", bytes("Main"));
    assertEquals(Map.of("app.Main", true, "other.Main", false, "Main", false, "deep.app.Main", false),
        matches(root(new ClassDirectory(), dir), false));
  }

  @Test
  void emptyJarHasNoClasses() throws IOException {
    Path jar = zip("empty.jar");
    DirectoryRoot root = root(new DirectoryRoot(), jar);
    assertFalse(root.listEntries(true).hasNext());
    assertNull(root.findEntry("app.Main"));
    PackageNode top = new PackageNode("", true);
    root.buildTree(new DefaultTreeModel(top), true, null);
    assertEquals(0, top.getChildCount());
    assertEquals(List.of(), runExample(jar));
  }

  @Test
  void exampleListsTheRunnableClassesOfAJar() throws IOException {
    Path jar = zip("three.jar", appEntries("", "Main", "Helper", "Tool"));
    assertEquals(List.of("app.Main", "app.Tool"), runExample(jar));
  }

  static List<String> runExample(Path path) throws IOException {
    PrintStream out = System.out;
    OutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      ListMainClasses.main(new String[] {path.toString()});
    } finally {
      System.setOut(out);
    }
    return buffer.toString().lines().toList();
  }
}
