/*
 * One probe as the agent runs it: the probe, its id and name, its settings and what it recorded.
 * Payloads are summed up into hotspots by description (count, total time, additional metrics);
 * events are kept in order. Control objects (e.g. sockets) are opened and closed by open and close
 * events; objects associated with one (e.g. a socket's streams) stand for it. The telemetries of
 * the probe's metadata are sampled from the events of each interval and, for custom telemetries,
 * from the probe (TelemetryProvider).
 */
package com.zendeno.agent.probe.context;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.TelemetryProvider;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.settings.ProbeSettings;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.telemetry.TelemetryData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ProbeContext {
    private final ProbeBase probe;
    private final int probeId;
    private final String name;
    private final ProbeSettings settings;
    private final boolean hidden;
    private final ProbeMetaData metaData;
    private final TelemetryData telemetryData;
    private final Map<String, Hotspot> hotspots = new LinkedHashMap<>();
    private final List<ProbeEvent> events = new ArrayList<>();
    private final Map<Object, ControlObject> controlObjects = new WeakHashMap<>();
    private final Map<Object, ControlObject> associations = new WeakHashMap<>();
    private final PayloadStack payloadStack = new PayloadStack();
    private final Status status = new Status();
    private final ThreadLocal<CurrentContext> currentContext = ThreadLocal.withInitial(CurrentContext::new);
    private long[] intervalCounts = new long[0];
    private long[] intervalLengths = new long[0];
    private long intervalStart = System.nanoTime();
    private int openControlObjects;

    /**
     * hidden: a probe that is not listed to the user.
     */
    public ProbeContext(ProbeBase probe, int probeId, String name, ProbeSettings settings,
                        boolean hidden) {
        this.probe = probe;
        this.probeId = probeId;
        this.name = name;
        this.settings = settings;
        this.hidden = hidden;
        metaData = probe != null ? probe.getMetaData() : ProbeMetaData.create(name);
        List<String> telemetryNames = new ArrayList<>();
        for (ProbeMetaData.Telemetry telemetry : metaData.getTelemetries()) {
            telemetryNames.add(telemetry.name());
        }
        telemetryData = new TelemetryData(telemetryNames);
    }

    /**
     * A hotspot: the payloads with one description.
     */
    public static class Hotspot {
        private final String description;
        private long count;
        private long totalTime;
        private final long[] metricValues = new long[2];

        Hotspot(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public long getCount() {
            return count;
        }

        /**
         * In nanoseconds.
         */
        public long getTotalTime() {
            return totalTime;
        }

        /**
         * The sum of an additional metric, by setAdditional's index (10 or 11).
         */
        public long getAdditionalValue(int index) {
            return metricValues[index - BasePayloadInfo.FIRST_METRIC];
        }
    }

    /**
     * An object whose opening and closing the probe records, e.g. a socket, under a name.
     */
    public static class ControlObject {
        private final String name;
        private boolean open;

        ControlObject(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * The payloads whose calls run on the current thread.
     */
    public class PayloadStack {
        /**
         * Starts the payload's time: it belongs to the call that is frames levels up the current
         * thread's stack, the intercepted method.
         */
        public void push(BasePayloadInfo payload, int frames) {
            ProbeHandler.fillTimingAndId(ProbeContext.this, payload);
        }
    }

    /**
     * What the probe tells the front end about its recording.
     */
    public static class Status {
        private volatile boolean eventsSuppressed;

        /**
         * Some events were not recorded because the probe's settings exclude them.
         */
        public void setEventsSuppressed(boolean eventsSuppressed) {
            this.eventsSuppressed = eventsSuppressed;
        }
    }

    /**
     * The current thread's place in the probe's recording.
     */
    public static class CurrentContext {
        private boolean recorded;

        /**
         * The current call is recorded as a whole, so operations inside it need no payloads of
         * their own.
         */
        public void setRecorded(boolean recorded) {
            this.recorded = recorded;
        }
    }

    public ProbeBase getProbe() {
        return probe;
    }

    public int getProbeId() {
        return probeId;
    }

    public String getName() {
        return name;
    }

    public ProbeSettings getSettings() {
        return settings;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isRecording() {
        return settings.isRecording();
    }

    public ProbeMetaData getMetaData() {
        return metaData;
    }

    public PayloadStack getPayloadStack() {
        return payloadStack;
    }

    public Status getStatus() {
        return status;
    }

    public CurrentContext getCurrentContext() {
        return currentContext.get();
    }

    /**
     * Records a payload in the hotspot of its description.
     */
    public synchronized void addPayload(BasePayloadInfo payload) {
        Hotspot hotspot = hotspots.computeIfAbsent(String.valueOf(payload.getDescription()), Hotspot::new);
        hotspot.count++;
        hotspot.totalTime += payload.getTime(BasePayloadInfo.DURATION);
        for (int i = 0; i < hotspot.metricValues.length; i++) {
            hotspot.metricValues[i] += payload.getAdditionalValue(BasePayloadInfo.FIRST_METRIC + i);
        }
    }

    /**
     * Records the payload of a deferred operation that completed, its time already ended.
     */
    public void releaseEvent(BasePayloadInfo payload) {
        addPayload(payload);
    }

    /**
     * Ends the payload's time and records it.
     */
    public void completeEvent(ProbeThreadManager threadManager, BasePayloadInfo payload) {
        payload.calculateTime(this);
        addPayload(payload);
    }

    public synchronized List<Hotspot> getHotspots() {
        return new ArrayList<>(hotspots.values());
    }

    public synchronized void clearPayloads() {
        hotspots.clear();
    }

    /**
     * An event for an operation of the payload, of the given type (an index into the metadata's
     * custom type names), on the control object (or null).
     */
    public ProbeEvent createEvent(ProbeThreadManager threadManager, BasePayloadInfo payload, int type,
                                  Object controlObject) {
        String[] typeNames = metaData.getCustomTypeNames();
        return new ProbeEvent(true, type, type >= 0 && type < typeNames.length ? typeNames[type] : null,
                payload.getDescription(), payload.getTime(BasePayloadInfo.DURATION), 1,
                metaData.getAdditionalDataNames().size());
    }

    /**
     * Opens a control object for object under the name and gives the open event, of the given
     * type (an index into the event metadata's type names).
     */
    public synchronized ProbeEvent createOpenEvent(ProbeThreadManager threadManager, String name,
                                                   Object object, int type, Object parent) {
        ControlObject controlObject = new ControlObject(name != null ? name : String.valueOf(object));
        controlObject.open = true;
        openControlObjects++;
        controlObjects.put(object, controlObject);
        return new ProbeEvent(false, type, metaData.getOpenTypeName(), controlObject.name, 0, 1, 0);
    }

    /**
     * Closes the control object of object and gives the close event. Its count is 0 when the
     * control object was not open.
     */
    public synchronized ProbeEvent createCloseEvent(ProbeThreadManager threadManager, Object object) {
        ControlObject controlObject = lookUp(object);
        boolean wasOpen = controlObject != null && controlObject.open;
        if (wasOpen) {
            controlObject.open = false;
            openControlObjects--;
        }
        return new ProbeEvent(false, -1, metaData.getCloseTypeName(),
                controlObject != null ? controlObject.name : String.valueOf(object), 0, wasOpen ? 1 : 0, 0);
    }

    /**
     * The control object of object, or of the object it is associated with. Without one, create
     * makes one named after the object, else null is given. kind: the type of the operation that
     * asks, -1 for a plain look-up.
     */
    public synchronized Object getControlObject(ProbeThreadManager threadManager, Object object, int kind,
                                                boolean create) {
        ControlObject controlObject = lookUp(object);
        if (controlObject == null && create) {
            controlObject = new ControlObject(String.valueOf(object));
            controlObjects.put(object, controlObject);
        }
        return controlObject;
    }

    /**
     * Lets object stand for the control object of owner, e.g. a socket's stream for the socket.
     * createMissing: owner gets a control object if it has none; replace: an earlier association of
     * object gives way.
     */
    public synchronized void associateObjects(Object owner, Object object, boolean createMissing,
                                              boolean replace) {
        if (!replace && associations.containsKey(object)) {
            return;
        }
        ControlObject controlObject = (ControlObject) getControlObject(null, owner, -1, createMissing);
        if (controlObject != null) {
            associations.put(object, controlObject);
        }
    }

    private ControlObject lookUp(Object object) {
        ControlObject controlObject = controlObjects.get(object);
        return controlObject != null ? controlObject : associations.get(object);
    }

    /**
     * Records an event and counts an operation's for the telemetries of this interval.
     */
    public synchronized void addEvent(ProbeThreadManager threadManager, ProbeEvent event) {
        events.add(event);
        int type = event.getType();
        if (event.isOperation() && type >= 0) {
            if (type >= intervalCounts.length) {
                intervalCounts = Arrays.copyOf(intervalCounts, type + 1);
                intervalLengths = Arrays.copyOf(intervalLengths, type + 1);
            }
            intervalCounts[type] += event.getCount();
            intervalLengths[type] += event.getLength();
        }
    }

    public synchronized List<ProbeEvent> getEvents() {
        return new ArrayList<>(events);
    }

    public TelemetryData getTelemetryData() {
        return telemetryData;
    }

    /**
     * Samples the probe's telemetries for the interval since the last sample and adds the values
     * to the telemetry data. Throughput is per second.
     */
    public void sampleTelemetry() {
        List<ProbeMetaData.Telemetry> telemetries = metaData.getTelemetries();
        long[] values = new long[telemetries.size()];
        long[] custom = new long[(int) telemetries.stream()
                .filter(telemetry -> telemetry.source() == ProbeMetaData.Source.CUSTOM).count()];
        Arrays.fill(custom, Long.MIN_VALUE);
        if (custom.length > 0 && probe instanceof TelemetryProvider provider) {
            provider.fillTelemetryData(telemetryData, custom);
        }
        synchronized (this) {
            long now = System.nanoTime();
            long interval = Math.max(now - intervalStart, 1);
            int customIndex = 0;
            for (int i = 0; i < values.length; i++) {
                ProbeMetaData.Telemetry telemetry = telemetries.get(i);
                switch (telemetry.source()) {
                    case CUSTOM -> values[i] = custom[customIndex++];
                    case EVENT_COUNT -> values[i] = sum(intervalCounts, telemetry.eventTypes());
                    case THROUGHPUT -> values[i] = sum(intervalLengths, telemetry.eventTypes())
                            * 1_000_000_000L / interval;
                    case OPEN_CONTROL_OBJECTS -> values[i] = openControlObjects;
                }
            }
            Arrays.fill(intervalCounts, 0);
            Arrays.fill(intervalLengths, 0);
            intervalStart = now;
        }
        telemetryData.addSample(values);
    }

    private static long sum(long[] perType, int[] types) {
        long sum = 0;
        for (int type : types) {
            if (type < perType.length) {
                sum += perType[type];
            }
        }
        return sum;
    }
}
