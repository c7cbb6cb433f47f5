/*
 * Recording switches read by instrumented code, and the entry and exit callbacks of methods
 * instrumented for call-tree recording.
 */
package com.zendeno.agent;

public class InstrumentationCallee {
    static volatile boolean allocRecording;
    static volatile boolean callTreeRecording;
    static volatile boolean localTrackableRecording;

    /**
     * Depth of instrumented calls on each thread.
     */
    private static final ThreadLocal<int[]> callDepth = ThreadLocal.withInitial(() -> new int[1]);

    private InstrumentationCallee() {
    }

    public static void setAllocRecording(boolean recording) {
        allocRecording = recording;
    }

    public static boolean isAllocRecording() {
        return allocRecording;
    }

    public static void setCallTreeRecording(boolean recording) {
        callTreeRecording = recording;
    }

    public static boolean isCallTreeRecording() {
        return callTreeRecording;
    }

    public static void setLocalTrackableRecording(boolean recording) {
        localTrackableRecording = recording;
    }

    /**
     * Entry of an instrumented method. While call-tree recording is on, the current thread's
     * call depth goes one level down; the ids name the method for the native side.
     */
    public static void __ejt_filter_enterMethod(short methodId, short classId, short flags) {
        if (callTreeRecording) {
            callDepth.get()[0]++;
        }
    }

    /**
     * Exit of an instrumented method: the call depth goes one level up again.
     */
    public static void __ejt_filter_exitMethod(short methodId, short flags) {
        if (callTreeRecording) {
            int[] depth = callDepth.get();
            if (depth[0] > 0) {
                depth[0]--;
            }
        }
    }
}
