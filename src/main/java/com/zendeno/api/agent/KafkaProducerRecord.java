/*
 * A sent Kafka record as the Kafka probe's user scripts see it once the send completed: the
 * record, and the partition and serialized sizes of its send metadata.
 */
package com.zendeno.api.agent;

public interface KafkaProducerRecord {
    String topic();

    int partition();

    /**
     * The value of the last header with that key, or null.
     */
    byte[] lastHeaderValue(String key);

    Object key();

    Object value();

    int serializedKeySize();

    int serializedValueSize();

    /**
     * The client's own ProducerRecord.
     */
    Object producerRecord();

    /**
     * The client's RecordMetadata of the send, null for a send that failed before it had one.
     */
    Object metadata();
}
