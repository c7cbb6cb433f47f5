/*
 * Declares the operations the Kafka probe uses to read topic, partition, key, value, sizes,
 * headers and timestamps from producer records, send metadata and callbacks, all passed as plain
 * Object. KafkaProbe2 calls wrapRecord when a send starts and reads topic, partition and
 * serialized sizes when it completes. KafkaProducerRecordImpl forwards its getters here.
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

    void finishSend(Object callback);

    String getTopic(Object record);

    int getPartition(Object metaData);

    int getTimestampType(Object record);

    int getOffset(Object record);

    byte[] getLastHeaderValue(Object record, String headerKey);

    Object getKey(Object record);

    Object getValue(Object record);

    int getSerializedKeySize(Object metaData);

    int getSerializedValueSize(Object metaData);

    boolean hasKey(Object record);

    int getHeaderCount(Object record);

    byte[] getHeaderBytes(Object record, String key);

    Object getRecord(Object callback);

    Object getMetadata(Object callback);

    int getHeaderSize(Object record);

    long getTimestamp(Object record);

    String getClassName(Object realCallback);
}
