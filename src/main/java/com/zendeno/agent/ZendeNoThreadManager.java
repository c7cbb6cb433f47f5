/*
 * The agent's state for one thread. Each platform thread gets its own manager; virtual threads
 * share one manager once it is prepared. threadManagerPointer is the address of the native side's
 * manager for the thread, 0 while the native side keeps none.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class ZendeNoThreadManager extends ProbeThreadManager {
    private static final ThreadLocal<ZendeNoThreadManager> platformManagers =
            ThreadLocal.withInitial(Platform::new);
    private static volatile ZendeNoThreadManager virtualThreadManager;

    public long threadManagerPointer;

    /**
     * The manager of a platform thread.
     */
    public static class Platform extends ZendeNoThreadManager {
    }

    /**
     * The manager of the current thread. A virtual thread gets the shared manager once
     * prepareVirtualThreadManager has run, and a manager of its own before that.
     */
    public static ZendeNoThreadManager getZendeNoThreadManager() {
        ZendeNoThreadManager shared = virtualThreadManager;
        if (shared != null && Thread.currentThread().isVirtual()) {
            return shared;
        }
        return platformManagers.get();
    }

    public static void prepareVirtualThreadManager() {
        if (virtualThreadManager == null) {
            virtualThreadManager = new ZendeNoThreadManager();
        }
    }

    /**
     * Ends the time of an asynchronous payload started by fillAsync, so that getTime(DURATION) holds its
     * duration.
     */
    public static void calculateAsyncTime(BasePayloadInfo payload) {
        payload.calculateTime(null);
    }

    /**
     * Starts the time of an asynchronous payload again, e.g. when a deferred operation resumes.
     */
    public static void restartAsyncTime(BasePayloadInfo payload) {
        payload.startTime();
    }
}
