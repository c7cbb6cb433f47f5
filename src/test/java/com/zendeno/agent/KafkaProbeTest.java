package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeHandlerTest;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.kafka.KafkaProbe;
import com.zendeno.agent.probe.kafka.KafkaProbe2;
import com.zendeno.agent.probe.kafka.KafkaExample;
import com.zendeno.agent.probe.kafka.KafkaSplitConfig;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.KafkaShareConsumer;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.KafkaMessageListenerContainer;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.support.TopicPartitionOffset;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Both halves of the Kafka probe as the config creates them, against an embedded KRaft broker,
 * driven through their registered handlers as the woven code calls them: around the real client
 * calls, or from the listeners the containers call. Then the example program in a child JVM under
 * the agent stand-in, which weaves them in.
 */
class KafkaProbeTest {
    private static EmbeddedKafkaKraftBroker broker;
    private static ProbeContext consumerContext;
    private static ProbeContext producerContext;

    @BeforeAll
    static void start() throws Exception {
        ProbeHandlerTest.loadAgentLibrary();
        broker = KafkaExample.startBroker(1, List.of("share-poll"), "polled", "other", "listened", "shared", "streams",
                "named");
        configure("");
        consumerContext = ProbeHandler.getJavaCollector().getProbeContext("kafka.KafkaProbe");
        producerContext = ProbeHandler.getJavaCollector().getProbeContext("kafka.KafkaProbe2");
    }

    @AfterAll
    static void stop() {
        broker.destroy();
    }

    private static void configure(String attributes) throws Exception {
        ProbeHandler.updateProbeConfig(XMLElement.parse(("<config><probe name=\"kafka.KafkaProbe\" recording=\"true\" "
                + attributes + "/><probe name=\"kafka.KafkaProbe2\" recording=\"true\" " + attributes
                + "/></config>").getBytes(UTF_8)));
    }

    @Test
    void pollsGiveOneEventPerRecordAlsoWhenDelegatedToTheAsyncConsumerAndEmptyPollsNone() throws Exception {
        produce("polled", "a", "1");
        produce("polled", "b", "22");
        produce("other", "c", "333");
        consumerContext.sampleTelemetry();
        try (KafkaConsumer<String, String> consumer = consumer("consumer", "polled", "other")) {
            int polled = 0;
            for (int i = 0; i < 50 && polled < 3; i++) {
                polled += poll(consumer).count();
            }
            assertEquals(3, polled);
            int events = consumerContext.getEvents().size();
            assertEquals(0, poll(consumer).count());
            assertEquals(events, consumerContext.getEvents().size());
        }
        assertEquals(List.of("Event other [0, 1, 3]", "Event polled [0, 1, 1]", "Event polled [0, 1, 2]"),
                events(consumerContext, "polled", "other").stream().sorted().toList());
        assertEquals(Map.of("polled", 2L, "other", 1L), hotspots(consumerContext, "polled", "other"));
        assertEquals(3, sample()[1]);
    }

    @Test
    void listenersGiveTimedSpringAndBatchedPayloadsAndSplitTheCallTree() throws Exception {
        produce("listened", "k", "v");
        consumerContext.sampleTelemetry();
        CallTree tree = new CallTree();
        CountDownLatch received = new CountDownLatch(1);
        ContainerProperties properties = new ContainerProperties(new TopicPartitionOffset("listened", 0, 0L));
        properties.setGroupId("listeners");
        properties.setMessageListener((MessageListener<String, String>) record -> {
            consumerProbe().getThreadState().threadManager = tree;
            enter(consumerProbe(), "springSingle", null, record);
            exit(consumerProbe(), "springSingle", null);
            received.countDown();
        });
        KafkaMessageListenerContainer<String, String> container = new KafkaMessageListenerContainer<>(
                new DefaultKafkaConsumerFactory<>(clientConfig(), new StringDeserializer(), new StringDeserializer()),
                properties);
        container.start();
        assertTrue(received.await(30, TimeUnit.SECONDS));
        container.stop();
        assertEquals(List.of("Spring listened [0, 1, 1]"), events(consumerContext, "listened"));
        assertEquals(List.of("KAFKA: listened", "exit"), tree.entered);
        assertTrue(consumerContext.getEvents().getLast().getDuration() > 0);

        // a batch of records of two topics gets one call tree entry for all, and one event per record
        consumerProbe().getThreadState().threadManager = tree;
        enter(consumerProbe(), "springBatch", null, new ConsumerRecords<>(Map.of(
                new TopicPartition("x", 0), List.of(new ConsumerRecord<>("x", 0, 0, "k", "v")),
                new TopicPartition("y", 0), List.of(new ConsumerRecord<>("y", 0, 0, "k", "v"))), Map.of()));
        exit(consumerProbe(), "springBatch", null);
        assertEquals(List.of("KAFKA: listened", "exit", "KAFKA: Batched records", "exit"), tree.entered);
        assertEquals(List.of("Batched x [0, 0, 0]", "Batched y [0, 0, 0]"),
                events(consumerContext, "x", "y").stream().sorted().toList());
        long[] telemetry = sample();
        assertEquals(3, telemetry[0]);
        assertTrue(telemetry[2] > 0);
    }

