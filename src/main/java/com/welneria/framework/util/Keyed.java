package com.welneria.framework.util;

/*
 * A value that is saved and looked up by a stable key.
 */
public interface Keyed {
    String getKey();
}
