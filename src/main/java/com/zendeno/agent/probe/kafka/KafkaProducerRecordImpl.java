/*
 * Presents a producer record and its send metadata through the KafkaProducerRecord interface by
 * forwarding each getter to a KafkaContext. Topic, header, key and value come from the record,
 * while partition and serialized sizes come from the metadata.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.api.agent.KafkaProducerRecord;

public class KafkaProducerRecordImpl implements KafkaProducerRecord {
    private Object record;
    private Object metadata;
    private KafkaContext accessor;

    /**
     * Must run before the forwarding getters, which all dereference accessor. KafkaProbeState
     * reuses one instance per thread and calls this again for each use, replacing the previous
     * record, metadata and accessor.
     */
    public void init(Object record, Object metadata, KafkaContext accessor) {
        this.record = record;
        this.metadata = metadata;
        this.accessor = accessor;
    }

    @Override
    public String topic() {
        return this.accessor.getTopic(this.record);
    }

    @Override
    public int partition() {
        return this.accessor.getPartition(this.metadata);
    }

    @Override
    public byte[] lastHeaderValue(String key) {
        return this.accessor.getLastHeaderValue(this.record, key);
    }

    @Override
    public Object key() {
        return this.accessor.getKey(this.record);
    }

    @Override
    public Object value() {
        return this.accessor.getValue(this.record);
    }

    @Override
    public int serializedKeySize() {
        return this.accessor.getSerializedKeySize(this.metadata);
    }

    @Override
    public int serializedValueSize() {
        return this.accessor.getSerializedValueSize(this.metadata);
    }

    @Override
    public Object producerRecord() {
        return this.record;
    }

    @Override
    public Object metadata() {
        return this.metadata;
    }
}