    @Test
    void shareConsumerPollsGiveOneEventPerRecord() throws Exception {
        produce("shared", "k", "v");
        int polled = 0;
        try (KafkaShareConsumer<String, String> consumer = new KafkaShareConsumer<>(clientConfig("group.id", "share-poll"),
                new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of("shared"));
            for (int i = 0; i < 60 && polled == 0; i++) {
                ConsumerRecords<String, String> records = consumer.poll(Duration.ofMillis(250));
                exit(consumerProbe(), "poll", records);
                polled += records.count();
            }
        }
        assertEquals(1, polled);
        assertEquals(List.of("Event shared [0, 1, 1]"), events(consumerContext, "shared"));
    }

    @Test
    void recordsOfStreamsThreadsAreSuppressedUnlessRecordStreamsIsSet() throws Exception {
        produce("streams", "k", "v");
        try (KafkaConsumer<String, String> consumer = consumer("classic", "streams");
             KafkaProducer<String, String> producer = producer()) {
            enter(consumerProbe(), "streamThread", null);
            enter(producerProbe(), "streamThread", null);
            ConsumerRecords<String, String> records = ConsumerRecords.empty();
            for (int i = 0; i < 50 && records.isEmpty(); i++) {
                records = poll(consumer);
            }
            Callback callback = (metadata, exception) -> { };
            assertSame(callback, enter(producerProbe(), "doSend", null, new ProducerRecord<>("streams", "v"), callback));
            assertEquals(List.of(), events(consumerContext, "streams"));

            configure("recordStreams=\"true\"");
            exit(consumerProbe(), "consumerPoll", records);
            assertNotSame(callback, enter(producerProbe(), "doSend", null, new ProducerRecord<>("streams", "v"), callback));
        } finally {
            exit(consumerProbe(), "streamThread", null);
            exit(producerProbe(), "streamThread", null);
            configure("");
        }
        assertEquals(List.of("Event streams [0, 1, 1]"), events(consumerContext, "streams"));
    }

    @Test
    void namingScriptsRenameRecordsAndNullDropsThem() throws Exception {
        produce("named", "a", "v");
        produce("named", null, "v");
        try {
            configure("hotspotNameType=\"script\" hotspotScript=\"return record.key() == null ? null : record.topic() + '/' + record.key();\""
                    + " eventNameType=\"script\" eventScript=\"return hotspotName + '#' + record.serializedValueSize();\"");
            try (KafkaConsumer<String, String> consumer = consumer("classic", "named");
                 KafkaProducer<String, String> producer = producer()) {
                for (int i = 0; i < 50 && poll(consumer).isEmpty(); i++) {
                }
                send(producer, new ProducerRecord<>("named", 0, "b", "vv"));
                send(producer, new ProducerRecord<>("named", 0, null, "vv"));
            }
        } finally {
            configure("");
        }
        assertEquals(Map.of("named/a", 1L), hotspots(consumerContext, "named/a", "named"));
        assertEquals(List.of("Event named/a#1 [0, 1, 1]"), events(consumerContext, "named/a#1"));
        assertEquals(Map.of("named/b", 1L), hotspots(producerContext, "named/b", "named"));
        assertEquals(List.of("Event named/b#2 [0, 1, 2]"), events(producerContext, "named/b#2"));

        // every setting of the consumer config goes through the settings map and back
        KafkaSplitConfig config = new KafkaSplitConfig();
        config.setRecordStreams(true);
        config.setSplit(false);
        Map<String, String> settings = new HashMap<>();
        config.writeTo(settings);
        assertEquals(Map.of("recordStreams", "true", "split", "false"), settings);
        KafkaSplitConfig read = new KafkaSplitConfig();
        read.readFrom(settings);
        assertEquals(config, read);
        KafkaSplitConfig splitOnly = new KafkaSplitConfig();
        splitOnly.setSplit(false);
        assertNotEquals(splitOnly, read);
    }

