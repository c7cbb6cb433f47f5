package com.zendeno.agent;

import com.zendeno.agent.gc.GcRecorder;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.sampler.Sampler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Agent's jobs through the real classes as the agent stand-in joins them: in this JVM after the
 * stand-in's start-up, and in child JVMs started with -javaagent on the built stand-in jar.
 */
class AgentStartTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception {
        Path config = Files.writeString(dir.resolve("config.xml"), "<config/>");
        StandInAgent.start(config.toFile());
    }

    @Test
    void startPublishesPropertiesForJcmdAndRunsExitActions() throws Exception {
        Path dump = dir.resolve("exit.hprof");
        Path config = Files.writeString(dir.resolve("child.xml"),
                "<config cpuRecording=\"true\"><probe name=\"builtin.GCProbe\" recording=\"true\"/>"
                        + "<trigger event=\"shutdown\"><heapdump file=\"" + dump + "\"/></trigger></config>");
        Child child = new Child("loaded", config, "-Dzendeno.standin.port=4711");
        String[] output = child.firstLine().split(" ");
        assertNotEquals(0, Long.parseLong(output[0]));
        assertEquals("true", output[1]);
        String counters = child.jcmd();
        for (String counter : List.of("zendeno.loaded=\"true\"", "zendeno.protocol=\"71\"",
                "zendeno.offline=\"true\"", "zendeno.port=\"4711\"")) {
            assertTrue(counters.contains(counter), counter);
        }
        String log = child.exit();
        assertFalse(log.contains("Exception"), log);
        assertTrue(log.contains("ZendeNo> GC ") && log.contains("(System.gc())"), log);
        assertHprof(dump);
    }

    @Test
    void noloadInitializesNothing() throws Exception {
        Path config = Files.writeString(dir.resolve("noload.xml"), "<config/>");
        Child child = new Child("noload", config, "-Dzendeno.noload=true");
        assertEquals("0 false", child.firstLine());
        assertFalse(child.jcmd().contains("zendeno.loaded"));
        assertEquals("", child.exit());
    }

    @Test
    void cpuAndAllocationSwitchesKeepTheSharedRecordingWhileTheOtherIsOn() {
        Agent.setCpuRecording(true, true);
        Agent.finishCpuRecording(true, true);
        Agent.setAllocRecording(true, false);
        assertTrue(Agent.setAllocRecording(false, false));
        assertTrue(InstrumentationCallee.localTrackableRecording && RecordingState.recording);
        assertFalse(Agent.setCpuRecording(false, false));
        assertFalse(InstrumentationCallee.localTrackableRecording || RecordingState.recording);
    }

    @Test
    void cpuOffWhileAllocationIsOnLeavesCallTreeRecordingOn() {
        Agent.setAllocRecording(true, true);
        Agent.setCpuRecording(true, false);
        assertTrue(Agent.setCpuRecording(false, false));
        assertTrue(Agent.isCallTreeRecording() && InstrumentationCallee.localTrackableRecording);
        assertFalse(Agent.setAllocRecording(false, false));
    }

    @Test
    void repeatedCpuEnableDoesNotResetDescriptorTransfer() {
        Agent.setCpuRecording(false, false);
        int generation = ProbeHandler.descriptorTransferGeneration;
        for (int i = 0; i < 2; i++) {
            Agent.setCpuRecording(true, false);
            Agent.finishCpuRecording(true, true);
            assertEquals(generation + 1, ProbeHandler.descriptorTransferGeneration);
        }
        Agent.setCpuRecording(false, false);
    }

    @Test
    void heapDumpGoesToTheGivenPathOrToATempFile() throws IOException {
        Path file = dir.resolve("dump.bin");
        assertEquals(file.toAbsolutePath().toString(), Agent.triggerHprofDump(file.toString(), true, false, true));
        assertHprof(file);
        Files.delete(file);
        assertTempDump(Agent.triggerHprofDump(file.toString(), false, false, true));
    }

    @Test
    void undeletablePathFallsBackToATempFileAfterTheRetry() throws IOException {
        Path held = Files.writeString(dir.resolve("held"), "content").toRealPath();
        try (FileChannel ignored = FileChannel.open(held, StandardOpenOption.WRITE);
             Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            // A file descriptor link opens like the file but can't be deleted.
            Path link = fds.filter(fd -> held.equals(readLink(fd))).findFirst().orElseThrow();
            assertTempDump(Agent.triggerHprofDump(link.toString(), true, false, true));
            assertEquals(1, Files.size(held));
        }
    }

    @Test
    void updateConfigGoesToTheProbeHandlerAndTheSampler() throws Exception {
        int[] switches = new int[2];
        Object[] args = {"native"};
        Agent.updateConfig(1, ("<config allocRecording=\"true\" samplingInterval=\"250\">"
                        + "<probe name=\"builtin.GCProbe\" recording=\"true\"/></config>").getBytes(UTF_8),
                "ZendeNo> ", switches, new int[0], args);
        assertArrayEquals(new int[] {0, 1}, switches);
        assertNull(args[0]);
        assertEquals(true, field(GcRecorder.class, "recording"));
        assertEquals(250, field(Sampler.class, "interval"));
        Agent.setProbeRecording("builtin.GCProbe", false, false, null, false);
    }

    @Test
    void connectionPropertyIsRewrittenInPlace() {
        Agent.registerConnectionAgentProperty(true);
        ByteBuffer buffer = (ByteBuffer) Agent.getConnectedBuffer();
        assertEquals("true", text(buffer));
        Agent.registerConnectionAgentProperty(false);
        assertSame(buffer, Agent.getConnectedBuffer());
        assertEquals("false", text(buffer));
    }

    @Test
    void gcProbeRecordsEachCollectionWhileOn() throws InterruptedException {
        int before = GcRecorder.getRecords().size();
        Agent.setProbeRecording("builtin.GCProbe", true, false, null, true);
        System.gc();
        waitUntil(() -> GcRecorder.getRecords().size() > before);
        assertEquals("System.gc()", GcRecorder.getRecords().getLast().cause());
        Agent.setProbeRecording("builtin.GCProbe", false, false, null, false);
        Thread.sleep(200);
        int stopped = GcRecorder.getRecords().size();
        System.gc();
        Thread.sleep(500);
        assertEquals(stopped, GcRecorder.getRecords().size());
    }

    @Test
    void threadDumpUnderTheTag() {
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        PrintStream err = System.err;
        System.setErr(new PrintStream(captured, true, UTF_8));
        long count;
        try {
            count = Agent.dumpThreads("tag ü".getBytes(UTF_8), true);
        } finally {
            System.setErr(err);
        }
        String dump = captured.toString(UTF_8);
        assertTrue(dump.startsWith("ZendeNo> Thread dump tag ü\n"));
        assertTrue(dump.contains("\"" + Thread.currentThread().getName() + "\" RUNNABLE"));
        assertEquals(count, dump.lines().filter(line -> line.startsWith("\"")).count());
    }

    @Test
    void offlineListenerRunsTheNativeCommOnADaemonThread() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Agent.startOfflineListener(port);
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("_zendeno_comm_java") && t.isDaemon()));
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                socket.setSoTimeout(10000);
                assertEquals(-1, socket.getInputStream().read());
                return;
            } catch (IOException e) {
                if (System.nanoTime() > deadline) {
                    throw e;
                }
                Thread.sleep(50);
            }
        }
    }

    @Test
    void classAnnotationsFillTheArrayOrGiveZeroWhenItIsTooShort() {
        String[] names = new String[4];
        assertEquals(3, Agent.getClassAnnotations(Deprecated.class, names));
        assertTrue(Arrays.asList(names).containsAll(List.of("java.lang.annotation.Documented",
                "java.lang.annotation.Retention", "java.lang.annotation.Target")));
        assertEquals(0, Agent.getClassAnnotations(Deprecated.class, new String[1]));
    }

    /**
     * The program the child JVMs run: prints the VM id and whether the sampler runs, then waits
     * for its standard input to close.
     */
    public static class Program {
        public static void main(String[] args) throws IOException {
            System.gc();
            System.out.println(Agent.getInstanceId() + " " + Thread.getAllStackTraces().keySet()
                    .stream().anyMatch(t -> t.getName().equals("_zendeno_sampler")));
            System.in.read();
        }
    }

    private static class Child {
        private final Process process;
        private final Path out;
        private final Path err;

        Child(String name, Path config, String option) throws IOException {
            out = dir.resolve(name + ".out");
            err = dir.resolve(name + ".err");
            process = new ProcessBuilder(tool("java"), "--enable-native-access=ALL-UNNAMED", option,
                    "-javaagent:target/zendeno-agent-standin.jar=" + config,
                    "-cp", "target/test-classes", Program.class.getName())
                    .redirectOutput(out.toFile()).redirectError(err.toFile()).start();
        }

        String firstLine() throws Exception {
            try {
                waitUntil(() -> read(out).endsWith("\n"));
            } catch (Throwable e) {
                process.destroyForcibly();
                throw e;
            }
            return read(out).strip();
        }

        String jcmd() throws Exception {
            Path output = Files.createTempFile(dir, "jcmd", ".out");
            Process jcmd = new ProcessBuilder(tool("jcmd"), String.valueOf(process.pid()), "PerfCounter.print")
                    .redirectErrorStream(true).redirectOutput(output.toFile()).start();
            if (!jcmd.waitFor(60, TimeUnit.SECONDS)) {
                jcmd.destroyForcibly();
                process.destroyForcibly();
                fail("jcmd timed out");
            }
            return read(output);
        }

        String exit() throws Exception {
            process.getOutputStream().close();
            if (!process.waitFor(60, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                fail("child JVM timed out");
            }
            return read(err);
        }
    }

    private static String tool(String name) {
        return Path.of(System.getProperty("java.home"), "bin", name).toString();
    }

    private static String read(Path file) {
        try {
            return Files.readString(file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Path readLink(Path fd) {
        try {
            return Files.readSymbolicLink(fd);
        } catch (IOException e) {
            return null;
        }
    }

    private static void assertHprof(Path file) throws IOException {
        try (var in = Files.newInputStream(file)) {
            assertEquals("JAVA PROFILE", new String(in.readNBytes(12), UTF_8));
        }
    }

    private static void assertTempDump(String path) throws IOException {
        File file = new File(path);
        assertEquals(AgentEnvironment.getTempDir(), file.getParentFile());
        assertTrue(file.getName().startsWith("jdm") && file.getName().endsWith(".hprof"));
        assertHprof(file.toPath());
        Files.delete(file.toPath());
    }

    private static String text(ByteBuffer buffer) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; buffer.get(i) != 0; i++) {
            text.append((char) buffer.get(i));
        }
        return text.toString();
    }

    private static Object field(Class<?> clazz, String name) throws ReflectiveOperationException {
        var field = clazz.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(50);
        }
    }
}
