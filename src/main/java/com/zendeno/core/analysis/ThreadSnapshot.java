package com.zendeno.core.analysis;

import com.zendeno.core.comm.ObjectLookup;

import java.util.List;

/**
 * One thread of a list dump: its id, the id of its thread group and its stack.
 */
public final class ThreadSnapshot {

    private final long threadId;
    private final long threadGroupId;
    private final List<StackTraceElement> stackFrames;

    public ThreadSnapshot(long threadId, long threadGroupId, List<StackTraceElement> stackFrames) {
        this.threadId = threadId;
        this.threadGroupId = threadGroupId;
        this.stackFrames = stackFrames;
    }

    public long getThreadId() {
        return threadId;
    }

    /**
     * Null if the lookup doesn't know the thread group.
     */
    public ThreadGroupInfo getThreadGroupInfo(ObjectLookup lookup) {
        return lookup.lookupById(threadGroupId);
    }

    /**
     * The stack frames, equal for equal stacks.
     */
    public List<StackTraceElement> getStackFrames() {
        return stackFrames;
    }
}
