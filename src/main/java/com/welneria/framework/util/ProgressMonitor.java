package com.welneria.framework.util;

/*
 * Handed to long tasks such as building a package tree. The tasks here report nothing to it yet.
 */
public interface ProgressMonitor {
}
