package com.welneria.framework.archive;

import java.io.IOException;

/*
 * Picks classes out of a class path root, such as the ones that can be run.
 */
public interface ClassMatcher {
  boolean isEntryPoint(ClassRef ref) throws IOException;
}
