/*
 * A node of the payloads a probe builds on one thread: the intercepted call that runs, with the
 * payload it records (or none), under the node of the call it runs in. The opener is what opened
 * the node, so that only the matching exit closes it.
 */
package com.zendeno.agent.probe.structures;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class PayloadNode {
    private final PayloadNode parent;
    private final Object opener;
    private BasePayloadInfo payload;

    /**
     * parent: the node of the enclosing call, null for a thread's root.
     */
    public PayloadNode(PayloadNode parent, Object opener) {
        this.parent = parent;
        this.opener = opener;
    }

    public PayloadNode getParent() {
        return parent;
    }

    public Object getOpener() {
        return opener;
    }

    public BasePayloadInfo getPayload() {
        return payload;
    }

    public void setPayload(BasePayloadInfo payload) {
        this.payload = payload;
    }
}
