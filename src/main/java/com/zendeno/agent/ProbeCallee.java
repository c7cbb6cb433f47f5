/*
 * Entry of the code woven into intercepted methods. Its switch turns probe recording on and off
 * for all probes at once. The woven code reaches a probe through the handler name of the
 * interception definition: each probe class registers, per handler name, the probe methods that
 * run at entry and exit of the intercepted method (registerHandler).
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeBase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProbeCallee {
    static volatile boolean probeRecording;

    private static final Map<String, Handler<?>> handlers = new ConcurrentHashMap<>();

    /**
     * One call of an intercepted method as a handler gets it: the receiver (null for a static
     * method), the arguments the definition passes (captured ones at entry, after arguments at
     * exit), the result or throwable (at exit), and N of a handler name that ends in _N (-1 for
     * none).
     */
    public record Call(Object target, Object[] arguments, Object result, Throwable throwable, int index) {
    }

    /**
     * The probe methods one handler name runs. enter runs at entry and gives the value that
     * replaces the definition's callback parameter, null to keep it; exit runs at every exit,
     * normal or by a throwable, and gives the value that replaces the result, null to keep it.
     */
    public interface Handler<P extends ProbeBase> {
        default Object enter(P probe, Call call) {
            return null;
        }

        default Object exit(P probe, Call call) {
            return null;
        }
    }

    private ProbeCallee() {
    }

    public static void setProbeRecording(boolean recording) {
        probeRecording = recording;
    }

    /**
     * Registers what the handler name (without an _N suffix) runs on probes of the class.
     */
    public static <P extends ProbeBase> void registerHandler(Class<P> probeClass, String handlerName,
                                                             Handler<P> handler) {
        handlers.put(probeClass.getName() + '#' + handlerName, handler);
    }

    /**
     * The handler registered for the probe's class, or for its nearest superclass with one, and
     * the handler name (without an _N suffix); null for none.
     */
    static Handler<?> getHandler(Class<?> probeClass, String handlerName) {
        for (Class<?> c = probeClass; c != null; c = c.getSuperclass()) {
            Handler<?> handler = handlers.get(c.getName() + '#' + handlerName);
            if (handler != null) {
                return handler;
            }
        }
        return null;
    }
}
