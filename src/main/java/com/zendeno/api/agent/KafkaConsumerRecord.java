/*
 * A consumed Kafka record as the Kafka probe's user scripts see it (the second argument of the
 * hotspot-name and event-name scripts of the consumer side).
 */
package com.zendeno.api.agent;

public interface KafkaConsumerRecord {
    String topic();

    int partition();

    long offset();

    /**
     * The value of the last header with that key, or null.
     */
    byte[] lastHeaderValue(String headerKey);

    Object key();

    Object value();

    int serializedKeySize();

    int serializedValueSize();

    /**
     * The client's own ConsumerRecord.
     */
    Object consumerRecord();
}
