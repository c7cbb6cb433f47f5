/*
 * Extends the Kafka probe configuration with a split flag and a split type. Both are loaded from
 * XML or a generic settings object, written back, and included in equality and hashing. Every
 * reader falls back to the current field value, so an absent attribute leaves a setting unchanged.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.agent.probe.ProbeRequestData;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.api.agent.KafkaConsumerRecord;

import java.io.IOException;

public class KafkaSplitConfig extends KafkaProbeConfig {
    private static final String SPLIT_ATTRIBUTE = "split";
    private static final String SPLIT_TYPE_ATTRIBUTE = "splitType";
    public static final KafkaSplitType DEFAULT_SPLIT_TYPE = KafkaSplitType.PROBE_RECORDING;
    public static final boolean DEFAULT_SPLIT = true;

    private boolean split = DEFAULT_SPLIT;
    private KafkaSplitType splitType = DEFAULT_SPLIT_TYPE;

    @Override
    protected Class<?> getRecordClass() {
        return KafkaConsumerRecord.class;
    }

    @Override
    public void readXml(XMLElement element) throws IOException {
        super.readXml(element);
        split = element.getBooleanAttribute(SPLIT_ATTRIBUTE, split);
        // The empty-string fallback matches no constant, so a missing splitType attribute keeps
        // the current type instead of resetting it.
        splitType = KafkaSplitType.fromValue(element.getStringAttribute(SPLIT_TYPE_ATTRIBUTE, ""), splitType);
    }

    @Override
    public void readFrom(Object settings) {
        super.readFrom(settings);
        split = readBoolean(settings, SPLIT_ATTRIBUTE, split);
        splitType = KafkaSplitType.fromValue(readString(settings, SPLIT_TYPE_ATTRIBUTE, ""), splitType);
    }

    @Override
    public void writeTo(Object settings) {
        super.writeTo(settings);
        // The default passed here is true, the same as DEFAULT_SPLIT.
        writeBoolean(settings, SPLIT_ATTRIBUTE, split, true);
        writeString(settings, SPLIT_TYPE_ATTRIBUTE, splitType.getValue(), DEFAULT_SPLIT_TYPE.getValue());
    }

    public boolean isSplit() {
        return split;
    }

    public void setSplit(boolean split) {
        this.split = split;
    }

    public KafkaSplitType getSplitType() {
        return splitType;
    }

    public void setSplitType(KafkaSplitType splitType) {
        this.splitType = splitType;
    }

    @Override
    protected boolean isEqual(ProbeRequestData other) {
        if (!super.isEqual(other)) {
            return false;
        }

        KafkaSplitConfig o = (KafkaSplitConfig)other;
        return split == o.split && splitType == o.splitType;
    }

    @Override
    public int hashCode() {
        // Combines the three parts with the usual 31 multiplier: a super hash of 0 and split true
        // (Boolean hash 1231) gives 31 * 1231 = 38161, before the enum's own hash is added.
        return 31 * (31 * super.hashCode() + Boolean.hashCode(split)) + splitType.hashCode();
    }
}
