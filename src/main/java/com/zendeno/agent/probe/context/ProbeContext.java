/*
 * One probe as the agent runs it: the probe, its id and name, its settings and what it recorded.
 */
package com.zendeno.agent.probe.context;

import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.settings.ProbeSettings;

import java.util.ArrayList;
import java.util.List;

public class ProbeContext {
    private final ProbeBase probe;
    private final int probeId;
    private final String name;
    private final ProbeSettings settings;
    private final boolean hidden;
    private final List<Object> payloads = new ArrayList<>();

    /**
     * hidden: a probe that is not listed to the user.
     */
    public ProbeContext(ProbeBase probe, int probeId, String name, ProbeSettings settings,
                        boolean hidden) {
        this.probe = probe;
        this.probeId = probeId;
        this.name = name;
        this.settings = settings;
        this.hidden = hidden;
    }

    public ProbeBase getProbe() {
        return probe;
    }

    public int getProbeId() {
        return probeId;
    }

    public String getName() {
        return name;
    }

    public ProbeSettings getSettings() {
        return settings;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isRecording() {
        return settings.isRecording();
    }

    public synchronized void clearPayloads() {
        payloads.clear();
    }
}
