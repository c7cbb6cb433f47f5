package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.Agent;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeHandlerTest;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.InterceptionDefinition;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.Type;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.List;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The socket probe as the config creates it, its methods called as the woven code calls them for
 * its handler names (the dispatch and the weaving are not part of these tests).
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
    void interceptionDefinitionsNameMethodsOfThisJdk() throws Exception {
        for (InterceptionDefinition definition : probe.getInterceptionMethods()) {
            String className = definition.getClassName().replace('/', '.');
            if (className.contains("Windows") || className.contains("WEPoll")) {
                continue;
            }
            assertTrue(Stream.of(Class.forName(className).getDeclaredMethods()).anyMatch(m -> m.getName()
                    .equals(definition.getMethodName()) && Type.getMethodDescriptor(m).equals(definition.getSignature())),
                    className + "." + definition.getMethodName() + definition.getSignature());
        }
    }

    @Test
    void socketOpenReadWriteAndCloseGiveEventsHotspotsAndTelemetry() throws Exception {
        context.sampleTelemetry();
        int samplesBefore = context.getTelemetryData().getSamples().size();
        int eventsBefore = context.getEvents().size();
        int port;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             SocketChannel channel = SocketChannel.open()) {
            InetSocketAddress address = (InetSocketAddress) server.getLocalSocketAddress();
            port = address.getPort();
            Socket client = new Socket();
            client.connect(address);
            probe.recordSocketConnect(0, client, address);
            Socket accepted = server.accept();
            probe.recordServerSocketOpen(accepted, server);
            OutputStream out = client.getOutputStream();
            probe.recordObjectEvent(client, out);
            InputStream in = accepted.getInputStream();
            probe.recordObjectEvent(accepted, in);

            probe.beginWriteOther(out);
            out.write(new byte[7], 0, 7);
            probe.finishWriteOther(out, 7);
            probe.endWriteOther();
            probe.beginChannelRead(in);
            probe.finishChannelRead(in.read(new byte[7], 0, 7), in);
            probe.endChannelRead();
            probe.recordChannelClose(client);
            client.close();
            probe.recordChannelClose(client);

            channel.connect(address);
            probe.recordSocketConnect(1, channel, address);
            probe.beginChannelWrite(channel);
            probe.finishChannelWrite(channel.write(ByteBuffer.wrap(new byte[3])), channel);
            probe.endChannelWrite();
            context.sampleTelemetry();
            accepted.close();
        }

        // The client, the accepted socket and the channel are all named after the server's address.
        String address = context.getEvents().get(eventsBefore).getDescription();
        assertTrue(address.endsWith("127.0.0.1:" + port), address);
        List<String> events = context.getEvents().subList(eventsBefore, context.getEvents().size()).stream()
                .map(e -> e.getTypeName() + " " + e.getDescription().equals(address) + " " + e.getLength())
                .toList();
        assertEquals(List.of("Socket opened true 0", "Socket opened true 0", "Write true 7", "Read true 7",
                "Socket closed true 0", "Socket opened true 0", "Write true 3"), events);
        ProbeContext.Hotspot hotspot = context.getHotspots().stream()
                .filter(h -> h.getDescription().equals(address)).findFirst().orElseThrow();
        assertEquals(3, hotspot.getCount());
        assertEquals(10, hotspot.getAdditionalValue(10));
        assertEquals(7, hotspot.getAdditionalValue(11));

        List<String> names = context.getTelemetryData().getNames();
        assertEquals(List.of("Write Operations", "Read Operations", "Write Throughput", "Read Throughput",
                "Recorded Open Sockets"), names);
        List<long[]> samples = context.getTelemetryData().getSamples();
        long[] sums = new long[names.size()];
        for (long[] sample : samples.subList(samplesBefore, samples.size())) {
            for (int i = 0; i < 2; i++) {
                sums[i] += sample[i];
            }
        }
        assertEquals(2, sums[0]);
        assertEquals(1, sums[1]);
        assertEquals(2, samples.getLast()[4]);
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
