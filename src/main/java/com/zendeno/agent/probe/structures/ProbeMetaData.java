/*
 * What a probe records and how it is shown, built by the probe's getMetaData: whether it records
 * payloads (hotspots), events and telemetry, the names of its event types, the additional data of
 * its events and payloads, and its telemetries in groups. Telemetries are either custom (the
 * probe samples them, TelemetryProvider) or computed by the agent from the probe's events: counts
 * and throughput per interval of the events of some types, and the number of open control
 * objects.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.data.ProbeSummaryMode;

import java.util.ArrayList;
import java.util.List;

public class ProbeMetaData {
    /**
     * Where the values of a telemetry come from.
     */
    public enum Source {
        CUSTOM,
        EVENT_COUNT,
        THROUGHPUT,
        OPEN_CONTROL_OBJECTS
    }

    /**
     * A telemetry: its group, name and source, and for counts and throughput the event types it
     * sums up.
     */
    public record Telemetry(String group, String name, Source source, int[] eventTypes) {
    }

    /**
     * How the probe's events are shown: the names of the types of its open events, and their
     * summary.
     */
    public static class EventMetaData {
        private String[] typeNames = new String[0];
        private ProbeSummaryMode summaryMode;

        public void setTypeNames(String[] typeNames) {
            this.typeNames = typeNames;
        }

        public void setSummaryMode(ProbeSummaryMode summaryMode) {
            this.summaryMode = summaryMode;
        }

        /**
         * The type's name and a colon, to start an event description with, or "" for a type
         * without a name.
         */
        public String getPrefix(int type) {
            return type >= 0 && type < typeNames.length ? typeNames[type] + ": " : "";
        }
    }

    private final String name;
    private final EventMetaData eventMetaData = new EventMetaData();
    private final List<Telemetry> telemetries = new ArrayList<>();
    private final List<String> additionalDataNames = new ArrayList<>();
    private final List<String> payloadMetricNames = new ArrayList<>();
    private final List<String> sumGroups = new ArrayList<>();
    private String[] customTypeNames = new String[0];
    private String telemetryGroup;
    private String openTypeName;
    private String closeTypeName;
    private boolean payload;
    private boolean events;
    private boolean telemetry;
    private boolean controlObjectView;
    private boolean deferredOperations;
    private boolean async;
    private boolean untimed;
    private boolean partiallyTimed;

    private ProbeMetaData(String name) {
        this.name = name;
    }

    /**
     * name: the probe's name as shown, e.g. "Sockets".
     */
    public static ProbeMetaData create(String name) {
        return new ProbeMetaData(name);
    }

    public String getName() {
        return name;
    }

    public ProbeMetaData payload(boolean payload) {
        this.payload = payload;
        return this;
    }

    public ProbeMetaData events(boolean events) {
        this.events = events;
        return this;
    }

    public ProbeMetaData telemetry(boolean telemetry) {
        this.telemetry = telemetry;
        return this;
    }

    /**
     * Whether the events are shown by control object (e.g. per socket).
     */
    public ProbeMetaData controlObjectView(boolean controlObjectView) {
        this.controlObjectView = controlObjectView;
        return this;
    }

    /**
     * The name of the events that open a control object.
     */
    public ProbeMetaData openTypeName(String openTypeName) {
        this.openTypeName = openTypeName;
        return this;
    }

    public ProbeMetaData closeTypeName(String closeTypeName) {
        this.closeTypeName = closeTypeName;
        return this;
    }

    /**
     * Whether payloads may complete after the call that started them.
     */
    public ProbeMetaData deferredOperations(boolean deferredOperations) {
        this.deferredOperations = deferredOperations;
        return this;
    }

    public ProbeMetaData async(boolean async) {
        this.async = async;
        return this;
    }

    public ProbeMetaData untimed(boolean untimed) {
        this.untimed = untimed;
        return this;
    }

    public ProbeMetaData partiallyTimed(boolean partiallyTimed) {
        this.partiallyTimed = partiallyTimed;
        return this;
    }

    public String getOpenTypeName() {
        return openTypeName;
    }

    public String getCloseTypeName() {
        return closeTypeName;
    }

    /**
     * The names of the types of the probe's events; an event's type is an index into them.
     */
    public void customTypeNames(String... customTypeNames) {
        this.customTypeNames = customTypeNames;
    }

    public String[] getCustomTypeNames() {
        return customTypeNames;
    }

    public EventMetaData getEventMetaData() {
        return eventMetaData;
    }

    /**
     * Adds a column of additional data to the events: the i-th column added is filled by
     * ProbeEvent.setAdditionalData(i, ...).
     */
    public void addAdditionalData(String name, AdditionalDataType type) {
        additionalDataNames.add(name);
    }

    public List<String> getAdditionalDataNames() {
        return additionalDataNames;
    }

    /**
     * Adds a metric to the payloads: the first metric added is BasePayloadInfo.setAdditional's
     * index 10, the second 11.
     */
    public void addAdditionalPayloadMetric(String name, PayloadUnit unit, String suffix) {
        payloadMetricNames.add(name);
    }

    /**
     * eventType: the type of the events whose operations the metric measures.
     */
    public void addAdditionalPayloadMetric(String name, PayloadUnit unit, String suffix, int eventType) {
        payloadMetricNames.add(name);
    }

    public List<String> getPayloadMetricNames() {
        return payloadMetricNames;
    }

    /**
     * Starts the group that the telemetries added next belong to.
     */
    public void startTelemetryGroup(String name) {
        telemetryGroup = name;
    }

    /**
     * stacked: the group's telemetries are shown stacked; percent: as shares of their sum.
     */
    public void startTelemetryGroup(String name, boolean stacked, boolean percent) {
        telemetryGroup = name;
    }

    /**
     * A telemetry the probe samples itself (TelemetryProvider.fillTelemetryData); the values it
     * fills are in the order of these calls.
     */
    public void addCustomTelemetry(String name, TelemetryKind kind, int scale, String id, boolean shown) {
        telemetries.add(new Telemetry(telemetryGroup, name, Source.CUSTOM, null));
    }

    /**
     * The number of events of the given types per sampling interval.
     */
    public void addCountTelemetry(String name, int[] eventTypes, String id, boolean shown) {
        telemetries.add(new Telemetry(telemetryGroup, name, Source.EVENT_COUNT, eventTypes));
    }

    /**
     * The lengths of the events of the given types, summed per sampling interval, per second.
     */
    public void addThroughputTelemetry(String name, int[] eventTypes, String id, boolean shown,
                                       boolean bytes) {
        telemetries.add(new Telemetry(telemetryGroup, name, Source.THROUGHPUT, eventTypes));
    }

    /**
     * The number of control objects that are open.
     */
    public void addOpenControlObjectTelemetry(String name, String id) {
        telemetries.add(new Telemetry(telemetryGroup, name, Source.OPEN_CONTROL_OBJECTS, null));
    }

    public List<Telemetry> getTelemetries() {
        return telemetries;
    }

    /**
     * A sum over the events of the given types in the event summary.
     */
    public void addSumGroup(String name, int[] eventTypes) {
        sumGroups.add(name);
    }
}
