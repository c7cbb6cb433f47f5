/*
 * The handler table of the Kafka probes: what the code woven into the intercepted Kafka client,
 * Spring Kafka and Kafka Streams methods, and into the generated Kafka wrappers, runs on the
 * probes by handler name. The probes read every Kafka object through KafkaContextImpl, which is
 * loaded only when a handler first runs.
 */
package com.zendeno.agent.callee.context.kafka;

import com.zendeno.agent.ProbeCallee;
import com.zendeno.agent.probe.kafka.KafkaProbe;
import com.zendeno.agent.probe.kafka.KafkaProbe2;

public class KafkaCallee {
    private KafkaCallee() {
    }

    /**
     * The consumer side: polls, Spring Kafka listener containers and Kafka Streams threads.
     */
    public static void registerConsumerHandlers() {
        ProbeCallee.registerHandler(KafkaProbe.class, "consumerPoll", (probe, call) -> probe.incrementDepth(),
                (probe, call) -> probe.finishPoll(call.result(), KafkaContextImpl.INSTANCE));
        ProbeCallee.registerHandler(KafkaProbe.class, "asyncPoll", null,
                (probe, call) -> probe.handleRecordsIfOutermost(call.result(), KafkaContextImpl.INSTANCE));
        ProbeCallee.registerHandler(KafkaProbe.class, "poll", null,
                (probe, call) -> probe.recordReceivedEvents(call.result(), KafkaContextImpl.INSTANCE));
        ProbeCallee.registerHandler(KafkaProbe.class, "streamThread", (probe, call) -> probe.enterStreamThread(),
                (probe, call) -> probe.exitStreamThread());
        ProbeCallee.registerHandler(KafkaProbe.class, "springConsumer", (probe, call) -> probe.enterSpringListener(),
                (probe, call) -> probe.exitSpringListener());
        ProbeCallee.registerHandler(KafkaProbe.class, "springSingle",
                (probe, call) -> probe.beginSingleRecord(KafkaContextImpl.INSTANCE, call.arguments()[0]),
                (probe, call) -> probe.endRecord());
        ProbeCallee.registerHandler(KafkaProbe.class, "springBatch",
                (probe, call) -> probe.beginBatch(KafkaContextImpl.INSTANCE, call.arguments()[0]),
                (probe, call) -> probe.endBatch());
        // the share listener consumer itself, whose listener gets wrapped
        ProbeCallee.registerHandler(KafkaProbe.class, "prepareShareRecords",
                (probe, call) -> probe.recordPollResult(KafkaContextImpl.INSTANCE, call.target()), null);
    }

    /**
     * The producer side: sends, their completion on the wrapped callback, and Kafka Streams threads.
     */
    public static void registerProducerHandlers() {
        ProbeCallee.registerHandler(KafkaProbe2.class, "doSend", new ProbeCallee.Handler<>() {
            @Override
            public Object enter(KafkaProbe2 probe, ProbeCallee.Call call) {
                return probe.wrapSend(KafkaContextImpl.INSTANCE, call.arguments()[0], call.arguments()[1]);
            }
        });
        ProbeCallee.registerHandler(KafkaProbe2.class, "onCompletion", (probe, call) -> probe.onSendCompleted(
                KafkaContextImpl.INSTANCE, call.target(), call.arguments()[0], call.arguments()[1]), null);
        ProbeCallee.registerHandler(KafkaProbe2.class, "streamThread", (probe, call) -> probe.enableRecording(),
                (probe, call) -> probe.disableRecording());
    }
}
