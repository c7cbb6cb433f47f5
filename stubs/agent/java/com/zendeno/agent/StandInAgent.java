/*
 * Stand-in for the start-up of the native JVMTI agent (the host program, which is not part of
 * this project and not rebuilt here). A -javaagent that does the native side's part on the
 * project's real classes:
 *   java -javaagent:target/zendeno-agent-standin.jar=config.xml -cp ... Main
 * It loads the stand-in's JNI library (stubs/agent/native, built to target/libzendenoagent.so)
 * from Agent's class loader, initializes Agent, calls vmInit, pushes the config file's bytes with
 * updateConfig, starts the probe recording profile, weaves the configured probes' interception
 * definitions into their classes (Weaver), switches the CPU and allocation recording the config
 * asks for and starts the sampler. At VM exit it runs the shutdown actions, prints the recorded
 * garbage collections and what each probe recorded (what the native side would send to the front
 * end) and shuts the agent down. It lives in Agent's package because the native side calls
 * Agent's package-private methods.
 */
package com.zendeno.agent;

import com.zendeno.agent.gc.GcRecorder;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.telemetry.TelemetryData;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StandInAgent {
    private static final String LIBRARY = "libzendenoagent.so";
    private static final String PREFIX = "ZendeNo> ";

    private static boolean started;
    private static Instrumentation instrumentation;
    private static File tempDir;
    private static long collectionsAtStart;

    /**
     * The agent argument is the config file. The JDK packages the agent reaches by reflection are
     * opened to it here, as the native side does through JVMTI (sun.nio.ch for core.util.FileMapper).
     */
    public static void premain(String configFile, Instrumentation inst) {
        try {
            Module agentModule = StandInAgent.class.getModule();
            inst.redefineModule(Object.class.getModule(), Set.of(),
                    Map.of("jdk.internal.perf", Set.of(agentModule),
                            "jdk.internal.module", Set.of(agentModule)),
                    Map.of("sun.nio.ch", Set.of(agentModule)), Set.of(), Map.of());
            instrumentation = inst;
            start(new File(configFile));
        } catch (Throwable e) {
            System.err.println(PREFIX + "Agent start failed");
            e.printStackTrace();
        }
    }

    /**
     * The native side's start-up sequence; runs once per VM.
     */
    static synchronized void start(File configFile) throws Exception {
        if (started) {
            return;
        }
        started = true;
        File location = new File(StandInAgent.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI());
        System.load(new File(location.getParentFile(), LIBRARY).getAbsolutePath());

        Agent.checkStaticInit();
        if (Boolean.getBoolean(Agent.PROPERTY_ZENDENO_NOLOAD)) {
            return;
        }
        tempDir = Files.createTempDirectory("zendeno").toFile();
        Agent.vmInit(false, tempDir.getPath());

        int[] recordingSwitches = new int[2];
        Agent.updateConfig(0, Files.readAllBytes(configFile.toPath()), PREFIX, recordingSwitches,
                new int[0], new Object[0]);
        Agent.startProbeRecordingProfile();
        // The probes exist once the config created them.
        if (instrumentation != null) {
            new Weaver(instrumentation, ProbeHandler.getJavaCollector().allContexts).start();
        }
        collectionsAtStart = countCollections();
        if (recordingSwitches[0] == 1) {
            Agent.setCpuRecording(true, true);
            Agent.finishCpuRecording(true, true);
        }
        if (recordingSwitches[1] == 1) {
            Agent.setAllocRecording(true, true);
        }
        Agent.startSampler();
        Runtime.getRuntime().addShutdownHook(new Thread(StandInAgent::exit, "_zendeno_exit"));
    }

    private static void exit() {
        Agent.handleShutdownActions();
        // A collection is reported a moment after it, on a JVM thread: give the reports of the
        // last collections up to a second to arrive.
        long deadline = System.nanoTime() + 1_000_000_000L;
        while (GcRecorder.isRecording() && System.nanoTime() < deadline
                && GcRecorder.getRecords().size() < countCollections() - collectionsAtStart) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        for (GcRecorder.Gc gc : GcRecorder.getRecords()) {
            System.err.println(PREFIX + "GC " + gc.collector() + ": " + gc.action()
                    + " (" + gc.cause() + "), start " + gc.startMicros() + " us, "
                    + gc.durationMillis() + " ms");
        }
        printProbes();
        Agent.shutdown();
        // Removed only when empty, e.g. no heap dump went to a temp file.
        tempDir.delete();
    }

    /**
     * Prints per probe its hotspots (with the probe's payload metrics), its events (with their
     * lengths and additional data) and its telemetry values per sample, the last one taken now.
     */
    private static void printProbes() {
        for (ProbeContext context : ProbeHandler.getJavaCollector().allContexts) {
            ProbeMetaData metaData = context.getMetaData();
            if (context.isRecording()) {
                context.sampleTelemetry();
            }
            System.err.println(PREFIX + "Probe " + context.getName() + " (" + metaData.getName() + ")");
            List<String> metrics = metaData.getPayloadMetricNames();
            for (ProbeContext.Hotspot hotspot : context.getHotspots()) {
                StringBuilder line = new StringBuilder(PREFIX + "  Hotspot " + hotspot.getDescription() + ": count "
                        + hotspot.getCount() + ", total time " + hotspot.getTotalTime() / 1000 + " us");
                for (int i = 0; i < metrics.size(); i++) {
                    line.append(", ").append(metrics.get(i)).append(' ')
                            .append(hotspot.getAdditionalValue(BasePayloadInfo.FIRST_METRIC + i));
                }
                System.err.println(line);
            }
            List<String> dataNames = metaData.getAdditionalDataNames();
            for (ProbeEvent event : context.getEvents()) {
                StringBuilder line = new StringBuilder(PREFIX + "  Event " + event.getTypeName() + ": "
                        + event.getDescription());
                if (event.isOperation()) {
                    line.append(", length ").append(event.getLength());
                }
                List<Object> data = event.getAdditionalData();
                for (int i = 0; i < data.size() && i < dataNames.size(); i++) {
                    line.append(", ").append(dataNames.get(i)).append(' ').append(data.get(i));
                }
                System.err.println(line);
            }
            TelemetryData telemetry = context.getTelemetryData();
            for (int i = 0; i < telemetry.getNames().size(); i++) {
                StringBuilder line = new StringBuilder(PREFIX + "  Telemetry " + telemetry.getNames().get(i) + ":");
                for (long[] sample : telemetry.getSamples()) {
                    line.append(' ').append(sample[i] == Long.MIN_VALUE ? "-" : String.valueOf(sample[i]));
                }
                System.err.println(line);
            }
        }
    }

    private static long countCollections() {
        long count = 0;
        for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans()) {
            count += collector.getCollectionCount();
        }
        return count;
    }
}
