/*
 * Whether the agent records at all: on while CPU or allocation recording is on.
 */
package com.zendeno.agent;

public class RecordingState {
    static volatile boolean recording;

    private RecordingState() {
    }

    public static void setRecording(boolean recording) {
        RecordingState.recording = recording;
    }
}
