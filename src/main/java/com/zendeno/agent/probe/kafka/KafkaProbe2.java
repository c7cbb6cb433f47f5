/*
 * Records Kafka producer sends as asynchronous payloads, events and an event-count telemetry. The
 * doSend interception hands the record and callback to wrapSend, which may return a wrapper
 * carrying a payload and the record. Completion on the agent's KafkaCallback reaches
 * onSendCompleted, which names the send by resolver script or topic and records the payload and an
 * event. Per-thread KafkaProbeState decides whether a thread's sends are marked on the current
 * context instead of wrapped. The event count is shared across threads in a LongAdder.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.agent.ScriptContextProvider;
import com.zendeno.agent.ThreadLocalProvider;
import com.zendeno.agent.callee.context.kafka.KafkaCallee;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeIds;
import com.zendeno.agent.probe.ProbeRequestData;
import com.zendeno.agent.probe.TelemetryProvider;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.TelemetryKind;
import com.zendeno.agent.probe.callback.WrappedListener;
import com.zendeno.agent.probe.telemetry.TelemetryData;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.settings.ProbeSettings;
import com.zendeno.agent.scripts.EventNameScript;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.InterceptionGroup;
import com.zendeno.agent.util.InterceptionDefinition;

import java.util.concurrent.atomic.LongAdder;

public class KafkaProbe2 extends ProbeBase implements TelemetryProvider {

    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;

    /**
     * One state per thread, created on first access with a back reference to this probe.
     */
    private final ThreadLocal<KafkaProbeState> threadState;
    private RequestResolverScript resolverScript;
    private EventNameScript eventNameScript;
    private boolean alwaysRecord;
    /**
     * Counts successful sends only; fillTelemetryData drains it and setRecording clears it when
     * recording stops.
     */
    private final LongAdder eventCount;

    static {
        KafkaCallee.registerProducerHandlers();
    }

    public KafkaProbe2() {
        super(true);
        this.threadState = ThreadLocalProvider.getInstance().createThreadLocal(() -> new KafkaProbeState(this));
        this.alwaysRecord = false;
        this.eventCount = ThreadLocalProvider.getInstance().createLongAdder();
    }

    public KafkaProbeState getState() {
        return this.threadState.get();
    }

    @Override
    public ProbeMetaData getMetaData() {
        ProbeMetaData metaData = ProbeMetaData.create("Kafka")
                .payload(true)
                .events(true)
                .telemetry(true);
        metaData.deferredOperations(true);
        metaData.async(true);
        metaData.untimed(true);
        // recordEvent passes type 0 for a successful send and 1 for a failed one, matching these
        // names in order; the additional data below are the indices 0, 1 and 2 it fills from the
        // send metadata.
        metaData.customTypeNames("Event", "Error");
        metaData.addAdditionalData("Partition", com.zendeno.agent.probe.structures.AdditionalDataType.INT);
        metaData.addAdditionalData("Key Size", com.zendeno.agent.probe.structures.AdditionalDataType.INT_COUNT);
        metaData.addAdditionalData("Value Size", com.zendeno.agent.probe.structures.AdditionalDataType.INT_COUNT);
        metaData.addCustomTelemetry("Events", TelemetryKind.COUNT, 0, "ev", true);
        return metaData;
    }

    @Override
    public void setConfiguration(ProbeRequestData requestData, ProbeSettings settings, boolean isFirst) {
        super.setConfiguration(requestData, settings, isFirst);
        // Only a producer configuration carries the scripts and the always-record flag; any other
        // request type leaves the previous values in place.
        if (requestData instanceof KafkaProducerConfig) {
            KafkaProducerConfig config = (KafkaProducerConfig)requestData;
            this.resolverScript = config.getHotspotScript();
            this.eventNameScript = config.getEventScript();
            this.alwaysRecord = config.isRecordStreams();
        }

    }

    @Override
    public void setRecording(boolean recording, boolean stopTablesOnly, boolean updateDynamicOnly) {
        super.setRecording(recording, stopTablesOnly, updateDynamicOnly);
        // Clearing on stop keeps counts from an earlier recording out of the next telemetry
        // sample.
        if (!recording) {
            this.eventCount.reset();
        }

    }

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        // doSend passes the record and callback (arguments 0 and 1) and marks the callback as the
        // replaced parameter. onCompletion is intercepted on the agent's KafkaCallback class, and
        // StreamThread.run under the handler name streamThread.
        return new InterceptionDefinition[]{
            new InterceptionDefinition(
                "org/apache/kafka/clients/producer/KafkaProducer",
                "doSend",
                "(Lorg/apache/kafka/clients/producer/ProducerRecord;Lorg/apache/kafka/clients/producer/Callback;)Ljava/util/concurrent/Future;",
                6144L
            )
            .setGroup(InterceptionGroup.KAFKA)
            .handler("doSend")
            .captureArguments(new int[]{0, 1})
            .setCallbackParameter(1),
            new InterceptionDefinition(
                "com/zendeno/agent/callee/KafkaCallback",
                "onCompletion",
                "(Lorg/apache/kafka/clients/producer/RecordMetadata;Ljava/lang/Exception;)V",
                34359744512L
            )
            .handler("onCompletion")
            .setGroup(InterceptionGroup.KAFKA)
            .captureArguments(new int[]{0, 1}),
            new InterceptionDefinition(
                "org.apache.kafka.streams.processor.internals.StreamThread",
                "run",
                "()V",
                16384L
            )
            .handler("streamThread")
        };
    }

    /**
     * Setting the flag directly also marks the thread state initialized, so the lazy StreamThread
     * check in isRecording no longer runs for this thread.
     */
    public void enableRecording() {
        this.getState().setRecordingEnabled(true);
    }

    public void disableRecording() {
        this.getState().setRecordingEnabled(false);
    }

    // Returns the callback to use for the send, wrapped with a payload when it is recorded.
    public Object wrapSend(KafkaContext accessor, Object record, Object callback) {

        // Nothing is wrapped when recording is off or the record is null. If the thread state is
        // recording and alwaysRecord is false, the current context is flagged and the original
        // callback is returned unwrapped. With alwaysRecord true, or when the thread state is not
        // recording, the send gets a payload.
        if (recording && record != null) {
            KafkaProbeState state = this.getState();
            if (state.isRecording()) {
                if (!markContextRecorded()) {
                    return callback;
                }
            }

            KafkaPayloadInfo payload = new KafkaPayloadInfo();
            // The payload is filled asynchronously from this thread's probe context; its time is
            // then discarded, matching the untimed flag in getMetaData.
            state.threadManager.fillAsync(payload, 262144);
            payload.discardTime();
            // wrapRecord receives the original callback, the payload and the record, and
            // onSendCompleted later reads the payload and record back from the wrapper.
            return accessor.wrapRecord(callback, payload, record);
        }
        return callback;
    }

    /**
     * Returns true only with alwaysRecord; otherwise marks the current context recorded and
     * returns false so wrapSend skips wrapping.
     */
    private boolean markContextRecorded() {
        if (this.alwaysRecord) {
            return true;
        }
        contextImpl.getCurrentContext().setRecorded(true);
        return false;
    }

    public void onSendCompleted(KafkaContext accessor, Object callback, Object metadata, Object error) {
        if (this.recording) {
            WrappedListener wrappedCallback = (WrappedListener) callback;
            KafkaPayloadInfo payload = (KafkaPayloadInfo)wrappedCallback.__ejt_getPayload();
            Object record = wrappedCallback.__ejt_getData();
            if (payload != null) {
                if (record != null) {
                    KafkaProbeState state = this.getState();
                    String description = this.resolveDescription(record, metadata, accessor, state);
                    // A null description, for example from a resolver script returning null, drops
                    // the send with neither payload nor event.
                    if (description != null) {
                        payload.setDescription(this.contextImpl, description);
                        // Only successful sends add the payload and count toward telemetry. A
                        // failure records just an error event with the error text in parentheses:
                        // topic "orders" with an error printing as
                        // "java.util.concurrent.TimeoutException" becomes "orders
                        // (java.util.concurrent.TimeoutException)".
                        if (error == null) {
                            this.contextImpl.addPayload(payload);
                            eventCount.increment();
                            recordEvent(state, payload, 0, description, record, metadata, accessor, null);
                        } else {
                            recordEvent(state, payload, 1, description, record, metadata, accessor, " (" + error + ")");
                        }
                    }
                }
            }
        }
    }

    /**
     * A resolver script's result is used as is, even null. If the script throws, the topic is used
     * instead, and the stack trace is printed only when user-script debugging is on.
     */
    private String resolveDescription(Object record, Object metadata, KafkaContext accessor, KafkaProbeState state) {
        if (resolverScript != null) {
            try {
                return resolverScript.getName(ScriptContextProvider.getScriptContext(), state.getRecord(record, metadata, accessor));
            } catch (Throwable t) {
                if (isDebugUserScripts()) {
                    t.printStackTrace();
                }
            }
        }
        return accessor.getTopic(record);
    }

    private void recordEvent(KafkaProbeState state, KafkaPayloadInfo payload, int type, String description, Object record, Object metadata, KafkaContext accessor, String errorSuffix) {
        // Events are created only while event recording is on. Partition and key and value sizes
        // are attached only when metadata is present, with negative sizes raised to 0.
        if (eventRecording) {
            ProbeEvent e = this.contextImpl.createEvent(state.threadManager, payload, type, null);
            if (metadata != null) {
                e.setAdditionalData(0, accessor.getPartition(metadata));
                e.setAdditionalData(1, Math.max(accessor.getSerializedKeySize(metadata), 0));
                e.setAdditionalData(2, Math.max(accessor.getSerializedValueSize(metadata), 0));
            }

            // Without an error suffix or a naming script, the event keeps the description already
            // set on the payload.
            if (errorSuffix == null && eventNameScript == null) {
                this.contextImpl.addEvent(state.threadManager, e);
            } else {
                String name = payload.getDescription();
                // A throwing script leaves the payload's description as the name, and a null
                // result drops the event; the error suffix is appended after the script runs.
                if (eventNameScript != null) {
                    try {
                        name = eventNameScript.getName(ScriptContextProvider.getScriptContext(), state.getRecord(record, metadata, accessor), description);
                    } catch (Throwable t) {
                        if (isDebugUserScripts()) {
                            t.printStackTrace();
                        }
                    }
                }
                if (name != null) {
                    if (errorSuffix != null) {
                        name = name + errorSuffix;
                    }
                    e.setDescription(contextImpl, name);
                    this.contextImpl.addEvent(state.threadManager, e);
                }
            }
        }
    }

    @Override
    public void fillTelemetryData(TelemetryData data, long[] values) {
        // sumThenReset yields the number of successful sends since the previous sample, so each
        // telemetry point is a per-interval count.
        values[0] = eventCount.sumThenReset();
    }

    /**
     * Per-thread state: whether this thread's sends are marked on the context instead of wrapped,
     * and a reusable record view handed to scripts.
     */
    public static class KafkaProbeState extends ProbeBase.ProbeStateBase<KafkaPayloadInfo> {
        private KafkaProducerRecordImpl record;
        private boolean recordingEnabled;
        private boolean initialized;

        public KafkaProbeState(ProbeBase probe) {
            super(probe);
        }

        public boolean isRecording() {
            this.initializeRecording();
            return this.recordingEnabled;
        }

        // Lazily determines whether the current thread runs inside a Kafka Streams thread.
        private void initializeRecording() {
            // initialized is set first so the check runs at most once per thread. If the context
            // reports a recorded start, recordingEnabled keeps its false default; otherwise it is
            // true only when invoked from StreamThread.run.
            if (!initialized) {
                initialized = true;
                if (!this.threadManager.isRecordedStart()) {
                    recordingEnabled = ThreadLocalProvider.getInstance().isInvokedFrom("org.apache.kafka.streams.processor.internals.StreamThread", "run");
                }
            }
        }

        public void setRecordingEnabled(boolean recording) {
            recordingEnabled = recording;
            initialized = true;
        }

        /**
         * One instance per thread is created lazily and re-initialized on every call, so a
         * returned record holds only until the next call on the same thread.
         */
        public KafkaProducerRecordImpl getRecord(Object producerRecord, Object metadata, KafkaContext accessor) {
            if (record == null) {
                record = new KafkaProducerRecordImpl();
            }
            record.init(producerRecord, metadata, accessor);
            return record;
        }
    }

    public static class KafkaPayloadInfo extends BasePayloadInfo {

        public KafkaPayloadInfo() {
            super(ProbeIds.KAFKA);
        }

        @Override
        public int getType() {
            return -48;
        }

    }
}
