package com.zendeno.core.nodes;

/**
 * The kinds of nodes.
 */
public final class NodeKinds {
    public static final int PAYLOAD = 1;

    private NodeKinds() {
    }
}
