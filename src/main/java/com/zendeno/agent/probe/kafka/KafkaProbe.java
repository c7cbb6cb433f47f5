/*
 * Turns Kafka record consumption into timed payloads, events and telemetry counts, using the
 * interception points it declares on consumer poll, Kafka Streams thread run methods and Spring
 * listener containers. Listener processing is bracketed: beginSingleRecord or beginBatch pushes a
 * KafkaEventInfo onto the payload stack and may open a thread-manager interception, leaving both
 * in the per-thread ThreadState. endRecord or endBatch on the same thread then times that entry,
 * emits payloads and events, and closes the interception. Records seen only at poll time go
 * through recordReceivedEvents as untimed entries. The inherited recording flag gates payloads,
 * probeRecording gates interceptions, and three LongAdders feed fillTelemetryData.
 */
package com.zendeno.agent.probe.kafka;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ScriptContextProvider;
import com.zendeno.agent.ThreadLocalProvider;
import com.zendeno.agent.callee.context.kafka.KafkaCallee;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeRequestData;
import com.zendeno.agent.probe.TelemetryProvider;
import com.zendeno.agent.probe.settings.ProbeSettings;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.AdditionalDataType;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.TelemetryKind;
import com.zendeno.agent.probe.telemetry.TelemetryData;
import com.zendeno.agent.scripts.EventNameScript;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.InterceptionGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

public class KafkaProbe extends ProbeBase implements TelemetryProvider {

  /**
   * Positions of Partition, Key Size and Value Size in the additional-data list declared in
   * getMetaData. recordEvent writes by these positions, so reordering either side mislabels the
   * values.
   */
  private static final int PARTITION_INDEX = 0;
  private static final int KEY_SIZE_INDEX = 1;
  private static final int VALUE_SIZE_INDEX = 2;

  public static final String SPRING_TYPE_NAME = "Spring";
  public static final String BATCHED_TYPE_NAME = "Batched";
  public static final String EVENT_COUNT_GROUP = "Event count";
  public static final String SPRING_EVENTS_TELEMETRY = "Spring events";
  public static final String OTHER_EVENTS_TELEMETRY = "Other events";
  public static final String LISTENER_TIME_GROUP = "Average listener execution time";
  public static final String EXECUTION_TIME_TELEMETRY = "Execution time";
  public static final String KEY_SIZE_INFO = "Key Size";
  public static final String VALUE_SIZE_INFO = "Value Size";
  private static final String KAFKA_LISTENER_CONSUMER_CLASS = "org.springframework.kafka.listener.KafkaMessageListenerContainer$ListenerConsumer";
  private static final String SHARE_LISTENER_CONSUMER_CLASS = "org.springframework.kafka.listener.ShareKafkaMessageListenerContainer$ShareListenerConsumer";
  public static final String STREAM_THREAD_CLASS = "org.apache.kafka.streams.processor.internals.StreamThread";
  private static final String STATE_UPDATER_THREAD_CLASS = "org.apache.kafka.streams.processor.internals.DefaultStateUpdater$StateUpdaterThread";
  private static final String GLOBAL_STREAM_THREAD_CLASS = "org.apache.kafka.streams.processor.internals.GlobalStreamThread";
  public static final String RUN_METHOD = "run";

  /**
   * Sentinel meaning no name has been seen yet in beginBatch. It is compared by reference, so a
   * topic with the same text can't be mistaken for it, while null there means two records had
   * different names.
   */
  private static final String UNASSIGNED_NAME = "__zendeno_unassigned_common_name";
  /**
   * Returned in place of a null event-script result. recordEvent compares by reference and then
   * skips event creation, but still updates the counters.
   */
  private static final String UNRECORDED_EVENT_NAME = "__zendeno_unrecorded_event";
  /**
   * Placeholder kept in pendingEvents for batch records whose name resolved to null, so the list
   * size matches the batch. endBatch skips it by identity.
   */
  private static final KafkaEventInfo EMPTY_EVENT = new KafkaEventInfo("", null, -1, -1, -1, null);

  /**
   * Each thread gets its own ThreadState bound to this probe, so begin and end calls pair up per
   * thread without locking.
   */
  private final ThreadLocal<ThreadState> threadState = ThreadLocalProvider.getInstance().createThreadLocal(() -> new ThreadState(this));


