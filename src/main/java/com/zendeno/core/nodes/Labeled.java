package com.zendeno.core.nodes;

/**
 * Something that has a label.
 */
public interface Labeled {
    String getLabel();
}