    @Test
    void exampleUnderTheStandInPrintsWhatItSentAndConsumed() throws Exception {
        String printout = ProbeHandlerTest.runUnderStandIn("stubs/agent/kafka-config.xml", KafkaExample.class, 120);
        String[] halves = printout.split("ZendeNo> Probe kafka.KafkaProbe2 \\(Kafka\\)");
        List<String> consumed = halves[0].lines().map(line -> line.replaceFirst("^ZendeNo> +", "")).toList();
        List<String> sent = halves[1].lines().map(line -> line.replaceFirst("^ZendeNo> +", "")).toList();

        assertEquals(List.of("Hotspot orders: count 2", "Hotspot payments: count 1"), sent.stream()
                .filter(line -> line.startsWith("Hotspot ")).map(line -> line.replaceAll(", total.*", "")).toList());
        assertEquals(List.of("Event Event: orders, length 0, Partition 0, Key Size 3, Value Size 1",
                "Event Event: orders, length 0, Partition 0, Key Size 3, Value Size 2",
                "Event Event: payments, length 0, Partition 0, Key Size 3, Value Size 3"),
                sent.stream().filter(line -> line.startsWith("Event Event: ")).toList());
        assertTrue(sent.stream().anyMatch(line -> line.startsWith(
                "Event Error: small (org.apache.kafka.common.errors.RecordTooLargeException")), printout);
        assertEquals(3, sum(sent, "Telemetry Events:"));
        // each record once per poll and per listener (record, batch and share listeners); none of the
        // Kafka Streams thread's polls
        assertEquals(Map.of("Event: orders", 2L, "Event: payments", 1L, "Spring: orders", 4L, "Batched: payments", 1L),
                consumed.stream().filter(line -> line.startsWith("Event ")).collect(Collectors.groupingBy(
                        line -> line.replaceAll("^Event |, length.*", ""), Collectors.counting())), printout);
        assertTrue(consumed.contains("Event Spring: orders, length 0, Partition 0, Key Size 3, Value Size 2"), printout);
        assertEquals(5, sum(consumed, "Telemetry Spring events:"));
        assertEquals(3, sum(consumed, "Telemetry Other events:"));
    }

    private static long sum(List<String> lines, String telemetry) {
        return Stream.of(lines.stream().filter(line -> line.startsWith(telemetry)).findFirst().orElseThrow()
                .substring(telemetry.length()).trim().split(" ")).mapToLong(Long::parseLong).sum();
    }

    /**
     * Records the interception nodes the probe enters, as the host's call tree would.
     */
    static class CallTree extends ProbeThreadManager {
        final List<String> entered = new CopyOnWriteArrayList<>();

        @Override
        public long enterInterceptionMethod(String name, int kind, boolean async, boolean split) {
            entered.add(name);
            return entered.size();
        }

        @Override
        public void exitInterceptionMethod(long interceptionId, Object result) {
            entered.add("exit");
        }
    }

    private static KafkaProbe consumerProbe() {
        return (KafkaProbe) consumerContext.getProbe();
    }

    private static KafkaProbe2 producerProbe() {
        return (KafkaProbe2) producerContext.getProbe();
    }