  private RequestResolverScript requestResolver;
  private EventNameScript eventNameScript;
  /**
   * Copied from the config's split flag; when false, probeRecording is forced off.
   */
  private boolean eventsEnabled = true;
  private KafkaSplitType recordingMode = KafkaSplitConfig.DEFAULT_SPLIT_TYPE;
  private boolean recordStreams = KafkaProbeConfig.DEFAULT_RECORD_STREAMS;
  /**
   * When true, named records open a thread-manager interception labelled "KAFKA: " plus the name.
   * It is derived from eventsEnabled, recordingMode and recording in setConfiguration and
   * setRecording.
   */
  private boolean probeRecording = false;

  /**
   * Interval counters for processed listener records, other polled records and summed listener
   * time. fillTelemetryData reads and resets them, and they are also reset when recording stops.
   */
  private final LongAdder eventCount = ThreadLocalProvider.getInstance().createLongAdder();
  private final LongAdder otherEventCount = ThreadLocalProvider.getInstance().createLongAdder();
  private final LongAdder executionTimeSum = ThreadLocalProvider.getInstance().createLongAdder();

  static {
    // Runs once at class initialization, before the first KafkaProbe is constructed.
    KafkaCallee.registerConsumerHandlers();
  }

  public KafkaProbe() {
    super(true);
  }

  public ThreadState getThreadState() {
    return threadState.get();
  }

  @Override
  public ProbeMetaData getMetaData() {
    ProbeMetaData metaData = ProbeMetaData.create("Kafka").payload(true).events(true).telemetry(true);
    // The three additional-data entries must stay in the order of the *_INDEX constants, and
    // fillTelemetryData fills values in the same order the three custom telemetries are added
    // here.
    metaData.customTypeNames("Event", SPRING_TYPE_NAME, BATCHED_TYPE_NAME);
    metaData.partiallyTimed(true);
    metaData.addAdditionalData("Partition", AdditionalDataType.INT);
    metaData.addAdditionalData(KEY_SIZE_INFO, AdditionalDataType.INT_COUNT);
    metaData.addAdditionalData(VALUE_SIZE_INFO, AdditionalDataType.INT_COUNT);
    metaData.startTelemetryGroup(EVENT_COUNT_GROUP, true, false);
    metaData.addCustomTelemetry(SPRING_EVENTS_TELEMETRY, TelemetryKind.COUNT, 0, "se", true);
    metaData.addCustomTelemetry(OTHER_EVENTS_TELEMETRY, TelemetryKind.COUNT, 0, "oe", true);
    metaData.startTelemetryGroup(LISTENER_TIME_GROUP);
    metaData.addCustomTelemetry(EXECUTION_TIME_TELEMETRY, TelemetryKind.TIME, 0, "et", true);
    return metaData;
  }

  @Override
  public void setConfiguration(ProbeRequestData config, ProbeSettings settings, boolean initial) {
    super.setConfiguration(config, settings, initial);
    // probeRecording rule: events disabled gives false, ALWAYS gives true whatever recording is,
    // and any other mode copies the current recording flag. For example, split on with
    // PROBE_RECORDING while not recording gives false until setRecording(true).
    if (config instanceof KafkaSplitConfig) {
      KafkaSplitConfig kafkaConfig = (KafkaSplitConfig)config;
      requestResolver = kafkaConfig.getHotspotScript();
      eventNameScript = kafkaConfig.getEventScript();
      recordingMode = kafkaConfig.getSplitType();
      eventsEnabled = kafkaConfig.isSplit();
      recordStreams = kafkaConfig.isRecordStreams();
      if (eventsEnabled) {
        if (recordingMode == KafkaSplitType.ALWAYS) {
          probeRecording = true;
        } else {
          probeRecording = recording;
        }
      } else {
        probeRecording = false;
      }
    }
  }

  @Override
  public void setRecording(boolean recording, boolean stopTablesOnly, boolean updateDynamicOnly) {
    super.setRecording(recording, stopTablesOnly, updateDynamicOnly);
    // Only PROBE_RECORDING mode follows the recording switch afterwards; ALWAYS keeps
    // probeRecording true. Stopping clears the counters so the next interval starts from zero.
    if (eventsEnabled) {
      if (recordingMode == KafkaSplitType.PROBE_RECORDING) {
        probeRecording = recording;
      }
    }
    if (!recording) {
      eventCount.reset();
      otherEventCount.reset();
      executionTimeSum.reset();
    }
  }

