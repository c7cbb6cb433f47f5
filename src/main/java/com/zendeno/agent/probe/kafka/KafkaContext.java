/*
 * Declares the operations the Kafka probes use to read topic, partition, offset, key, value,
 * sizes and headers from producer records, send metadata and consumer records, all passed as
 * plain Object. KafkaProbe2 calls wrapRecord when a send starts and reads topic, partition and
 * serialized sizes when it completes. KafkaProbe reads consumer records and poll results and has
 * share listeners wrapped (preparePollResult). KafkaProducerRecordImpl and ConsumerRecordAdapter
 * forward their getters here.
 */
package com.zendeno.agent.probe.kafka;

public interface KafkaContext {
    /**
     * These class names use the slash-separated internal form.
     */
    public static final String KAFKA_CALLBACK_CLASS = "com/zendeno/agent/callee/KafkaCallback";
    public static final String KAFKA_SHARE_LISTENER_CLASS = "com/zendeno/agent/callee/KafkaShareListener";
    public static final String KAFKA_ACKNOWLEDGING_SHARE_LISTENER_CLASS = "com/zendeno/agent/callee/KafkaAcknowledgingShareListener";

    Object wrapRecord(Object realCallback, Object payloadInfo, Object parameter);

    String getTopic(Object record);

    int getPartition(Object metaData);

    long getOffset(Object record);

    byte[] getLastHeaderValue(Object record, String headerKey);

    Object getKey(Object record);

    Object getValue(Object record);

    int getSerializedKeySize(Object metaData);

    int getSerializedValueSize(Object metaData);

    void preparePollResult(Object shareListenerConsumer);

    boolean isSkipped(Object consumerRecords);

    int getRecordCount(Object consumerRecords);
}
