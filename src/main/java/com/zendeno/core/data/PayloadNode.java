package com.zendeno.core.data;

import com.zendeno.agent.probe.payload.MergedPayload;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of a kind that holds merged payloads.
 */
public class PayloadNode {
    private final int kind;
    private final short flags;
    private final List<MergedPayload> payloads = new ArrayList<>();

    public PayloadNode(int kind, short flags) {
        this.kind = kind;
        this.flags = flags;
    }

    public void addPayload(MergedPayload payload) {
        payloads.add(payload);
    }

    public List<MergedPayload> getPayloads() {
        return payloads;
    }
}
