/*
 * The agent side of the controller API, through which the profiled application steers recording.
 */
package com.zendeno.agent;

public class ControllerImpl {
    private ControllerImpl() {
    }

    /**
     * At VM exit, ends the CPU and allocation recording that is still on, so the recorded data is
     * complete when the native side writes it out.
     */
    static void handleShutdownActions() {
        if (Agent.isCpuRecording()) {
            Agent.setCpuRecording(false, false);
        }
        if (InstrumentationCallee.isAllocRecording()) {
            Agent.setAllocRecording(false, false);
        }
    }
}
