/*
 * Probe settings stored by probe name, for probes that don't exist yet (or all custom probes),
 * so they apply when such a probe is added.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.structures.TrackingInfo;

import java.util.LinkedHashMap;
import java.util.Map;

public class ProbeRegistry {
    public static final ProbeRegistry INSTANCE = new ProbeRegistry();

    record StoredRecording(boolean enabled, boolean stopTablesOnly, boolean updateDefault) {
    }

    record StoredTracking(TrackingInfo info, boolean tracking, boolean resetLastChoice) {
    }

    private final Map<String, StoredRecording> recordings = new LinkedHashMap<>();
    private final Map<String, StoredTracking> trackings = new LinkedHashMap<>();
    /**
     * Set by startProfile: from then on, the stored settings are applied to probes as they are
     * added.
     */
    private boolean profileStarted;

    private ProbeRegistry() {
    }

    public synchronized void storeRecording(String probeName, boolean enabled,
                                            boolean stopTablesOnly, boolean updateDefault) {
        recordings.put(probeName, new StoredRecording(enabled, stopTablesOnly, updateDefault));
    }

    public synchronized void storeTracking(String probeName, TrackingInfo info, boolean tracking,
                                           boolean resetLastChoice) {
        trackings.put(probeName, new StoredTracking(info, tracking, resetLastChoice));
    }

    public synchronized void startProfile() {
        profileStarted = true;
    }
}
