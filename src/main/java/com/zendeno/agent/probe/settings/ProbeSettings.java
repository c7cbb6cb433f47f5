/*
 * The recording and tracking settings of one probe.
 */
package com.zendeno.agent.probe.settings;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.structures.TrackingInfo;

import java.util.LinkedHashSet;
import java.util.Set;

public class ProbeSettings {
    /**
     * Set once the agent's sampler thread runs, so the probes' telemetry gets sampled.
     */
    public static volatile boolean samplerRunning;

    private final boolean custom;
    private final boolean userDefined;
    private final Set<TrackingInfo> tracked = new LinkedHashSet<>();
    private volatile boolean recording;

    public ProbeSettings(boolean custom, boolean userDefined) {
        this.custom = custom;
        this.userDefined = userDefined;
    }

    public static void samplerStarted() {
        samplerRunning = true;
    }

    public boolean isCustom() {
        return custom;
    }

    public boolean isUserDefined() {
        return userDefined;
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Starts or stops tracking of info. With resetLastChoice, the earlier tracked infos are
     * dropped first.
     */
    public synchronized void setTracking(TrackingInfo info, boolean tracking,
                                         boolean resetLastChoice) {
        if (resetLastChoice) {
            tracked.clear();
        }
        if (tracking) {
            tracked.add(info);
        } else {
            tracked.remove(info);
        }
    }

    /**
     * Switches recording. The probe infrastructure applies the other settings to the probe's
     * instrumentation and to the given thread managers.
     */
    public void setRecording(boolean enabled, boolean stopTablesOnly, boolean updateDynamicOnly,
                             boolean enableInstrumentation, ZendeNoThreadManager.Platform[] jtms) {
        recording = enabled;
    }
}
