/*
 * The config of the producer side of the Kafka probe (KafkaProbe2): the shared Kafka settings,
 * with scripts that get the sent record as a KafkaProducerRecord.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.api.agent.KafkaProducerRecord;

public class KafkaProducerConfig extends KafkaProbeConfig {
    @Override
    protected Class<?> getRecordClass() {
        return KafkaProducerRecord.class;
    }
}