  @Override
  public InterceptionDefinition[] getInterceptionMethods() {
    // Handler names are strings. Both KafkaConsumer.poll overloads share consumerPoll, and the
    // Spring record listener and both share-listener callbacks share springSingle, each capturing
    // argument 0. The run-method classes here are the same ones ThreadState looks for on the
    // stack.
    return new InterceptionDefinition[]{

        new InterceptionDefinition(
            "org/apache/kafka/clients/consumer/KafkaConsumer", "poll",
            "(Ljava/time/Duration;)Lorg/apache/kafka/clients/consumer/ConsumerRecords;",
            687194783744L)
            .setGroup(InterceptionGroup.KAFKA).handler("consumerPoll"),


        new InterceptionDefinition("org/apache/kafka/clients/consumer/KafkaConsumer", "poll",
            "(J)Lorg/apache/kafka/clients/consumer/ConsumerRecords;",
            687194783744L)
            .setGroup(InterceptionGroup.KAFKA).handler("consumerPoll"),

        // AsyncKafkaConsumer
        new InterceptionDefinition(
            "org/apache/kafka/clients/consumer/internals/AsyncKafkaConsumer", "poll",
            "(Ljava/time/Duration;)Lorg/apache/kafka/clients/consumer/ConsumerRecords;",
            137438958592L)
            .setGroup(InterceptionGroup.KAFKA).handler("asyncPoll"),

        // KafkaShareConsumer
        new InterceptionDefinition(
            "org/apache/kafka/clients/consumer/KafkaShareConsumer", "poll",
            "(Ljava/time/Duration;)Lorg/apache/kafka/clients/consumer/ConsumerRecords;",
            137438958592L)
            .setGroup(InterceptionGroup.KAFKA).handler("poll"),

        // StreamThread
        new InterceptionDefinition(
            STREAM_THREAD_CLASS,
            "run",
            "()V",
            16384L
        ).handler("streamThread"),

        new InterceptionDefinition(
            STATE_UPDATER_THREAD_CLASS,
            "run",
            "()V",
            16384L
        ).handler("streamThread"),
        new InterceptionDefinition(
            GLOBAL_STREAM_THREAD_CLASS,
            "run",
            "()V",
            16384L
        ).handler("streamThread"),

        // Spring listener thread
        new InterceptionDefinition(
            "org.springframework.kafka.listener.KafkaMessageListenerContainer$ListenerConsumer",
            "run",
            "()V",
            16384L
        ).handler("springConsumer"),
        new InterceptionDefinition(
            "org.springframework.kafka.listener.ShareKafkaMessageListenerContainer$ShareListenerConsumer",
            "run",
            "()V",
            16384L
        ).handler("springConsumer"),

        // single listener processing
        new InterceptionDefinition(
            "org.springframework.kafka.listener.KafkaMessageListenerContainer$ListenerConsumer",
            "doInvokeRecordListener",
            "(Lorg/apache/kafka/clients/consumer/ConsumerRecord;Ljava/util/Iterator;)Ljava/lang/RuntimeException;",
            16640L
        ).captureArguments(new int[]{0}).setGroup(InterceptionGroup.KAFKA).handler("springSingle"),
        // batch listener processing
        new InterceptionDefinition(
            "org.springframework.kafka.listener.KafkaMessageListenerContainer$ListenerConsumer",
            "doInvokeBatchListener",
            "(Lorg/apache/kafka/clients/consumer/ConsumerRecords;Ljava/util/List;)Ljava/lang/RuntimeException;",
            16640L
        ).captureArguments(new int[]{0}).setGroup(InterceptionGroup.KAFKA).handler("springBatch"),

        // share listener container support
        new InterceptionDefinition(
            "org.springframework.kafka.listener.ShareKafkaMessageListenerContainer$ShareListenerConsumer",
            "processRecords",
            "(Lorg/apache/kafka/clients/consumer/ConsumerRecords;)V",
            34359744512L
        ).setGroup(InterceptionGroup.KAFKA).handler("prepareShareRecords"),

        new InterceptionDefinition(
            "com/zendeno/agent/callee/KafkaShareListener",
            "onMessage",
            "(Ljava/lang/Object;)V",
            16384L
        ).captureArguments(new int[]{0}).setGroup(InterceptionGroup.KAFKA).handler("springSingle"),

        new InterceptionDefinition(
            "com/zendeno/agent/callee/KafkaAcknowledgingShareListener",
            "onShareRecord",
            "(Lorg/apache/kafka/clients/consumer/ConsumerRecord;Lorg/springframework/kafka/support/ShareAcknowledgment;Lorg/apache/kafka/clients/consumer/ShareConsumer;)V",
            16384L
        ).captureArguments(new int[]{0}).setGroup(InterceptionGroup.KAFKA).handler("springSingle")

    };
  }

