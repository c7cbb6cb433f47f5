/*
 * Stand-in for jclasslib's MethodInfo (org.gjt.jclasslib.structures): a method's access flags,
 * name and descriptor, as the framework's archive code reads them.
 */
package org.gjt.jclasslib.structures;

public class MethodInfo {
  private final int accessFlags;
  private final String name, descriptor;

  public MethodInfo(int accessFlags, String name, String descriptor) {
    this.accessFlags = accessFlags;
    this.name = name;
    this.descriptor = descriptor;
  }

  public int getAccessFlags() {
    return accessFlags;
  }

  public String getName() {
    return name;
  }

  public String getDescriptor() {
    return descriptor;
  }
}
