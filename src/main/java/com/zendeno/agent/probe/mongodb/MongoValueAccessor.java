/*
 * The factory of the wrappers that the probe puts around a driver's callbacks, or null for a
 * driver whose callbacks are not wrapped.
 */
package com.zendeno.agent.probe.mongodb;

import com.zendeno.agent.probe.callback.CallbackFactory;

public interface MongoValueAccessor {
    CallbackFactory getCallbackFactory();
}
