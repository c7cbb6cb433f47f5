package com.zendeno.agent.probe.payload;

/**
 * The payloads of one type and description, merged into one: it counts the payloads merged.
 */
public class MergedPayload extends Payload {
    private int count;

    public MergedPayload(int type, Object descriptor) {
        super(type, descriptor);
    }

    public void merge(Payload payload) {
        count++;
    }

    public int getCount() {
        return count;
    }
}
