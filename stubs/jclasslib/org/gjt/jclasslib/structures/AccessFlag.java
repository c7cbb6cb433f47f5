/*
 * Stand-in for jclasslib's AccessFlag (org.gjt.jclasslib.structures), with the flags the
 * framework's archive code tests. The values are those of the class-file format.
 */
package org.gjt.jclasslib.structures;

public enum AccessFlag {
  PRIVATE(0x0002),
  STATIC(0x0008),
  BRIDGE(0x0040),
  ABSTRACT(0x0400),
  SYNTHETIC(0x1000);

  private final int flag;

  AccessFlag(int flag) {
    this.flag = flag;
  }

  public boolean isSet(int accessFlags) {
    return (accessFlags & flag) != 0;
  }
}
