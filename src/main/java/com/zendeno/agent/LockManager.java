/*
 * Java side of lock (monitor) recording.
 */
package com.zendeno.agent;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public class LockManager {
    private LockManager() {
    }

    /**
     * Turns on the JVM's thread contention monitoring, so blocked and waited times are counted
     * for every thread from the start on. A JVM without it is left as it is.
     */
    static void prepare() {
        ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        if (threadBean.isThreadContentionMonitoringSupported()) {
            threadBean.setThreadContentionMonitoringEnabled(true);
        }
    }
}
