/*
 * Static facade over the profiling agent. It declares the native methods and sends configuration,
 * recording switches, heap dumps and property publishing on to the probe, sampler, trigger and
 * instrumentation code. Class initialization registers the natives, creates a random VM instance
 * id and publishes agent properties; any failure is kept so that checkStaticInit can rethrow it
 * later. CPU and allocation recording share the call-tree switch in InstrumentationCallee, so each
 * setter turns it off only when the other kind of recording is off too. Probe recording and
 * tracking calls turn a probe name into zero, one or all custom probe contexts. When no context
 * matches yet, they also store the setting in ProbeRegistry.
 */
package com.zendeno.agent;

import com.zendeno.agent.config.ArgumentCleaner;
import com.zendeno.agent.config.ConfigParser;
import com.zendeno.agent.gc.GcRecorder;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.settings.ProbeSettings;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.sampler.Sampler;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.triggers.actions.HprofHeapdumpAction;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.AgentVersion;
import com.zendeno.agent.util.MBeanRegistrar;
import com.zendeno.agent.util.PropertyPublisher;
import com.zendeno.agent.util.logging.DefaultLog;
import com.zendeno.agent.util.logging.Log;
import com.zendeno.agent.mbean.MBeanRegistry;
import com.zendeno.agent.probe.RetransformSupport;
import com.zendeno.agent.probe.builtin.ClassLoadTracker;
import com.zendeno.agent.probe.ProbeRegistry;
import org.objectweb.asm.Opcodes;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.annotation.Annotation;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class Agent {
    public static final int ASM_VERSION = Opcodes.ASM9;

    private static final String SAMPLER_THREAD_NAME = "_zendeno_sampler";
    private static final String COMM_THREAD_NAME = "_zendeno_comm_java";

    /**
     * Name of a system property. It names a class whose public static field connectedBuffer
     * supplies the connection buffer instead of one being published here.
     */
    public static final String ZENDENO_CONNECTED_BUFFER_CLASS = "zendeno.connectedBufferClass";

    /**
     * Stays 0 until initVmIdentifier runs, and 0 is the value that loop treats as unset.
     */
    public static long instanceId;
    /**
     * Read by setAllocRecording so that stopping allocation recording leaves call-tree recording
     * on while CPU recording is active.
     */
    private static boolean cpuRecording = false;
    /**
     * CPU state from before the latest setCpuRecording call; finishCpuRecording uses it to tell a
     * fresh start from a repeated one.
     */
    private static boolean previousCpuRecording = false;

    public static final String PROPERTY_ZENDENO_NOLOAD = "zendeno.noload";

    /**
     * Static initialization only runs if the class carries its original name and loading has not
     * been disabled with the zendeno.noload property.
     */
    static {
        if (Agent.class.getName().contains("zendeno")
                && !Boolean.getBoolean(PROPERTY_ZENDENO_NOLOAD)) {
            initStatic();
        }
    }

    /**
     * Set once by registerConnectionAgentProperty, either borrowed from another class or created
     * by PropertyPublisher.publishBuffer. After that, each call overwrites its contents in place.
     */
    private static Object connectedBuffer;

    private Agent() {
        // private constructor
    }

    /**
     * Dynamically register a component type
     */
    public static native void registerComponentType(Class clazz, String componentType, int parentId);

    /**
     * Dynamically register a display name
     */
    public static native void registerDisplayName(Class clazz, String displayName, String dimension,
                                                  int kind, boolean sizeInBytes);

    static native void addBookmark(String bookmark);

    /**
     * Dynamically register a thread name.
     */
    public static native void setThreadName(Thread thread, String threadName);

    public static native boolean hasStartupConfig();

    public static native void retransformClasses(String[] classNames);

    public static native void runnableSleep(int millis);

    public static native int getStoredDeadTreeCount();

    private static native void runOfflineComm0(Object collector, int port);

    public static native long getCounter();

    private static native void setOverrideThreadStatus0(long threadManagerPointer, int status);

    private static native void resetOverrideThreadStatus0(long threadManagerPointer);

    private static native boolean isOffline();

    public static native int getPortAndIpv6();

    private static native boolean isFullyRetransformable();

    public static native long getVmStartTime();

    /**
     * Register a regular thread start.
     */
    public static native void registerThreadStart(Thread thread, Object threadGroup, int daemon,
                                                  String name);

    public static native long getTag(Object obj, boolean forVirtualThreadTracking);

    private static native String getAgentPath0();

    public static native boolean hasHeapDump();

    /**
     * Enables or disables class probe recording.
     */
    public static native void setClassProbeRecording(boolean recording);

    /**
     * Returns the Java thread managers.
     */
    public static native ZendeNoThreadManager.Platform[] getJavaThreadManagers0();

    public static native void setConfigModification(String key, String value);

    /**
     * Enable or disable thread tracking events.
     */
    public static native void setThreadTracking(boolean enabled);

    public static native void setVirtualThreadTracking(boolean enabled);

    public static native void setIgnoredVThread(long javaThreadId);

    public static native boolean setHasShutdownActions(boolean hasShutdownActions);

    public static native void setExceptionRecording(boolean exceptionRecording);

    public static native void updateExceptionConfig(boolean isAdd);

    public static long getInstanceId() {
        return instanceId;
    }

    /**
     * Reads the manager's native pointer at call time, so the override goes to whichever manager
     * getZendeNoThreadManager returns right now; resetOverrideThreadStatus below works the same
     * way.
     */
    public static void setOverrideThreadStatus(int status) {
        setOverrideThreadStatus0(ZendeNoThreadManager.getZendeNoThreadManager().threadManagerPointer, status);
    }

    public static void resetOverrideThreadStatus() {
        resetOverrideThreadStatus0(ZendeNoThreadManager.getZendeNoThreadManager().threadManagerPointer);
    }

    static void handleShutdownActions() {
        // Trigger shutdown actions run before the controller's.
        TriggerManager.handleShutdownActions();
        ControllerImpl.handleShutdownActions();
    }

    static void updateConfig(int configId, byte[] data, String zendenoPrefix, int[] recordingSwitches,
                             int[] nativeOptions, Object[] arguments) {
        // arguments is cleaned before the config is parsed. The parsed config then goes to the probe
        // handler first and the sampler second.
        ArgumentCleaner.clean(arguments);
        XMLElement config = ConfigParser.parse(configId, data, zendenoPrefix, recordingSwitches, nativeOptions);
        ProbeHandler.updateProbeConfig(config);
        Sampler.updateConfig(config);
    }

    static void initMBean() {
        MBeanRegistrar.registerMBean();
    }

    static void resumeRecording() {
        ConfigParser.resumeRecording();
    }

    static long getAvailablePermGen() {
        return Sampler.getAvailablePermGen();
    }


    public static void startOfflineListener(final int port) {
        // The thread is a daemon, so it never keeps the VM alive by itself.
        new Thread(COMM_THREAD_NAME) {
            {
                setDaemon(true);
            }

            public void run() {
                runOfflineComm0(ProbeHandler.getJavaCollector(), port);
            }

        }.start();
    }



    /**
     * Turning allocation recording on sets global recording and local-trackable recording. It sets
     * call-tree recording only for a startup config. Turning it off clears all three, but only
     * while CPU recording is off. Example: with CPU recording on, switching allocation off changes
     * nothing else, and the method returns true if call-tree recording was already on.
     */
    static boolean setAllocRecording(boolean allocRecording, boolean isStartUpConfig) {
        InstrumentationCallee.setAllocRecording(allocRecording);
        if (allocRecording) {
            RecordingState.setRecording(true);
            if (isStartUpConfig) {
                InstrumentationCallee.setCallTreeRecording(true);
            }
            InstrumentationCallee.setLocalTrackableRecording(true);
        } else {
            if (!cpuRecording) {
                InstrumentationCallee.setCallTreeRecording(false);
                InstrumentationCallee.setLocalTrackableRecording(false);
                RecordingState.setRecording(false);
            }
        }
        return InstrumentationCallee.isCallTreeRecording();
    }

    /**
     * Must follow setCpuRecording, which sets previousCpuRecording. Descriptor transfer is reset
     * only on a restart where CPU recording was off before, so repeated enables don't resend
     * descriptors.
     */
    static void finishCpuRecording(boolean recording, boolean restartRecording) {
        if (recording) {
            RecordingState.setRecording(true);
            if (restartRecording && !previousCpuRecording) {
                ProbeHandler.resetDescriptorTransfer();
            }
        }
    }

    /**
     * Mirror of setAllocRecording. It saves the old CPU state before overwriting it, and turning
     * CPU recording off clears the shared switches only when allocation recording is off.
     */
    static boolean setCpuRecording(boolean recording, boolean isStartUpConfig) {
        previousCpuRecording = cpuRecording;
        cpuRecording = recording;
        if (recording) {
            if (isStartUpConfig) {
                InstrumentationCallee.setCallTreeRecording(true);
            }
            InstrumentationCallee.setLocalTrackableRecording(true);
        } else {
            if (!InstrumentationCallee.isAllocRecording()) {
                InstrumentationCallee.setCallTreeRecording(false);
                InstrumentationCallee.setLocalTrackableRecording(false);
                RecordingState.setRecording(false);
            }
        }
        return InstrumentationCallee.isCallTreeRecording();
    }

    public static boolean isCallTreeRecording() {
        return InstrumentationCallee.isCallTreeRecording();
    }

    public static boolean isCpuRecording() {
        return cpuRecording;
    }

    /**
     * When old is false, the given name is ignored and a temp file is used. When old is true, the
     * path is checked first: the file is created or truncated to one byte, closed and deleted.
     */
    public static String triggerHprofDump(String dumpFileName, boolean old,
                                          boolean includeAllocStackTraces, boolean binary) {
        if (!old) {
            dumpFileName = null;
        } else {
            try {
                try (RandomAccessFile raf = new RandomAccessFile(dumpFileName, "rw")) {
                    raf.setLength(1);
                }

                File file = new File(dumpFileName);
                // If the delete fails while the file still exists, it waits 500 ms and tries once
                // more. If it still can't delete, or any step throws, the dump falls back to a
                // temp file.
                if (!file.delete() && file.exists()) {
                    Thread.sleep(500);
                    if (!file.delete() && file.exists()) {
                        dumpFileName = null;
                    }
                }
            } catch (Throwable e) {
                dumpFileName = null;
            }
        }
        // The overload's binary and dump2 parameters receive includeAllocStackTraces and binary,
        // in that order.
        return triggerHprofDump(DefaultLog.INSTANCE, dumpFileName, includeAllocStackTraces, binary);
    }

    /**
     * A null outFile becomes a new temp file named with the prefix "jdm" in the agent temp
     * directory, with a suffix that depends on dump2. Otherwise the path is made absolute. If
     * creating the temp file throws IOException, the method returns null.
     */
    public static String triggerHprofDump(Log log, String outFile, boolean binary, boolean dump2) {
        try {
            if (outFile == null) {
                outFile =
                        File.createTempFile("jdm", HprofHeapdumpAction.getTempSuffix(dump2),
                                        AgentEnvironment.getTempDir())
                                .getAbsolutePath();
            } else {
                outFile = new File(outFile).getAbsolutePath();
            }
            return HprofHeapdumpAction.triggerHprofDump(log, outFile, binary, false, dump2);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void shutdown() {
        ProbeHandler.shutdown();
    }

    static ProbeContext getProbeContext(String probeName) {
        return ProbeHandler.getJavaCollector().getProbeContext(probeName);
    }


    private static String agentPath;

    /**
     * Asks the native side only while no path is cached. setAgentPath can replace the cached value
     * at any time, or clear it so the next call asks again.
     */
    public static String getAgentPath() {
        if (agentPath == null) {
            agentPath = getAgentPath0();
        }
        return agentPath;
    }

    public static void setAgentPath(String path) {
        agentPath = path;
    }

    /**
     * Holds the first Throwable from initStatic. It stays null when initialization succeeds or
     * never ran.
     */
    private static Throwable staticInitError;

    /**
     * Static initialization which is done if the agent is loaded during startup.
     */
    private static void initStatic() {
        try {
            // Natives must be registered first, because isFullyRetransformable further down is
            // itself a native call.
            NativeAgentMethods.register(Agent.class, 18);
            System.setProperty("jna.profiler.prefix", "__ejt_nmp_");
            AllocationCallee.init();
            addRmiExports();
            RetransformSupport.setFullyRetransformable(Agent.isFullyRetransformable());

            initVmIdentifier();
            LockManager.prepare();
            registerAgentProperty(false);
        } catch (Throwable e) {
            staticInitError = e;
            e.printStackTrace();
        }
    }

    public static void checkStaticInit() {
        // Only throws after a failed static init. Callers that skip this check see that failure
        // only in the printed stack trace.
        if (staticInitError != null) {
            throw new IllegalStateException(
                    "ZendeNo agent static initialization failed", staticInitError);
        }
    }

    /**
     * Generate a random identifier for this VM.
     */
    public static void initVmIdentifier() {
        SecureRandom secureRandom = new SecureRandom();
        // Loops until a nonzero value comes out, so 0 can keep meaning "unset". If an id is
        // already set, it is left unchanged.
        while (instanceId == 0) {
            instanceId = secureRandom.nextLong();
        }
    }

    public static void initFromController() {
    }

    /**
     * Synchronized, so concurrent calls run one after another.
     */
    public static synchronized void vmInit(boolean isAttached,
                                           String startUpConfigDir) {
        AgentEnvironment.setNativeTempDir(startUpConfigDir);
        ProbeCallee.setProbeRecording(true);

        // The virtual-thread manager is only prepared on Java 21 or later.
        if (AgentVersion.javaVersion >= 21) {
            ZendeNoThreadManager.prepareVirtualThreadManager();
        }

        try {
            // MBean setup failures are ignored so that they can't stop the rest of VM
            // initialization; MBeanRegistry is only registered in attach mode.
            MBeanRegistrar.init(isAttached);
        } catch (Throwable ignored) {
        }

        if (isAttached) {
            try {
                MBeanRegistry.register();
            } catch (Throwable ignored) {
            }
        }

        initTiming();

        if (isAttached) {
            System.err.println("ZendeNo> Attach mode initialized");
        }
    }


    public static void startSampler() {
        try {
            // The sampler thread is created and started inside ThreadLocalProvider.execute.
            // ProbeSettings.samplerStarted is reached only if that call didn't throw.
            ThreadLocalProvider.getInstance().execute(new Supplier<Object>() {
                @Override
                public Object get() {
                    new Sampler(SAMPLER_THREAD_NAME).start();
                    return null;
                }
            });
            ProbeSettings.samplerStarted();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void publishIpv6AgentProperty(boolean ip6Mode) {
        // Failures are reported only when the zendeno.debugAgentMonitor system property is true.
        boolean debugAgentMonitor = Boolean.getBoolean("zendeno.debugAgentMonitor");
        try {
            PropertyPublisher.publish(
                    "zendeno.ipv6", 1, 5, String.valueOf(ip6Mode));
        } catch (Throwable e) {
            if (debugAgentMonitor) {
                System.err.println("ipv6 property not published");
                e.printStackTrace();
            }
        }
    }

    public static void registerConnectionAgentProperty(boolean connected) {
        boolean debugAgentMonitor = Boolean.getBoolean("zendeno.debugAgentMonitor");
        // On a disconnect, the port property is published first, if it isn't already.
        if (!connected) {
            registerPortProperty();
        }
        try {
            boolean performed = false;
            // The buffer is found only once. It comes from the field of the class named by the
            // property or, without that property, from a newly published buffer that already holds
            // the value, so performed skips the overwrite.
            if (connectedBuffer == null) {
                String prop = System.getProperty(ZENDENO_CONNECTED_BUFFER_CLASS);
                if (prop != null) {
                    connectedBuffer = Class.forName(prop)
                            .getField("connectedBuffer")
                            .get(null);
                } else {
                    connectedBuffer = PropertyPublisher.publishBuffer(
                            "zendeno.guiConnected", 3, 5, String.valueOf(connected), 10);
                    performed = true;
                }
            }
            if (!performed) {
                // Rewrites from the start as ASCII text plus a zero terminator. For example,
                // "false" writes 6 bytes. A non-ByteBuffer object or a buffer that is too small
                // throws, and the catch below handles it.
                ByteBuffer bb = (ByteBuffer) connectedBuffer;
                bb.position(0);
                bb.put(String.valueOf(connected).getBytes());
                bb.put((byte) 0);
            }
            if (debugAgentMonitor) {
                System.err.println("Connection property published");
            }
        } catch (Throwable e) {
            if (debugAgentMonitor) {
                System.err.println("Connection property not published");
                e.printStackTrace();
            }
        }
    }

    public static Object getConnectedBuffer() {
        return connectedBuffer;
    }

    /**
     * Volatile so that the registered flag set on one thread is seen by others.
     */
    private static volatile boolean portPropertyRegistered;

    /**
     * Registers the zendeno.port agent property once. Returns false if the port is not known
     * yet.
     */
    private static boolean registerPortProperty() {
        try {
            if (portPropertyRegistered) {
                return true;
            }

            int portOrDriverId = Agent.getPortAndIpv6();
            // A negative result is used by its size. Only 0 means the port is not known yet.
            if (portOrDriverId < 0) {
                portOrDriverId = -portOrDriverId;
            }
            if (portOrDriverId == 0) {
                // The port is not known yet.
                return false;
            }
            PropertyPublisher.publish(
                    "zendeno.port", 1, 5, String.valueOf(portOrDriverId));
            portPropertyRegistered = true;
        } catch (Throwable ignored) {
        }
        // A failure while publishing is swallowed and still returns true, so callers only ever see
        // false for an unknown port.
        return true;
    }

    /**
     * Always tries to publish zendeno.loaded first, ignoring failures. In readable-only mode it
     * then only marks the connection as true. Otherwise it publishes protocol, offline state and
     * port.
     */
    public static void registerAgentProperty(boolean readableOnly) {
        boolean debugAgentMonitor = Boolean.getBoolean("zendeno.debugAgentMonitor");
        try {
            byte protocol = 0;
            try {
                PropertyPublisher.publish(
                        "zendeno.loaded", 1, 5, String.valueOf(true));
            } catch (Throwable ignored) {
            }

            if (readableOnly) {
                registerConnectionAgentProperty(true);
            } else {
                protocol = 71;
                PropertyPublisher.publish(
                        "zendeno.protocol", 1, 5, String.valueOf(protocol));

                boolean isOffline = isOffline();
                PropertyPublisher.publish(
                        "zendeno.offline", 1, 5, String.valueOf(isOffline));

                // When the port is still unknown and the agent is not offline, the connection
                // property is published as true.
                if (!registerPortProperty() && !isOffline) {
                    registerConnectionAgentProperty(true);
                }
            }

            if (debugAgentMonitor) {
                System.err.println("Agent properties published");
            }
        } catch (Throwable e) {
            if (debugAgentMonitor) {
                System.err.println("Agent properties not published");
                e.printStackTrace();
            }
        }

    }

    /**
     * Executes the method enter and exit callbacks 10 times.
     */
    private static void initTiming() {
        for (int i = 0; i < 10; i++) {
            InstrumentationCallee.__ejt_filter_enterMethod((short) 1, (short) 0, (short) 0);
            InstrumentationCallee.__ejt_filter_exitMethod((short) 0, (short) 0);
        }
    }

    /**
     * Get a list of annotation class names for a class.
     */
    public static int getClassAnnotations(Class clz, String[] outIds) {
        try {
            Annotation[] annotations = clz.getAnnotations();
            // If outIds is shorter than the annotation count, the index exception is caught and 0
            // is returned, even though some entries were already written.
            for (int i = 0; i < annotations.length; i++) {
                outIds[i] = annotations[i].annotationType().getName();
            }
            return annotations.length;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * Shared zero-length result; callers must not expect a new array on each call.
     */
    private static final ProbeContext[] EMPTY_ARRAY = new ProbeContext[0];

    /**
     * "builtin.AllCustom" expands to every custom or user-defined context. Any other name gives an
     * array with its one context, or an empty one. A missing builtin name always prints the list
     * of visible probes, while other missing names print it only for controller calls with
     * zendeno.showProbeNameMessage set.
     */
    private static ProbeContext[] getContext(String probeName, boolean fromController) {
        if ("builtin.AllCustom".equals(probeName)) {
            List<ProbeContext> customProbeContexts = null;
            for (ProbeContext collectorContext :
                    ProbeHandler.getJavaCollector().allContexts) {
                ProbeSettings settings = collectorContext.getSettings();
                if (settings.isCustom() || settings.isUserDefined()) {
                    if (customProbeContexts == null) {
                        customProbeContexts = new ArrayList<>();
                    }
                    customProbeContexts.add(collectorContext);
                }
            }
            // Because the shared empty array has length 0, toArray allocates a new array of the
            // right size.
            return customProbeContexts == null
                    ? EMPTY_ARRAY
                    : customProbeContexts.toArray(EMPTY_ARRAY);
        }

        ProbeContext ctx = getProbeContext(probeName);
        if (ctx == null) {
            if (probeName.startsWith("builtin.")) {
                System.err.println("ZendeNo> Probe " + probeName + " not found.");
                System.err.println("ZendeNo> Available probes are: ");
                for (ProbeContext collectorContext :
                        ProbeHandler.getJavaCollector().allContexts) {
                    if (!collectorContext.isHidden()) {
                        System.err.println("ZendeNo>   " + collectorContext.getName());
                    }
                }
            } else {
                if (fromController && Boolean.getBoolean("zendeno.showProbeNameMessage")) {
                    System.err.println(
                            "ZendeNo> Probe "
                                    + probeName
                                    + " not found. Setting stored for probes that are added in the"
                                    + " future.");
                    System.err.println("ZendeNo> Currently available probes are: ");
                    for (ProbeContext collectorContext :
                            ProbeHandler.getJavaCollector().allContexts) {
                        if (!collectorContext.isHidden()) {
                            System.err.println("ZendeNo>   " + collectorContext.getName());
                        }
                    }
                }
            }
            return EMPTY_ARRAY;
        }
        return new ProbeContext[] {ctx};
    }

    public static void setProbeTracking(
            String probeName, TrackingInfo trackingInfo, boolean tracking, boolean resetLastChoice) {
        ProbeContext[] ctx = getContext(probeName, true);
        // The setting is stored in ProbeRegistry when no context exists yet or custom contexts are
        // involved, and is then also applied to every context that was found.
        if (isUpdateDefault(ctx, probeName) || isCustomProbeContexts(ctx)) {
            ProbeRegistry.INSTANCE.storeTracking(
                    probeName, trackingInfo, tracking, resetLastChoice);
        }
        for (ProbeContext probeContext : ctx) {
            ProbeSettings settings = probeContext.getSettings();
            settings.setTracking(trackingInfo, tracking, resetLastChoice);
        }
    }

    public static void setProbeRecording(
            String probeName,
            boolean enabled,
            boolean stopTablesOnly,
            boolean[] args,
            boolean enableInstrumentation) {
        // The GC probe has no context. It goes straight to GcRecorder, and nothing is stored in
        // ProbeRegistry.
        if ("builtin.GCProbe".equals(probeName)) {
            setGCRecording(enabled, enableInstrumentation);
            return;
        }

        ProbeContext[] ctx = getContext(probeName, true);
        boolean updateDefault = isUpdateDefault(ctx, probeName);

        if (updateDefault || isCustomProbeContexts(ctx)) {
            ProbeRegistry.INSTANCE.storeRecording(
                    probeName, enabled, stopTablesOnly, updateDefault);
        }

        // Dynamic-only updates are taken from args[0]; a null or empty args means false.
        boolean dynamic = args != null && args.length > 0 && args[0];
        for (ProbeContext probeContext : ctx) {
            // The native thread managers are fetched again for every context.
            setProbeRecording(
                    enabled,
                    stopTablesOnly,
                    dynamic,
                    enableInstrumentation,
                    probeContext,
                    getJavaThreadManagers0());
        }
    }

    static void startProbeRecordingProfile() {
        ProbeRegistry.INSTANCE.startProfile();
    }

    /**
     * Used for non-controller calls: unknown non-builtin names print nothing, the registry default
     * flag is passed as false, and dynamic-only is false. The caller supplies the thread managers.
     */
    static void setProbeRecording(
            String probeName,
            boolean enabled,
            boolean stopTablesOnly,
            boolean enableInstrumentation,
            ZendeNoThreadManager.Platform[] jtms) {
        if ("builtin.GCProbe".equals(probeName)) {
            setGCRecording(enabled, false);
            return;
        }

        ProbeContext[] ctx = getContext(probeName, false);
        boolean updateDefault = isUpdateDefault(ctx, probeName);

        if (updateDefault || isCustomProbeContexts(ctx)) {
            ProbeRegistry.INSTANCE.storeRecording(
                    probeName, enabled, stopTablesOnly, false);
        }

        for (ProbeContext probeContext : ctx) {
            setProbeRecording(
                    enabled, stopTablesOnly, false, enableInstrumentation, probeContext, jtms);
        }
    }

    private static boolean isCustomProbeContexts(ProbeContext[] ctx) {
        for (ProbeContext probeContext : ctx) {
            ProbeSettings settings = probeContext.getSettings();
            if (settings.isCustom() || settings.isUserDefined()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when nothing matched or for the all-custom name. In those cases the setting is kept in
     * ProbeRegistry for probes added later.
     */
    private static boolean isUpdateDefault(ProbeContext[] ctx, String probeName) {
        return ctx.length == 0 || "builtin.AllCustom".equals(probeName);
    }


    /**
     * A null context is ignored.
     */
    private static void setProbeRecording(
            boolean enabled,
            boolean stopTablesOnly,
            boolean updateDynamicOnly,
            boolean enableInstrumentation,
            ProbeContext ctx,
            ZendeNoThreadManager.Platform[] jtms)
    {
        if (ctx != null) {
            // Only on a change from off to on: a payload probe's collected payloads are cleared
            // and descriptor transfer is reset before the settings change. Enabling an already
            // recording context skips both steps.
            if (!ctx.isRecording() && enabled) {
                // Recording starts: clear payloads and resend descriptors
                if (ctx.getProbe() != null && ctx.getProbe().isPayload()) {
                    ProbeHandler.clearPayload(ctx.getProbeId());
                }
                ProbeHandler.resetDescriptorTransfer();
            }
            ctx.getSettings().setRecording(enabled, stopTablesOnly, updateDynamicOnly, enableInstrumentation, jtms);
        }
    }

    static void registerClassLoad(Class clz, ClassLoader loader) {
        ClassLoadTracker.getInstance().registerClassLoad(clz, loader);
    }

    /**
     * Exports the RMI transport packages.
     */
    public static void addRmiExports() {
        // If the class can't be loaded or the exports fail, the error is printed only when
        // zendeno.debugModules is true.
        try {
            Class<?> clz = Class.forName("sun.rmi.transport.Connection");
            ThreadLocalProvider.getInstance().addExports(clz, "sun.rmi.transport");
            ThreadLocalProvider.getInstance().addExports(clz, "sun.rmi.transport.tcp");
        } catch (Throwable t) {
            if (Boolean.getBoolean("zendeno.debugModules")) {
                t.printStackTrace();
            }
        }
    }

    public static boolean isConfigUpdatable() {
        return !AgentVersion.isConfigFrozen();
    }

    private static void setGCRecording(boolean enabled, boolean enableInstrumentation) {
        if (enabled) {
            // The start value is minus the wall clock in microseconds, plus the native counter.
            // For example, at 1000 ms with counter 50 it is -1,000,000 + 50 = -999,950.
            GcRecorder.startRecording(-(System.currentTimeMillis() * 1000) + Agent.getCounter());
        } else {
            GcRecorder.stopRecording(enableInstrumentation);
        }
    }

    static long dumpThreads(byte[] input, boolean otherClassLoaders) {
        // The tag text comes from decoding the raw bytes with AgentVersion.decodeString before the
        // dump is requested.
        String tag = AgentVersion.decodeString(input);
        return ThreadLocalProvider.getInstance().dumpThreads(tag, otherClassLoaders);
    }
}
