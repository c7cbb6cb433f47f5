package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ScriptContextProvider;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.settings.ProbeSettings;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.TelemetryKind;
import com.zendeno.agent.probe.telemetry.TelemetryData;
import com.zendeno.agent.sampler.Sampler;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.api.agent.ScriptContext;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.nio.file.Path;
import java.nio.file.Files;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The probe infrastructure's jobs with probes written for the test: recording by name, settings
 * kept for probes added later, telemetry sampling, nested payloads and user scripts.
 */
public class ProbeHandlerTest {
    /**
     * Loads the agent stand-in's JNI library, which binds Agent's natives when Agent initializes.
     */
    @BeforeAll
    public static void loadAgentLibrary() throws Exception {
        File classes = new File(ProbeHandler.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        System.load(new File(classes.getParentFile(), "libzendenoagent.so").getAbsolutePath());
    }

    /**
     * Runs the main class in a child JVM under the agent stand-in with the config and the test class
     * path, and gives what it printed to stderr (the stand-in's printout) once it exited with 0.
     */
    public static String runUnderStandIn(String config, Class<?> mainClass, int timeoutSeconds) throws Exception {
        Path err = Files.createTempFile("standin", ".err");
        try {
            Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "--enable-native-access=ALL-UNNAMED", "-javaagent:target/zendeno-agent-standin.jar=" + config,
                    "-cp", System.getProperty("java.class.path"), mainClass.getName())
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(err.toFile()).start();
            if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                fail(mainClass.getSimpleName() + " timed out");
            }
            String printout = Files.readString(err);
            assertEquals(0, process.exitValue(), printout);
            return printout;
        } finally {
            Files.delete(err);
        }
    }

    static class CountingProbe extends ProbeBase implements TelemetryProvider {
        private long samples;

        CountingProbe() {
            super(true);
        }

        @Override
        public ProbeMetaData getMetaData() {
            ProbeMetaData metaData = ProbeMetaData.create("Counting").payload(true).telemetry(true);
            metaData.addCustomTelemetry("Samples", TelemetryKind.COUNT, 0, "s", true);
            return metaData;
        }

        @Override
        public void fillTelemetryData(TelemetryData data, long[] values) {
            values[0] = ++samples;
        }
    }

    static class Payload extends BasePayloadInfo {
        Payload(String name) {
            super(ProbeHandler.getZendeNoDescriptor(name));
        }

        @Override
        public int getType() {
            return -1;
        }
    }

    @Test
    void settingsForProbesNotYetAddedApplyWhenTheyAppear() {
        Agent.setProbeRecording("test.Later", true, false, null, true);
        Agent.setProbeRecording("builtin.AllCustom", true, false, null, true);
        ProbeRegistry.INSTANCE.startProfile();
        CountingProbe later = new CountingProbe();
        CountingProbe custom = new CountingProbe();
        ProbeContext laterContext = ProbeHandler.addProbe(later, "test.Later", new ProbeSettings(false, false));
        ProbeContext customContext = ProbeHandler.addProbe(custom, "test.Custom", new ProbeSettings(true, false));
        assertTrue(laterContext.isRecording() && later.recording);
        assertTrue(customContext.isRecording() && custom.recording);
        assertSame(laterContext, ProbeHandler.getJavaCollector().getProbeContext("test.Later"));

        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true, UTF_8));
        try {
            Agent.setProbeRecording("builtin.Missing", true, false, null, true);
        } finally {
            System.setErr(err);
        }
        String printed = captured.toString(UTF_8);
        assertTrue(printed.startsWith("ZendeNo> Probe builtin.Missing not found.\nZendeNo> Available probes are: \n")
                && printed.contains("\nZendeNo>   test.Later\n"), printed);
    }

    @Test
    void samplerFillsTheTelemetryOfRecordingProbesEachInterval() throws Exception {
        ProbeSettings recordingSettings = new ProbeSettings(false, false);
        ProbeContext recording = ProbeHandler.addProbe(new CountingProbe(), "test.Sampled", recordingSettings);
        ProbeContext idle = ProbeHandler.addProbe(new CountingProbe(), "test.Idle", new ProbeSettings(false, false));
        recordingSettings.setRecording(true, false, false, true, new ZendeNoThreadManager.Platform[0]);
        Sampler.updateConfig(XMLElement.parse("<config samplingInterval=\"50\"/>".getBytes(UTF_8)));
        if (Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("_zendeno_sampler"))) {
            Agent.startSampler();
        }
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (recording.getTelemetryData().getSamples().size() < 3) {
            assertTrue(System.nanoTime() < deadline, "not sampled");
            Thread.sleep(20);
        }
        assertEquals(List.of("Samples"), recording.getTelemetryData().getNames());
        List<long[]> samples = recording.getTelemetryData().getSamples();
        for (int i = 0; i < samples.size(); i++) {
            assertArrayEquals(new long[] {i + 1}, samples.get(i));
        }
        assertTrue(idle.getTelemetryData().getSamples().isEmpty());
        Sampler.updateConfig(XMLElement.parse("<config/>".getBytes(UTF_8)));
    }

    static class NamingConfig extends ProbeRequestData {
        @Override
        public String[] getScriptKeys() {
            return new String[] {"hotspotScript"};
        }

        @Override
        public String[] getScriptParameterTypes(String key) {
            return new String[] {ScriptContext.class.getName(), String.class.getName()};
        }

        @Override
        public String[] getScriptParameterNames(String key) {
            return new String[] {"scriptContext", "record"};
        }

        @Override
        public Class getScriptReturnType(String key) {
            return String.class;
        }

        @Override
        public Class getScriptClass(String key) {
            return RequestResolverScript.class;
        }
    }

    @Test
    void userScriptIsCompiledFromTheConfigAndCalledWithTheRecord() throws IOException {
        NamingConfig config = new NamingConfig();
        config.readXml(XMLElement.parse(("<probe hotspotScript=\"return record.isEmpty() ? null"
                + " : record.toUpperCase() + (scriptContext != null);\"/>").getBytes(UTF_8)));
        RequestResolverScript script = (RequestResolverScript) config.getScript("hotspotScript");
        assertEquals("ORDERStrue", script.getName(ScriptContextProvider.getScriptContext(), "orders"));
        assertNull(script.getName(ScriptContextProvider.getScriptContext(), ""));

        IOException error = assertThrows(IOException.class, () -> config.readXml(
                XMLElement.parse("<probe hotspotScript=\"return record.size();\"/>".getBytes(UTF_8))));
        assertTrue(error.getMessage().startsWith("Script hotspotScript does not compile:"), error.getMessage());
        config.readXml(XMLElement.parse("<probe/>".getBytes(UTF_8)));
        assertNull(config.getScript("hotspotScript"));
    }
}
