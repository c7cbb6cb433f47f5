package com.welneria.framework.archive;

/*
 * Something that stands on a class path: a root over classes, or a root made of other roots.
 */
public interface ClasspathItem {
}