  public void recordPollResult(KafkaContext accessor, Object consumerRecords) {
    // Either flag is enough, because interceptions can be opened while payload recording is off.
    if (recording || probeRecording) {
      accessor.preparePollResult(consumerRecords);
    }
  }

  public void beginSingleRecord(KafkaContext accessor, Object record) {
    if (recording || probeRecording) {
      ThreadState t = getThreadState();

      String name;
      name = resolveEventName(record, accessor, t);
      // A null resolved name pushes nothing and opens nothing. Kind 1 marks a single listener
      // record, and the pushed entry is what endRecord later times through lastEvent.
      if (name != null) {
        if (recording) {
          KafkaEventInfo info = buildEventInfo(t, accessor, record, name, 1);
          contextImpl.getPayloadStack().push(info, 1);
          t.lastEvent = info;
        }
        if (probeRecording) {
          // A nonzero id marks an open interception; endRecord exits it and resets the id to 0.
          t.interceptionId = t.threadManager.enterInterceptionMethod("KAFKA: " + name, 12, false, true);
        }
      }
    }
  }

  /**
   * Uses the hotspot script when configured, else the topic. A script that throws also falls back
   * to the topic, but a script returning null yields null, which every caller treats as "skip this
   * record".
   */
  private String resolveEventName(Object record, KafkaContext accessor, ThreadState t) {
    String name;
    if (requestResolver != null) {
      try {
        name = requestResolver.getName(ScriptContextProvider.getScriptContext(), t.adapterFor(record, accessor));
      } catch (Throwable th) {
        if (isDebugUserScripts()) {
          th.printStackTrace();
        }
        name = accessor.getTopic(record);
      }
    } else {
      name = accessor.getTopic(record);
    }
    return name;
  }

  /**
   * Partition and serialized sizes are read only while eventRecording is on; otherwise they are
   * null and 0. The event script's result becomes the event label: null becomes
   * UNRECORDED_EVENT_NAME, while no script or a throwing script leaves it null, so recordEvent
   * sets no description. The hotspot name builds the payload descriptor.
   */
  private KafkaEventInfo buildEventInfo(ThreadState t, KafkaContext accessor, Object record, String name, int type) {
    Integer partition;
    int keySize, valueSize;
    if (eventRecording) {
      partition = accessor.getPartition(record);
      keySize = accessor.getSerializedKeySize(record);
      valueSize = accessor.getSerializedValueSize(record);
    } else {
      partition = null;
      keySize = 0;
      valueSize = 0;
    }
    String scriptName = null;
    if (eventNameScript != null) {
      try {
        scriptName = eventNameScript.getName(ScriptContextProvider.getScriptContext(), t.adapterFor(record, accessor), name);
        if (scriptName == null) {
          scriptName = UNRECORDED_EVENT_NAME;
        }
      } catch (Throwable th) {
        if (isDebugUserScripts()) {
          th.printStackTrace();
        }
      }
    }
    return new KafkaEventInfo(name, partition, keySize, valueSize, type, scriptName);
  }

  public void endRecord() {
    // Clears lastEvent and closes any open interception even when not recording, so state from a
    // begin never carries into the next record on this thread.
    ThreadState t = getThreadState();
    if (recording) {
      KafkaEventInfo lastEvent = t.lastEvent;
      if (lastEvent != null) {
        // Time is fixed before the payload is added and the event recorded, because recordEvent
        // reads the duration.
        lastEvent.calculateTime(contextImpl);
        contextImpl.addPayload(lastEvent);
        recordEvent(t.threadManager, lastEvent, true);
      }
    }
    t.lastEvent = null;
    long interceptionId = t.interceptionId;
    if (interceptionId != 0) {
      t.interceptionId = 0;
      t.threadManager.exitInterceptionMethod(interceptionId, null);
    }
  }

