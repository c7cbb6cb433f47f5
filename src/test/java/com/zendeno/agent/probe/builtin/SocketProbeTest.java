package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeHandlerTest;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The socket probe as the config creates it, its methods called as the woven code calls them for
 * its handler names; and the socket program run under the agent stand-in, which weaves the probe
 * into the JDK's socket classes.
 */
class SocketProbeTest {
    private static final String NAME = "builtin.SocketProbe";
    private static ProbeContext context;
    private static SocketProbe probe;

    @BeforeAll
    static void configure() throws Exception {
        ProbeHandlerTest.loadAgentLibrary();
        ProbeHandler.updateProbeConfig(XMLElement.parse(
                ("<config><probe name=\"" + NAME + "\" recording=\"true\"/></config>").getBytes(UTF_8)));
        context = ProbeHandler.getJavaCollector().getProbeContext(NAME);
        probe = (SocketProbe) context.getProbe();
    }

    @Test
    void socketProgramUnderTheStandInPrintsEventsHotspotsAndTelemetry() throws Exception {
        String printout = ProbeHandlerTest.runUnderStandIn("stubs/agent/socket-config.xml", SocketProgram.class, 60);
        List<String> lines = printout.lines().map(line -> line.replaceFirst("^ZendeNo> +", "")).toList();
        int socket = SocketProgram.SOCKET_REQUEST + SocketProgram.SOCKET_RESPONSE;
        int channel = SocketProgram.CHANNEL_REQUEST + SocketProgram.CHANNEL_RESPONSE;
        // one hotspot per connection, named after the server's address, with the bytes both sides moved
        assertEquals(List.of("Write Throughput " + socket + ", Read Throughput " + socket,
                "Write Throughput " + channel + ", Read Throughput " + channel), lines.stream()
                .filter(line -> line.startsWith("Hotspot ")).map(line -> line.replaceAll(".*us, ", "")).toList());
        assertEquals(4, lines.stream().filter(line -> line.startsWith("Event Socket opened: ")).count());
        assertEquals(4, lines.stream().filter(line -> line.startsWith("Event Socket closed: ")).count());
        for (String type : List.of("Write", "Read")) {
            List<Integer> lengths = lines.stream().filter(line -> line.startsWith("Event " + type + ": "))
                    .map(line -> Integer.parseInt(line.replaceAll(".*, length ", ""))).toList();
            assertEquals(socket + channel, lengths.stream().mapToInt(Integer::intValue).sum(), printout);
            String operations = lines.stream().filter(line -> line.startsWith("Telemetry " + type + " Operations: "))
                    .findFirst().orElseThrow();
            assertEquals(lengths.size(), Stream.of(operations.replaceAll(".*: ", "").split(" "))
                    .mapToInt(Integer::parseInt).sum(), printout);
        }
        assertTrue(lines.stream().anyMatch(line -> line.matches("Telemetry Recorded Open Sockets:( \\d+)* 0")),
                printout);
    }

    @Test
    void recordingByNameRecordsOnlyWhileOnAndStartsAfresh() {
        Object stream = new Object();
        Agent.setProbeRecording(NAME, false, false, null, false);
        read(stream, 5);
        assertEquals(0, count(stream));
        Agent.setProbeRecording(NAME, true, false, null, true);
        read(stream, 5);
        read(stream, 5);
        assertEquals(2, count(stream));
        Agent.setProbeRecording(NAME, false, false, null, false);
        Agent.setProbeRecording(NAME, true, false, null, true);
        read(stream, 5);
        assertEquals(1, count(stream));
    }

    @Test
    void internalThreadsAreNotRecorded() throws Exception {
        Object stream = new Object();
        Thread internal = new Thread(() -> read(stream, 5), "_zendeno_test");
        internal.start();
        internal.join();
        read(stream, 5);
        assertEquals(1, count(stream));
    }

    private static void read(Object stream, int length) {
        probe.beginRead(stream);
        probe.finishRead(length, stream);
        probe.endRead();
    }

    private static long count(Object stream) {
        return context.getHotspots().stream().filter(h -> h.getDescription().equals(stream.toString()))
                .mapToLong(ProbeContext.Hotspot::getCount).sum();
    }
}
