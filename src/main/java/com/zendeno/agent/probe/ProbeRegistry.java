/*
 * Probe settings stored by probe name, for probes that don't exist yet (or all custom probes),
 * so they apply when such a probe is added.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.settings.ProbeSettings;
import com.zendeno.agent.probe.structures.TrackingInfo;

import java.util.LinkedHashMap;
import java.util.List;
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

    /**
     * Applies to an added probe the settings stored under its name, and to a custom or
     * user-defined probe those stored for "builtin.AllCustom", once the profile has started. A
     * recording setting applies when it was stored as the default for probes added later.
     */
    public synchronized void applyStored(ProbeContext context) {
        if (!profileStarted) {
            return;
        }
        ProbeSettings settings = context.getSettings();
        List<String> names = settings.isCustom() || settings.isUserDefined()
                ? List.of("builtin.AllCustom", context.getName())
                : List.of(context.getName());
        for (String name : names) {
            StoredTracking tracking = trackings.get(name);
            if (tracking != null) {
                settings.setTracking(tracking.info(), tracking.tracking(), tracking.resetLastChoice());
            }
            StoredRecording recording = recordings.get(name);
            if (recording != null && recording.updateDefault()) {
                settings.setRecording(recording.enabled(), recording.stopTablesOnly(), false, true,
                        new ZendeNoThreadManager.Platform[0]);
            }
        }
    }
}
