package com.zendeno.agent.probe.kafka;

import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.ConfigEntry;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.kstream.Consumed;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.core.DefaultShareConsumerFactory;
import org.springframework.kafka.listener.BatchMessageListener;
import org.springframework.kafka.listener.ContainerProperties;
import org.springframework.kafka.listener.KafkaMessageListenerContainer;
import org.springframework.kafka.listener.MessageListener;
import org.springframework.kafka.listener.ShareKafkaMessageListenerContainer;
import org.springframework.kafka.support.TopicPartitionOffset;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A program for the Kafka probe under the agent stand-in (README, "Kafka probe"): on an embedded
 * KRaft broker it sends records to two topics (key "key", values of 1, 2 and 3 characters) and one
 * record too large for its topic, polls them back with a KafkaConsumer, and receives them with a
 * Spring Kafka record listener ("orders"), a batch listener ("payments"), a share listener
 * container ("orders") and a Kafka Streams topology ("orders").
 */
public class KafkaExample {
    /**
     * An embedded KRaft broker on a loopback port with the topics, and the topic "small" that takes
     * records of up to 1000 bytes. The share groups start at the earliest record.
     */
    public static EmbeddedKafkaKraftBroker startBroker(int partitions, List<String> shareGroups, String... topics) {
        EmbeddedKafkaKraftBroker broker = new EmbeddedKafkaKraftBroker(1, partitions, topics);
        broker.brokerProperty("share.coordinator.state.topic.replication.factor", "1");
        broker.brokerProperty("share.coordinator.state.topic.min.isr", "1");
        // internal topics of one partition, and share consumers that heartbeat often, start faster
        broker.brokerProperty("share.coordinator.state.topic.num.partitions", "1");
        broker.brokerProperty("offsets.topic.num.partitions", "1");
        broker.brokerProperty("group.share.min.heartbeat.interval.ms", "500");
        broker.brokerProperty("group.share.heartbeat.interval.ms", "500");
        broker.afterPropertiesSet();
        broker.addTopics(new NewTopic("small", 1, (short) 1).configs(Map.of("max.message.bytes", "1000")));
        broker.doWithAdmin(admin -> {
            try {
                for (String group : shareGroups) {
                    admin.incrementalAlterConfigs(Map.of(new ConfigResource(ConfigResource.Type.GROUP, group),
                            List.of(new AlterConfigOp(new ConfigEntry("share.auto.offset.reset", "earliest"),
                                    AlterConfigOp.OpType.SET)))).all().get();
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        return broker;
    }

    public static void main(String[] args) throws Exception {
        EmbeddedKafkaKraftBroker broker = startBroker(1, List.of("shared"), "orders", "payments");
        Map<String, Object> config = new HashMap<>(Map.of("bootstrap.servers", broker.getBrokersAsString()));
        try {
            try (KafkaProducer<String, String> producer = new KafkaProducer<>(config, new StringSerializer(),
                    new StringSerializer())) {
                producer.send(new ProducerRecord<>("orders", "key", "a")).get();
                producer.send(new ProducerRecord<>("orders", "key", "bb")).get();
                producer.send(new ProducerRecord<>("payments", "key", "ccc")).get();
                CountDownLatch failed = new CountDownLatch(1);
                producer.send(new ProducerRecord<>("small", "key", "x".repeat(2000)), (metadata, e) -> failed.countDown());
                failed.await(30, TimeUnit.SECONDS);
            }

            config.put("group.protocol", "consumer");
            try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(config, new StringDeserializer(),
                    new StringDeserializer())) {
                List<TopicPartition> partitions = List.of(new TopicPartition("orders", 0), new TopicPartition("payments", 0));
                consumer.assign(partitions);
                consumer.seekToBeginning(partitions);
                int polled = 0;
                for (int i = 0; i < 50 && polled < 3; i++) {
                    polled += consumer.poll(Duration.ofMillis(200)).count();
                }
                consumer.poll(Duration.ofMillis(200));
                System.out.println("polled " + polled);
            }
            config.remove("group.protocol");

            CountDownLatch received = new CountDownLatch(7);
            ContainerProperties recordProperties = new ContainerProperties(new TopicPartitionOffset("orders", 0, 0L));
            recordProperties.setGroupId("listeners");
            recordProperties.setMessageListener((MessageListener<String, String>) record -> received.countDown());
            ContainerProperties batchProperties = new ContainerProperties(new TopicPartitionOffset("payments", 0, 0L));
            batchProperties.setGroupId("listeners");
            batchProperties.setMessageListener((BatchMessageListener<String, String>) records -> records.forEach(r -> received.countDown()));
            DefaultKafkaConsumerFactory<String, String> consumers = new DefaultKafkaConsumerFactory<>(config,
                    new StringDeserializer(), new StringDeserializer());
            List<KafkaMessageListenerContainer<String, String>> containers = List.of(
                    new KafkaMessageListenerContainer<>(consumers, recordProperties),
                    new KafkaMessageListenerContainer<>(consumers, batchProperties));
            containers.forEach(KafkaMessageListenerContainer::start);

            ContainerProperties shareProperties = new ContainerProperties("orders");
            shareProperties.setGroupId("shared");
            shareProperties.setMessageListener((MessageListener<String, String>) record -> received.countDown());
            ShareKafkaMessageListenerContainer<String, String> shareContainer = new ShareKafkaMessageListenerContainer<>(
                    new DefaultShareConsumerFactory<>(config, new StringDeserializer(), new StringDeserializer(), true),
                    shareProperties);
            shareContainer.start();

            StreamsBuilder builder = new StreamsBuilder();
            builder.stream("orders", Consumed.with(Serdes.String(), Serdes.String())).foreach((key, value) -> received.countDown());
            KafkaStreams streams = new KafkaStreams(builder.build(), new StreamsConfig(Map.of("application.id", "streams",
                    "bootstrap.servers", broker.getBrokersAsString())));
            streams.start();
            received.await(60, TimeUnit.SECONDS);
            streams.close();
            shareContainer.stop();
            containers.forEach(KafkaMessageListenerContainer::stop);
            System.out.println("received " + (7 - received.getCount()));
        } finally {
            broker.destroy();
        }
    }
}
