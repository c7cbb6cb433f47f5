/*
 * A listener that follows one subscription of a publisher that ThreadLocalProvider.wrapResult
 * wrapped: it gets the items and the end of the stream, and brackets the calls around it, the
 * publisher's own work (enterCallback) and the subscriber's (enterInnerCallback), each closed by
 * exitCallback with the value its enter gave.
 */
package com.zendeno.agent.util;

public interface Cancellable {
    int enterCallback();

    int enterInnerCallback();

    void exitCallback(int depth);

    void onValue(Object value);

    void onComplete();

    /**
     * The stream failed or was cancelled: nothing is recorded.
     */
    void discard();
}
