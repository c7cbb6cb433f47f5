/*
 * One event of a probe: an operation (named after its payload, with its length) or the opening
 * or closing of a control object. Events of operations carry the additional data columns of the
 * probe's metadata (ProbeMetaData.addAdditionalData). Made by the probe context, recorded with
 * ProbeContext.addEvent.
 */
package com.zendeno.agent.probe.events;

import com.zendeno.agent.probe.context.ProbeContext;

import java.util.Arrays;
import java.util.List;

public class ProbeEvent {
    private final boolean operation;
    private final int type;
    private final String typeName;
    private final long duration;
    private final int count;
    private final Object[] additionalData;
    private String description;
    private int length;

    /**
     * operation: an event of an operation, whose type indexes the metadata's custom type names,
     * not an open or close event; typeName: the name of the event's type as shown; count: how many
     * operations the event stands for (a close event of a control object that was never open has
     * 0).
     */
    public ProbeEvent(boolean operation, int type, String typeName, String description, long duration,
                      int count, int additionalDataColumns) {
        this.operation = operation;
        this.type = type;
        this.typeName = typeName;
        this.description = description;
        this.duration = duration;
        this.count = count;
        additionalData = new Object[additionalDataColumns];
    }

    public boolean isOperation() {
        return operation;
    }

    public int getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * The duration of the event's payload in nanoseconds, 0 for other events.
     */
    public long getDuration() {
        return duration;
    }

    public int getCount() {
        return count;
    }

    /**
     * Sets the value of the index-th additional data column: a number, or a list.
     */
    public void setAdditionalData(int index, Object value) {
        additionalData[index] = value;
    }

    public List<Object> getAdditionalData() {
        return Arrays.asList(additionalData);
    }

    public void setDescription(ProbeContext context, String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The number of bytes (or other units) the operation moved.
     */
    public void setLength(int length) {
        this.length = length;
    }

    public int getLength() {
        return length;
    }
}
