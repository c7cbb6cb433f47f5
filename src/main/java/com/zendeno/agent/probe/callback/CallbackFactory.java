/*
 * Makes wrappers of one generated class (CallbackProbeFactory.createFactory).
 */
package com.zendeno.agent.probe.callback;

public interface CallbackFactory {
    /**
     * A wrapper that forwards to delegate and carries payload, data and type.
     */
    WrappedListener create(Object delegate, Object payload, Object data, int type);

    /**
     * The interface the wrappers implement, the one of the objects they wrap.
     */
    Class<?> getWrappedClass();
}
