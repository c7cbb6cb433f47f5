package com.zendeno.agent.probe.payload;

/**
 * A payload of a probe: its type and the descriptor that it is described by.
 */
public class Payload {
    private final int type;
    private final Object descriptor;

    public Payload(int type, Object descriptor) {
        this.type = type;
        this.descriptor = descriptor;
    }

    public int getType() {
        return type;
    }

    public Object getDescriptor() {
        return descriptor;
    }

    public String getDescription() {
        return descriptor == null ? null : descriptor.toString();
    }
}