  public void beginBatch(KafkaContext accessor, Object consumerRecords) {

    // Reads the field once so every check in this call sees the same value.
    boolean recording = this.recording;

    if (!recording && !(probeRecording)) {
      return;
    }
    ThreadState t = getThreadState();
    // The records object must also be Iterable. size chooses between the batch path, the
    // single-record path and, for 0 or less, doing nothing.
    int size = accessor.getRecordCount(consumerRecords);
    Iterable it = (Iterable)consumerRecords;
    // In the multi-record path, one timed placeholder (null name, kind 2) stands for the whole
    // batch, and each record gets its own entry in pendingEvents that endBatch fills from that
    // placeholder.
    if (size > 1) {
      List<KafkaEventInfo> pendingEvents;
      if (recording) {
        pendingEvents = t.getPendingEvents();
        pendingEvents.clear();
      } else {
        pendingEvents = null;
      }
      // Example: topics a, a, a keep "a" and label the interception "KAFKA: a"; a then b sets
      // null, giving "KAFKA: Batched records". Records with null names don't affect it.
      String commonName = UNASSIGNED_NAME;
      boolean anyEventNames = false, anyEmptyEvents = false;
      for (Object record : it) {
        String name;
        name = resolveEventName(record, accessor, t);
        if (name != null) {
          anyEventNames = true;
          if (recording) {
            pendingEvents.add(buildEventInfo(t, accessor, record, name, 2));
          }
          if (commonName != null) {
            if (commonName == UNASSIGNED_NAME) {
              commonName = name;
            } else if (!commonName.equals(name)) {
              commonName = null;
            }
          }
        } else {
          anyEmptyEvents = true;
          if (recording) {
            pendingEvents.add(EMPTY_EVENT);
          }
        }
      }
      if (anyEventNames) {
        if (recording) {
          KafkaEventInfo info = new KafkaEventInfo(null, null, -1, -1, 2, null);
          contextImpl.getPayloadStack().push(info, 1);
          t.lastEvent = info;
        }
        // No interception is opened if any record in the batch resolved to null.
        if (!anyEmptyEvents && probeRecording) {
          t.interceptionId = t.threadManager.enterInterceptionMethod(commonName != null ? "KAFKA: " + commonName : "KAFKA: Batched records", 12, false, true);
        }
      }
    } else if (size == 1) {
      Object record = it.iterator().next();
      String name;
      name = resolveEventName(record, accessor, t);
      if (name != null) {
        if (recording) {
          // Clearing leftovers makes endBatch take its single-entry path for this record.
          t.clearPendingEvents();
          KafkaEventInfo info = buildEventInfo(t, accessor, record, name, 2);
          contextImpl.getPayloadStack().push(info, 1);
          t.lastEvent = info;
        }
        if (probeRecording) {
          t.interceptionId = t.threadManager.enterInterceptionMethod("KAFKA: " + name, 12, false, true);
        }
      }
    }
  }

  public void endBatch() {
    // With no pending entries, the single lastEvent is emitted. Otherwise each non-placeholder
    // entry takes data from the timed lastEvent via copyData with the full list size, placeholders
    // included. For example, 3 records with one skipped give size 3 and two payloads, and the
    // batch placeholder itself is never added.
    ThreadState t = getThreadState();
    if (recording) {
      KafkaEventInfo lastEvent = t.lastEvent;
      if (lastEvent != null) {
        lastEvent.calculateTime(contextImpl);
        List<KafkaEventInfo> pendingEvents = t.getPendingEvents();
        if (pendingEvents.isEmpty()) {
          contextImpl.addPayload(lastEvent);
          recordEvent(t.threadManager, lastEvent, true);
        } else {
          int size = pendingEvents.size();
          for (int i = 0; i < size; ++i) {
            KafkaEventInfo info = pendingEvents.get(i);
            if (info != EMPTY_EVENT) {
              info.copyData(lastEvent, size);
              contextImpl.addPayload(info);
              recordEvent(t.threadManager, info, true);
            }
          }
          pendingEvents.clear();
        }
      }
    } else {
      // Without recording no payloads are emitted, so any pending entries are discarded.
      t.clearPendingEvents();
    }
    t.lastEvent = null;

    long interceptionId = t.interceptionId;
    if (interceptionId != 0) {
      t.interceptionId = 0;
      t.threadManager.exitInterceptionMethod(interceptionId, null);
    }
  }

