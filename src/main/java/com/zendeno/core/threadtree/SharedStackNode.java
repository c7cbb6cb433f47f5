package com.zendeno.core.threadtree;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of threads that all share the exact same stack trace.
 */
public final class SharedStackNode implements TreeNode {

    private final List<ThreadLeaf> threads = new ArrayList<>();

    public SharedStackNode(ThreadLeaf first) {
        threads.add(first);
    }

    public ThreadLeaf getFirstThread() {
        return threads.getFirst();
    }

    /**
     * The threads with the shared stack. The first element is always present.
     */
    public List<ThreadLeaf> getThreads() {
        return threads;
    }

    public int getThreadCount() {
        return threads.size();
    }
}
