/*
 * The handler table of the Kafka probes: what the code woven into the intercepted Kafka client,
 * Spring Kafka and Kafka Streams methods, and into the generated Kafka wrappers, runs on the
 * probes by handler name. The probes read every Kafka object through KafkaContextImpl, which is
 * loaded only when a handler first runs.
 */
package com.zendeno.agent.callee.context.kafka;

import com.zendeno.agent.ProbeCallee;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.kafka.KafkaProbe;
import com.zendeno.agent.probe.kafka.KafkaProbe2;

import java.util.function.BiConsumer;

public class KafkaCallee {
    private KafkaCallee() {
    }

    /**
     * The consumer side: polls, Spring Kafka listener containers and Kafka Streams threads.
     */
    public static void registerConsumerHandlers() {
        register(KafkaProbe.class, "consumerPoll", (probe, call) -> probe.incrementDepth(),
                (probe, call) -> probe.finishPoll(call.result(), KafkaContextImpl.INSTANCE));
        register(KafkaProbe.class, "asyncPoll", null,
                (probe, call) -> probe.handleRecordsIfOutermost(call.result(), KafkaContextImpl.INSTANCE));
        register(KafkaProbe.class, "poll", null,
                (probe, call) -> probe.recordReceivedEvents(call.result(), KafkaContextImpl.INSTANCE));
        register(KafkaProbe.class, "streamThread", (probe, call) -> probe.enterStreamThread(),
                (probe, call) -> probe.exitStreamThread());
        register(KafkaProbe.class, "springConsumer", (probe, call) -> probe.enterSpringListener(),
                (probe, call) -> probe.exitSpringListener());
        register(KafkaProbe.class, "springSingle",
                (probe, call) -> probe.beginSingleRecord(KafkaContextImpl.INSTANCE, call.arguments()[0]),
                (probe, call) -> probe.endRecord());
        register(KafkaProbe.class, "springBatch",
                (probe, call) -> probe.beginBatch(KafkaContextImpl.INSTANCE, call.arguments()[0]),
                (probe, call) -> probe.endBatch());
        // the share listener consumer itself, whose listener gets wrapped
        register(KafkaProbe.class, "prepareShareRecords",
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
        register(KafkaProbe2.class, "onCompletion", (probe, call) -> probe.onSendCompleted(KafkaContextImpl.INSTANCE,
                call.target(), call.arguments()[0], call.arguments()[1]), null);
        register(KafkaProbe2.class, "streamThread", (probe, call) -> probe.enableRecording(),
                (probe, call) -> probe.disableRecording());
    }

    private static <P extends ProbeBase> void register(Class<P> probeClass, String handlerName,
                                                       BiConsumer<P, ProbeCallee.Call> enter,
                                                       BiConsumer<P, ProbeCallee.Call> exit) {
        ProbeCallee.registerHandler(probeClass, handlerName, new ProbeCallee.Handler<>() {
            @Override
            public Object enter(P probe, ProbeCallee.Call call) {
                if (enter != null) {
                    enter.accept(probe, call);
                }
                return null;
            }

            @Override
            public Object exit(P probe, ProbeCallee.Call call) {
                if (exit != null) {
                    exit.accept(probe, call);
                }
                return null;
            }
        });
    }
}