  public void enterSpringListener() {
    // Marking the thread as a Spring listener makes recordReceivedEvents leave its records to the
    // listener path. It also marks the role as resolved, which skips stack inspection.
    getThreadState().setSpringListener(true);
  }

  public void exitSpringListener() {
    getThreadState().setSpringListener(false);
  }

  public void enterStreamThread() {
    // Stream-thread records are dropped in recordReceivedEvents unless recordStreams is on.
    getThreadState().setStreamThread(true);
  }

  public void exitStreamThread() {
    getThreadState().setStreamThread(false);
  }

  public void incrementDepth() {
    // depth counts nested poll calls on this thread. finishPoll lowers it and always records
    // non-null results, while handleRecordsIfOutermost records only at depth 0.
    ++getThreadState().depth;
  }

  public void finishPoll(Object consumerRecords, KafkaContext accessor) {
    ThreadState t = getThreadState();
    // Floored at 0 so an unmatched finish cannot drive depth negative.
    if (t.depth > 0) {
      --t.depth;
    }
    if (consumerRecords != null) {
      recordReceivedEvents(consumerRecords, accessor);
    }
  }

  public void handleRecordsIfOutermost(Object consumerRecords, KafkaContext accessor) {
    ThreadState t = getThreadState();
    // A depth of 1 or more skips recording here.
    if (t.depth == 0) {
      recordReceivedEvents(consumerRecords, accessor);
    }
  }

  public void recordReceivedEvents(Object consumerRecords, KafkaContext accessor) {
    // Emits untimed kind-0 entries for each named record; they count as other events, not listener
    // executions.
    if (!recording || accessor.isSkipped(consumerRecords)) {
      return;
    }

    ThreadState t = getThreadState();
    // records on Spring listener threads are recorded by the listener interceptions
    if (t.isSpringListener()) {
      return;
    }
    // Checked after the Spring test. A dropped stream record also flags the status as events
    // suppressed.
    if (t.isStreamThread() && !isStreamEventsEnabled()) {
      return;
    }

    Iterable it = (Iterable)consumerRecords;
    for (Object r : it) {
      String name;
      name = resolveEventName(r, accessor, t);
      if (name != null) {
        KafkaEventInfo info = buildEventInfo(t, accessor, r, name, 0);
        // A poll-time record has no listener execution to measure, so the time is discarded after
        // timing and id are filled.
        ProbeHandler.fillTimingAndId(contextImpl, info).discardTime();
        contextImpl.addPayload(info);
        recordEvent(t.threadManager, info, false);
      }
    }
  }

  private boolean isStreamEventsEnabled() {
    // Side effect: each false result sets the events-suppressed status flag.
    if (!recordStreams) {
      contextImpl.getStatus().setEventsSuppressed(true);
      return false;
    }
    return true;
  }

  private void recordEvent(ProbeThreadManager threadManager, KafkaEventInfo info, boolean processing) {
    // The event needs eventRecording and a name other than the sentinel (compared by reference),
    // but the counters are updated regardless. Negative sizes are reported as 0, e.g. -1 becomes
    // 0. When processing is true, the payload duration is added to the listener time sum.
    if (eventRecording && info.name != UNRECORDED_EVENT_NAME) {
      ProbeEvent event = contextImpl.createEvent(threadManager, info, info.kind, null);
      event.setAdditionalData(PARTITION_INDEX, info.partition);
      event.setAdditionalData(KEY_SIZE_INDEX, Math.max(0, info.keySize));
      event.setAdditionalData(VALUE_SIZE_INDEX, Math.max(0, info.valueSize));
      if (info.name != null) {
        event.setDescription(contextImpl, info.name);
      }
      contextImpl.addEvent(threadManager, event);
    }
    if (processing) {
      eventCount.increment();
      executionTimeSum.add(info.getTime(BasePayloadInfo.DURATION));
    } else {
      otherEventCount.increment();
    }
  }

  @Override
  public void fillTelemetryData(TelemetryData data, long[] values) {
    long otherEventCount = this.otherEventCount.sumThenReset();
    long springEventCount = eventCount.sumThenReset();
    long timeSum = executionTimeSum.sumThenReset();

    values[0] = springEventCount;
    values[1] = otherEventCount;
    // The average uses integer division, e.g. 3 executions totalling 1000 give 333.
    if (springEventCount > 0) {
      values[2] = timeSum / springEventCount;
    } else {
      // no listener executions in this interval
      values[2] = Long.MIN_VALUE;
    }
  }






