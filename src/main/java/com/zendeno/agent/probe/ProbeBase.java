/*
 * Base class of the probes. A probe declares what it records (getMetaData) and the methods it
 * intercepts (getInterceptionMethods); the woven code calls its methods by the definitions'
 * handler names, and it records into its context (contextImpl) while recording is on. Its
 * per-thread state extends ProbeStateBase.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.settings.ProbeSettings;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.util.InterceptionDefinition;

public abstract class ProbeBase {
    private final boolean payload;

    /**
     * Set by the probe handler when it adds the probe.
     */
    protected ProbeContext contextImpl;
    protected volatile boolean recording;
    protected volatile boolean eventRecording = true;
    private volatile boolean debugUserScripts;

    /**
     * A probe's state on one thread, made by the probe's thread local on each thread: the
     * thread's manager and the payload of the intercepted call that runs.
     */
    public static class ProbeStateBase<P extends BasePayloadInfo> {
        public ProbeThreadManager threadManager;
        public P activePayload;
        /**
         * Depth of the nested intercepted calls of this probe that may start a payload.
         */
        public int payloadDepth;

        protected ProbeStateBase(ProbeBase probe) {
            threadManager = ZendeNoThreadManager.getZendeNoThreadManager();
        }

        public void setPayload(P payload) {
            activePayload = payload;
        }

        public P getPayload() {
            return activePayload;
        }

        /**
         * Enters an intercepted call: true only for the outermost one, which may start a payload,
         * so nested calls of the same probe are recorded once.
         */
        public boolean canStartPayload() {
            return payloadDepth++ == 0;
        }

        public void startPayload(P payload) {
            activePayload = payload;
        }

        /**
         * Exits an intercepted call: gives and clears the active payload on the exit of the
         * outermost call, null on the others.
         */
        public P endPayload(ProbeBase probe) {
            if (payloadDepth > 0 && --payloadDepth > 0) {
                return null;
            }
            P payload = activePayload;
            activePayload = null;
            return payload;
        }
    }

    /**
     * payload: whether the probe records payloads (hotspots).
     */
    protected ProbeBase(boolean payload) {
        this.payload = payload;
    }

    public boolean isPayload() {
        return payload;
    }

    public ProbeMetaData getMetaData() {
        return ProbeMetaData.create(getClass().getSimpleName()).payload(payload);
    }

    public InterceptionDefinition[] getInterceptionMethods() {
        return new InterceptionDefinition[0];
    }

    /**
     * Applies the probe's config: its request data (null for a probe without), and its settings.
     * initial: the config that adds the probe.
     */
    public void setConfiguration(ProbeRequestData requestData, ProbeSettings settings, boolean initial) {
        eventRecording = settings.isEventRecording();
        debugUserScripts = settings.isDebugUserScripts();
    }

    /**
     * Switches recording; ProbeSettings.setRecording calls it with its own flags.
     */
    public void setRecording(boolean recording, boolean stopTablesOnly, boolean updateDynamicOnly) {
        this.recording = recording;
    }

    /**
     * Whether errors thrown by user scripts are printed.
     */
    public boolean isDebugUserScripts() {
        return debugUserScripts;
    }
}
