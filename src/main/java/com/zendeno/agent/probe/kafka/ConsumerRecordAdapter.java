/*
 * Exposes a raw consumer record through the KafkaConsumerRecord API by forwarding each getter to a
 * KafkaContext along with the bound record. One instance is reused. bind must run before any
 * getter, and each bind replaces the previous record and accessor, so a returned adapter reflects
 * only the most recent bind.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.api.agent.KafkaConsumerRecord;

public class ConsumerRecordAdapter implements KafkaConsumerRecord {

  private Object record;
  private KafkaContext accessor;

  public void bind(Object record, KafkaContext accessor) {
    this.record = record;
    this.accessor = accessor;
  }

  @Override
  public String topic() {
    return accessor.getTopic(record);
  }

  @Override
  public int partition() {
    return accessor.getPartition(record);
  }

  @Override
  public long offset() {
    return accessor.getOffset(record);
  }

  @Override
  public byte[] lastHeaderValue(String headerKey) {
    return accessor.getLastHeaderValue(record, headerKey);
  }

  @Override
  public Object key() {
    return accessor.getKey(record);
  }

  @Override
  public Object value() {
    return accessor.getValue(record);
  }

  @Override
  public int serializedKeySize() {
    return accessor.getSerializedKeySize(record);
  }

  @Override
  public int serializedValueSize() {
    return accessor.getSerializedValueSize(record);
  }

  @Override
  public Object consumerRecord() {
    return record;
  }

}
