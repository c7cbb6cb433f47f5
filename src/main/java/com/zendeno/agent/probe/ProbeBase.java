/*
 * Base class of the probes.
 */
package com.zendeno.agent.probe;

public abstract class ProbeBase {
    private final boolean payload;

    /**
     * payload: whether the probe records payloads (hotspots).
     */
    protected ProbeBase(boolean payload) {
        this.payload = payload;
    }

    public boolean isPayload() {
        return payload;
    }
}