  /**
   * Payload for one record or one batch. kind is 0 for poll-time records, 1 for single listener
   * records and 2 for batch records. name holds the event-script label or null, while the hotspot
   * name goes into the descriptor.
   */
  public static class KafkaEventInfo extends BasePayloadInfo {

    final Integer partition;
    public final int kind;
    public final String name;
    final int keySize;
    final int valueSize;

    public KafkaEventInfo(String eventName, Integer partition, int keySize, int valueSize, int kind, String resolvedName) {
      super(ProbeHandler.getZendeNoDescriptor(eventName));
      this.partition = partition;
      this.keySize = keySize;
      this.valueSize = valueSize;
      this.kind = kind;
      name = resolvedName;
    }

    @Override
    public int getType() {
      return -49;
    }

  }

  /**
   * Per-thread probe state: the pending begin/end pair, thread role flags, poll depth, and a
   * reused list and adapter.
   */
  public static class ThreadState extends ProbeBase.ProbeStateBase<KafkaEventInfo> {

    // thread entry points: indices 0 and 1 are Spring listener consumers, the rest are Kafka Streams threads
    private static final String[] LISTENER_CLASSES = {
        KAFKA_LISTENER_CONSUMER_CLASS,
        SHARE_LISTENER_CONSUMER_CLASS,
        STREAM_THREAD_CLASS,
        STATE_UPDATER_THREAD_CLASS,
        GLOBAL_STREAM_THREAD_CLASS
    };
    /**
     * Index-aligned with LISTENER_CLASSES: entry i names the method to match for class i.
     */
    private static final String[] LISTENER_METHODS = {
        RUN_METHOD,
        RUN_METHOD,
        RUN_METHOD,
        RUN_METHOD,
        RUN_METHOD
    };

    /**
     * lastEvent is the entry pushed by the last begin; an interceptionId of 0 means no
     * interception is open.
     */
    public KafkaEventInfo lastEvent;
    public long interceptionId;
    private boolean springListener;
    private boolean streamThread;
    private boolean roleResolved;
    private int depth;
    private List<KafkaEventInfo> pendingEvents;
    private ConsumerRecordAdapter recordAdapter;

    public ThreadState(ProbeBase probeBase) {
      super(probeBase);
    }

    public boolean isSpringListener() {
      resolveThreadRole();
      return springListener;
    }

    public boolean isStreamThread() {
      resolveThreadRole();
      return streamThread;
    }

    /**
     * Threads whose start is recorded by the thread manager keep both flags at their current
     * values. Otherwise the stack is searched once: index 0 or 1 means a Spring listener, 2 or
     * higher a Streams thread, and any negative index leaves both false.
     */
    private void resolveThreadRole() {
      // resolved once per thread
      if (!roleResolved) {
        roleResolved = true;
        if (!threadManager.isRecordedStart()) {
          int classMethodIndex = ThreadLocalProvider.getInstance().findStackFrameIndex(LISTENER_CLASSES, LISTENER_METHODS);
          springListener = classMethodIndex == 0 || classMethodIndex == 1;
          streamThread = classMethodIndex >= 2;
        }
      }
    }

    /**
     * Setting either flag marks the role resolved, so a later isX call never overwrites it with
     * stack detection; exiting leaves the role resolved as false.
     */
    public void setSpringListener(boolean springListener) {
      this.springListener = springListener;
      roleResolved = true;
    }

    public void setStreamThread(boolean streamThread) {
      this.streamThread = streamThread;
      roleResolved = true;
    }

    /**
     * One adapter per thread, rebound on each call, so a script that keeps the returned reference
     * sees whatever record was bound last.
     */
    public ConsumerRecordAdapter adapterFor(Object record, KafkaContext accessor) {
      if (recordAdapter == null) {
        recordAdapter = new ConsumerRecordAdapter();
      }
      recordAdapter.bind(record, accessor);
      return recordAdapter;
    }

    public List<KafkaEventInfo> getPendingEvents() {
      // Created lazily so threads that never see a batch allocate no list.
      if (pendingEvents == null) {
        pendingEvents = new ArrayList<>();
      }
      return pendingEvents;
    }

    public void clearPendingEvents() {
      if (pendingEvents != null) {
        pendingEvents.clear();
      }
    }
  }

}
