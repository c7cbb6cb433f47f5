package com.zendeno.core.threadtree;

import com.zendeno.core.analysis.ThreadSnapshot;

/**
 * A single thread observation: the data needed for the detail panes, the thread filters and the stack fingerprint.
 *
 * <p>The full {@link ThreadSnapshot} is only present on construction from a snapshot dump.</p>
 */
public final class ThreadLeaf implements TreeNode {

    private final ThreadSnapshot threadInfo;
    private final long threadId;
    private final String name;
    private final Thread.State state;
    private final boolean daemon;
    private final StackTraceElement[] stackTrace;

    public ThreadLeaf(ThreadSnapshot threadInfo) {
        this.threadInfo = threadInfo;
        this.threadId = threadInfo.getThreadId();
        this.name = "";
        this.state = null;
        this.daemon = false;
        this.stackTrace = null;
    }

    public ThreadLeaf(long threadId, String name, Thread.State state, boolean daemon, StackTraceElement[] stackTrace) {
        this.threadInfo = null;
        this.threadId = threadId;
        this.name = name;
        this.state = state;
        this.daemon = daemon;
        this.stackTrace = stackTrace;
    }

    public boolean hasThreadInfo() {
        return threadInfo != null;
    }

    /**
     * Only non-null if this leaf was built from a snapshot dump.
     */
    public ThreadSnapshot getThreadInfo() {
        return threadInfo;
    }

    public long getThreadId() {
        return threadId;
    }

    public String getName() {
        return name;
    }

    /**
     * Null if not known
     */
    public Thread.State getState() {
        return state;
    }
    public boolean isDaemon() {
        return daemon;
    }

    /**
     * May be null
     */
    public StackTraceElement[] getStackTrace() {
        return stackTrace;
    }
}
