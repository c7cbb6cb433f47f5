/*
 * Stand-in for jclasslib's InvalidByteCodeException (org.gjt.jclasslib.structures): thrown when a
 * class file cannot be parsed.
 */
package org.gjt.jclasslib.structures;

public class InvalidByteCodeException extends Exception {
  public InvalidByteCodeException(String message, Throwable cause) {
    super(message, cause);
  }
}
