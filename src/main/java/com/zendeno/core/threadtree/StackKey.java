package com.zendeno.core.threadtree;

import java.util.Arrays;
import java.util.Objects;

/**
 * The key of threads that are merged into one node: the same container, daemon flag, thread group and stack.
 */
record StackKey(int containerIndex, boolean daemon, String threadGroupInstanceString, StackTraceElement[] stack) {

    @Override
    public boolean equals(Object o) {
        return o instanceof StackKey other && containerIndex == other.containerIndex && daemon == other.daemon
                && Objects.equals(threadGroupInstanceString, other.threadGroupInstanceString)
                && Arrays.equals(stack, other.stack);
    }

    @Override
    public int hashCode() {
        return Objects.hash(containerIndex, daemon, threadGroupInstanceString) * 31 + Arrays.hashCode(stack);
    }
}
