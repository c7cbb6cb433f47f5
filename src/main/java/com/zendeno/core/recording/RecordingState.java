package com.zendeno.core.recording;

/**
 * The recording state of a connection.
 */
public class RecordingState {
}
