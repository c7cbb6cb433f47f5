/*
 * The agent's sampling thread. Each sampling interval (the config's samplingInterval, in ms) it
 * takes the Java side's telemetry values, which the native side then reads without measuring,
 * and samples the telemetry of each recording probe.
 */
package com.zendeno.agent.sampler;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;

public class Sampler extends Thread {
    private static final int DEFAULT_INTERVAL = 1000;
    private static final long NOT_SAMPLED = Long.MIN_VALUE;

    private static volatile int interval = DEFAULT_INTERVAL;
    private static volatile long availablePermGen = NOT_SAMPLED;

    public Sampler(String name) {
        super(name);
        setDaemon(true);
    }

    public static void updateConfig(XMLElement config) {
        interval = config.getIntAttribute("samplingInterval", DEFAULT_INTERVAL);
    }

    /**
     * Bytes the metaspace (the former permanent generation) can still grow by, or -1 when it has
     * no maximum. Gives the last sample, or measures now before the first one.
     */
    public static long getAvailablePermGen() {
        long sampled = availablePermGen;
        return sampled != NOT_SAMPLED ? sampled : measureAvailablePermGen();
    }

    private static long measureAvailablePermGen() {
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            if (pool.getName().equals("Metaspace")) {
                long max = pool.getUsage().getMax();
                return max < 0 ? -1 : max - pool.getUsage().getUsed();
            }
        }
        return -1;
    }

    @Override
    public void run() {
        while (true) {
            availablePermGen = measureAvailablePermGen();
            for (ProbeContext context : ProbeHandler.getJavaCollector().allContexts) {
                if (context.isRecording()) {
                    context.sampleTelemetry();
                }
            }
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
