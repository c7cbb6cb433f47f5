/*
 * A payload: one operation a probe records as a hotspot, e.g. a socket read or a Kafka send. Its
 * descriptor names the hotspot (ProbeHandler.getZendeNoDescriptor, or the control object the
 * operation ran on) until a description replaces it. It carries its time (started by
 * ProbeHandler.fillTimingAndId or ProbeThreadManager.fillAsync, ended by calculateTime) and up to
 * two additional metrics (ProbeMetaData.addAdditionalPayloadMetric), e.g. the bytes read.
 */
package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.context.ProbeContext;

public abstract class BasePayloadInfo {
    /**
     * getTime's index of the start, in System.nanoTime.
     */
    public static final int START_TIME = 0;
    /**
     * getTime's index of the duration in nanoseconds.
     */
    public static final int DURATION = 4;
    /**
     * setAdditional's index of the first additional metric.
     */
    public static final int FIRST_METRIC = 10;

    private final Object descriptor;
    private String description;
    private long startTime;
    private long duration;
    private final long[] metricValues = new long[2];

    protected BasePayloadInfo(Object descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * The payload's type, a negative id per probe.
     */
    public abstract int getType();

    public void setDescription(ProbeContext context, String description) {
        this.description = description;
    }

    /**
     * The hotspot's name: the description if one was set, else the descriptor's name.
     */
    public String getDescription() {
        if (description != null || descriptor == null) {
            return description;
        }
        return descriptor.toString();
    }

    /**
     * Starts (or restarts) the payload's time now.
     */
    public void startTime() {
        startTime = System.nanoTime();
    }

    /**
     * Ends the payload's time now.
     */
    public void calculateTime(ProbeContext context) {
        duration = System.nanoTime() - startTime;
    }

    /**
     * Drops the payload's time: it counts as an operation without a duration.
     */
    public void discardTime() {
        duration = 0;
    }

    /**
     * START_TIME or DURATION.
     */
    public long getTime(int index) {
        switch (index) {
            case START_TIME:
                return startTime;
            case DURATION:
                return duration;
            default:
                throw new IllegalArgumentException("no time " + index);
        }
    }

    /**
     * Takes the time of source, a payload that covers count operations, as one of them: its start
     * and a count-th of its duration.
     */
    public void copyData(BasePayloadInfo source, int count) {
        startTime = source.startTime;
        duration = source.duration / Math.max(count, 1);
    }

    /**
     * Sets an additional metric: index 10 is the first metric, 11 the second; value counts for
     * count operations.
     */
    public void setAdditional(int index, int value, int count) {
        metricValues[index - FIRST_METRIC] = value;
    }

    public long getAdditionalValue(int index) {
        return metricValues[index - FIRST_METRIC];
    }
}
