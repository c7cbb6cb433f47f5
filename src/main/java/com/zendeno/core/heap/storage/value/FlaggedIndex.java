package com.zendeno.core.heap.storage.value;

/**
 * A decoded index entry: the value and the flag stored with it.
 */
public record FlaggedIndex(long value, boolean flag) {
}
