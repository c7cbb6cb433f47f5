/*
 * A payload node with a fixed label that folds incoming payloads into merged entries, one for each
 * pair of description and type. mergePayload scans the existing entries linearly and creates a new
 * MergedPayload only when none matches. Repeated payloads with the same description and type
 * therefore accumulate in one entry.
 */
package com.zendeno.core.nodes.payload;

import com.zendeno.agent.probe.payload.MergedPayload;
import com.zendeno.agent.probe.payload.Payload;
import com.zendeno.core.data.PayloadNode;
import com.zendeno.core.nodes.Labeled;
import com.zendeno.core.nodes.NodeKinds;

import java.util.Objects;

public class MethodPayloadCollector extends PayloadNode implements Labeled {
    private String label;

    public MethodPayloadCollector(String label) {
        super(NodeKinds.PAYLOAD, (short) 0);
        this.label = label;
    }

    @Override
    public String getLabel() {
        return this.label;
    }

    public void mergePayload(Payload payload) {
        MergedPayload merged = findPayload(payload);
        if (merged == null) {
            merged = new MergedPayload(payload.getType(), payload.getDescriptor());
            addPayload(merged);
        }
        // Runs for both new and existing entries, so a freshly created entry also absorbs the
        // payload that caused its creation.
        merged.merge(payload);
    }

    private MergedPayload findPayload(Payload payload) {
        for (MergedPayload next : getPayloads()) {
            if (Objects.equals(next.getDescription(), payload.getDescription()) && next.getType() == payload.getType()) {
                return next;
            }
        }
        return null;
    }
}
