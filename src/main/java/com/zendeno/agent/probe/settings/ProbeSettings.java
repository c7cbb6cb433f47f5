/*
 * The recording and tracking settings of one probe, and the ones its config element gives, e.g.
 *   <probe name="builtin.SocketProbe" recording="true" events="true" debugUserScripts="false"/>
 * Switching recording switches the probe's.
 */
package com.zendeno.agent.probe.settings;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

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
    private volatile boolean eventRecording = true;
    private volatile boolean debugUserScripts;
    private volatile ProbeBase probe;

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
     * The probe whose recording these settings switch.
     */
    public void setProbe(ProbeBase probe) {
        this.probe = probe;
    }

    /**
     * Reads the settings of the probe's config element: events (whether the probe records events
     * besides payloads, default true) and debugUserScripts (whether errors of user scripts are
     * printed, default false).
     */
    public void readXml(XMLElement element) {
        eventRecording = element.getBooleanAttribute("events", eventRecording);
        debugUserScripts = element.getBooleanAttribute("debugUserScripts", debugUserScripts);
    }

    public boolean isEventRecording() {
        return eventRecording;
    }

    public boolean isDebugUserScripts() {
        return debugUserScripts;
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
     * Switches recording, the probe's too. The native side applies enableInstrumentation to the
     * probe's instrumentation and the switch to the given thread managers.
     */
    public void setRecording(boolean enabled, boolean stopTablesOnly, boolean updateDynamicOnly,
                             boolean enableInstrumentation, ZendeNoThreadManager.Platform[] jtms) {
        recording = enabled;
        ProbeBase probe = this.probe;
        if (probe != null) {
            probe.setRecording(enabled, stopTablesOnly, updateDynamicOnly);
        }
    }
}