    @SuppressWarnings("unchecked")
    private static Object enter(ProbeBase probe, String handler, Object target, Object... arguments) {
        return ((ProbeCallee.Handler<ProbeBase>) ProbeCallee.getHandler(probe.getClass(), handler))
                .enter(probe, new ProbeCallee.Call(target, arguments, null, null, -1));
    }

    @SuppressWarnings("unchecked")
    private static void exit(ProbeBase probe, String handler, Object result) {
        ((ProbeCallee.Handler<ProbeBase>) ProbeCallee.getHandler(probe.getClass(), handler))
                .exit(probe, new ProbeCallee.Call(null, new Object[0], result, null, -1));
    }

    /**
     * Sends as the woven KafkaProducer.doSend does (the callback replaced by the handler's result),
     * and completes as the woven onCompletion of the wrapper does, then waits for the completion.
     */
    private static void send(KafkaProducer<String, String> producer, ProducerRecord<String, String> record)
            throws InterruptedException {
        AtomicReference<Object> wrapper = new AtomicReference<>();
        CountDownLatch completed = new CountDownLatch(1);
        Callback callback = (metadata, exception) -> {
            enter(producerProbe(), "onCompletion", wrapper.get(), metadata, exception);
            completed.countDown();
        };
        wrapper.set(enter(producerProbe(), "doSend", producer, record, callback));
        producer.send(record, (Callback) wrapper.get());
        assertTrue(completed.await(30, TimeUnit.SECONDS));
    }

    /**
     * A KafkaConsumer.poll as woven: with the consumer group protocol it delegates to
     * AsyncKafkaConsumer.poll, whose woven exit comes first.
     */
    private static ConsumerRecords<String, String> poll(KafkaConsumer<String, String> consumer) {
        enter(consumerProbe(), "consumerPoll", consumer);
        ConsumerRecords<String, String> records = consumer.poll(Duration.ofMillis(200));
        exit(consumerProbe(), "asyncPoll", records);
        exit(consumerProbe(), "consumerPoll", records);
        return records;
    }

    private static void produce(String topic, String key, String value) throws Exception {
        try (KafkaProducer<String, String> producer = producer()) {
            producer.send(new ProducerRecord<>(topic, 0, key, value)).get();
        }
    }

    private static Map<String, Object> clientConfig(String... settings) {
        Map<String, Object> config = new HashMap<>(Map.of("bootstrap.servers", broker.getBrokersAsString()));
        for (int i = 0; i < settings.length; i += 2) {
            config.put(settings[i], settings[i + 1]);
        }
        return config;
    }

    private static KafkaProducer<String, String> producer() {
        return new KafkaProducer<>(clientConfig(), new StringSerializer(), new StringSerializer());
    }

    private static KafkaConsumer<String, String> consumer(String protocol, String... topics) {
        KafkaConsumer<String, String> consumer = new KafkaConsumer<>(clientConfig("group.protocol", protocol),
                new StringDeserializer(), new StringDeserializer());
        List<TopicPartition> partitions = Stream.of(topics).map(topic -> new TopicPartition(topic, 0)).toList();
        consumer.assign(partitions);
        consumer.seekToBeginning(partitions);
        return consumer;
    }

    /**
     * The events of the topics (or other names) as "type name [partition, key size, value size]".
     */
    private static List<String> events(ProbeContext context, String... names) {
        List<String> wanted = List.of(names);
        return context.getEvents().stream().filter(e -> wanted.contains(e.getDescription()))
                .map(e -> e.getTypeName() + " " + e.getDescription() + " " + e.getAdditionalData()).toList();
    }

    private static Map<String, Long> hotspots(ProbeContext context, String... names) {
        List<String> wanted = List.of(names);
        return context.getHotspots().stream().filter(h -> wanted.contains(h.getDescription()))
                .collect(Collectors.toMap(ProbeContext.Hotspot::getDescription, ProbeContext.Hotspot::getCount));
    }

    /**
     * The consumer side's telemetry, sampled now.
     */
    private static long[] sample() {
        consumerContext.sampleTelemetry();
        assertEquals(List.of("Spring events", "Other events", "Execution time"),
                consumerContext.getTelemetryData().getNames());
        return consumerContext.getTelemetryData().getSamples().getLast();
    }
}
