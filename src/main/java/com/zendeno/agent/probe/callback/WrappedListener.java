/*
 * A wrapper that CallbackProbeFactory generates around a library's listener or callback: it
 * forwards every call to the wrapped object and carries what the probe attached to it.
 */
package com.zendeno.agent.probe.callback;

public interface WrappedListener {
    /**
     * The probe's payload, e.g. the payload of the operation the callback completes.
     */
    Object __ejt_getPayload();

    /**
     * Data the probe keeps for the callback, e.g. the record sent.
     */
    Object __ejt_getData();

    /**
     * The kind of wrapper, as the probe numbers them.
     */
    int __ejt_getType();
}
