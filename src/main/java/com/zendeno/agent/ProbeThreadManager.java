/*
 * What a probe does with the thread it runs on: asynchronous payloads, whose time runs from their
 * start on this thread to their completion on any thread, and interception nodes that split the
 * thread's call tree. ZendeNoThreadManager is the agent's manager of each thread.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeSite;
import com.zendeno.agent.probe.payload.BasePayloadInfo;

import java.util.concurrent.atomic.AtomicLong;

public class ProbeThreadManager {
    private static final AtomicLong interceptionIds = new AtomicLong();

    /**
     * Starts the time of an asynchronous payload; ZendeNoThreadManager.calculateAsyncTime ends it.
     * The flags tell the native side how to show the payload in the call tree.
     */
    public void fillAsync(BasePayloadInfo payload, int flags) {
        payload.startTime();
    }

    /**
     * As fillAsync(payload, flags), for a payload that belongs to the place where the site was
     * created rather than to this thread's current call.
     */
    public void fillAsync(ProbeSite site, BasePayloadInfo payload, int flags) {
        payload.startTime();
    }

    /**
     * Marks the current call as the origin of asynchronous payloads that complete later.
     */
    public ProbeSite createAsyncSite(boolean inherited, boolean recorded, int flags) {
        return new ProbeSite();
    }

    /**
     * Whether the native side recorded the start of this thread, with the call that started it.
     * The stand-in records no thread starts, so the probes find out from the stack.
     */
    public boolean isRecordedStart() {
        return false;
    }

    /**
     * Enters an interception node named name in the thread's call tree and gives its id for
     * exitInterceptionMethod, or 0 while no call tree is recorded.
     */
    public long enterInterceptionMethod(String name, int kind, boolean async, boolean split) {
        if (!InstrumentationCallee.isCallTreeRecording()) {
            return 0;
        }
        InstrumentationCallee.__ejt_filter_enterMethod((short) 0, (short) 0, (short) kind);
        return interceptionIds.incrementAndGet();
    }

    public void exitInterceptionMethod(long interceptionId, Object result) {
        InstrumentationCallee.__ejt_filter_exitMethod((short) 0, (short) 0);
    }
}
