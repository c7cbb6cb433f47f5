/*
 * Stand-in for jclasslib's ClassFileReader (org.gjt.jclasslib.io), the class-file reader of the
 * framework's archive code. It has only the calls that code makes and hands the parsing to ASM.
 */
package org.gjt.jclasslib.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;
import org.gjt.jclasslib.structures.MethodInfo;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public class ClassFileReader {
  private static final int MAGIC = 0xCAFEBABE;

  public static ClassFile readFromFile(File file) throws InvalidByteCodeException, IOException {
    try (InputStream in = new FileInputStream(file)) {
      return readFromInputStream(in);
    }
  }

  /** Reads one class file to the end of the stream; the stream is left open. */
  public static ClassFile readFromInputStream(InputStream in) throws InvalidByteCodeException, IOException {
    byte[] bytes = in.readAllBytes();
    if (bytes.length < 4 || ByteBuffer.wrap(bytes).getInt() != MAGIC) {
      throw new InvalidByteCodeException("not a class file", null);
    }
    List<MethodInfo> methods = new ArrayList<MethodInfo>();
    try {
      ClassReader reader = new ClassReader(bytes);
      reader.accept(new ClassVisitor(Opcodes.ASM9) {
        @Override
        public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
          methods.add(new MethodInfo(access, name, descriptor));
          return null;
        }
      }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
      return new ClassFile(reader.getAccess(), reader.getClassName(), methods.toArray(new MethodInfo[0]));
    } catch (RuntimeException e) {
      // ASM fails with index or argument errors on truncated or unsupported class files
      throw new InvalidByteCodeException("cannot read class file: " + e, e);
    }
  }
}
