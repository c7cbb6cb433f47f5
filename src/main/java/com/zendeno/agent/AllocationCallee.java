/*
 * Java side of allocation recording.
 */
package com.zendeno.agent;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public class AllocationCallee {
    private AllocationCallee() {
    }

    /**
     * Turns on the JVM's per-thread allocated-bytes accounting, so the allocated sizes are there
     * for every thread from the start on. A JVM without it is left as it is.
     */
    static void init() {
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        if (threadBean instanceof com.sun.management.ThreadMXBean allocationBean
                && allocationBean.isThreadAllocatedMemorySupported()) {
            allocationBean.setThreadAllocatedMemoryEnabled(true);
        }
    }
}
