/*
 * Stand-in for jclasslib's ClassFile (org.gjt.jclasslib.structures): the parts of a parsed class
 * file the framework's archive code reads (class name, access flags, methods).
 */
package org.gjt.jclasslib.structures;

public class ClassFile {
  private final int accessFlags;
  private final String thisClassName;
  private final MethodInfo[] methods;

  public ClassFile(int accessFlags, String thisClassName, MethodInfo[] methods) {
    this.accessFlags = accessFlags;
    this.thisClassName = thisClassName;
    this.methods = methods;
  }

  public int getAccessFlags() {
    return accessFlags;
  }

  /** The class name in its internal form, such as a/b/C. */
  public String getThisClassName() {
    return thisClassName;
  }

  public MethodInfo[] getMethods() {
    return methods;
  }

  /** The method with this name and descriptor, or null. */
  public MethodInfo getMethod(String name, String descriptor) {
    for (MethodInfo method : methods) {
      if (method.getName().equals(name) && method.getDescriptor().equals(descriptor)) return method;
    }
    return null;
  }
}
