/*
 * Entry of the code woven into intercepted methods. Its switch turns probe recording on and off
 * for all probes at once.
 */
package com.zendeno.agent;

public class ProbeCallee {
    static volatile boolean probeRecording;

    private ProbeCallee() {
    }

    public static void setProbeRecording(boolean recording) {
        probeRecording = recording;
    }
}
