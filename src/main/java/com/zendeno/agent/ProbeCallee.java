/*
 * Entry of the code woven into intercepted methods. Its switch turns probe recording on and off
 * for all probes at once. The woven code reaches a probe through the handler name of the
 * interception definition: each probe class registers, per handler name, the probe methods that
 * run at entry and exit of the intercepted method (registerHandler). The weaver adds each
 * definition of each probe (addInterception) and weaves its id into the intercepted method, which
 * calls enter at entry and exit at every exit. Threads of the profiler itself (_zendeno*) are not
 * recorded, nor the intercepted calls that a handler makes.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.util.InterceptionDefinition;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class ProbeCallee {
    static volatile boolean probeRecording;

    private static final Map<String, Handler<?>> handlers = new ConcurrentHashMap<>();
    private static final List<Interception> interceptions = new CopyOnWriteArrayList<>();
    private static final ThreadLocal<boolean[]> inHandler = ThreadLocal.withInitial(() -> new boolean[1]);

    /**
     * One call of an intercepted method as a handler gets it: the receiver (null for a static
     * method and at the entry of a constructor), the arguments the definition passes (captured ones
     * at entry, after arguments at exit; all for a definition that names none), the result or
     * throwable (at exit), N of a handler name that ends in _N (-1 for none), and the suffix after
     * the handler name's last '_' (e.g. "drop" of "dbOpAsync_drop"; null for none).
     */
    public record Call(Object target, Object[] arguments, Object result, Throwable throwable, int index,
                       String suffix) {
        public Call(Object target, Object[] arguments, Object result, Throwable throwable, int index) {
            this(target, arguments, result, throwable, index, null);
        }
    }

    /**
     * A definition of a probe as the woven code calls it, with the handler name split into the
     * name without its _ suffix, the suffix and its number.
     */
    private static final class Interception {
        final ProbeContext context;
        final InterceptionDefinition definition;
        final String handlerName;
        final String suffix;
        final int index;
        private volatile Handler<ProbeBase> handler;

        Interception(ProbeContext context, InterceptionDefinition definition) {
            this.context = context;
            this.definition = definition;
            String name = definition.getHandler();
            int separator = name.lastIndexOf('_');
            handlerName = separator > 0 ? name.substring(0, separator) : name;
            suffix = separator > 0 ? name.substring(separator + 1) : null;
            index = suffix != null && !suffix.isEmpty() && suffix.chars().allMatch(Character::isDigit)
                    ? Integer.parseInt(suffix) : -1;
        }

        /**
         * The handler registered under the full handler name, else under the name without its
         * suffix; null for none.
         */
        @SuppressWarnings("unchecked")
        Handler<ProbeBase> handler() {
            if (handler == null) {
                Class<?> probeClass = context.getProbe().getClass();
                Handler<?> found = getHandler(probeClass, definition.getHandler());
                handler = (Handler<ProbeBase>) (found != null ? found : getHandler(probeClass, handlerName));
            }
            return handler;
        }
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
     * Registers what the handler name runs on probes of the class: the name without its _ suffix
     * serves all suffixes, a full name with a suffix only that one.
     */
    public static <P extends ProbeBase> void registerHandler(Class<P> probeClass, String handlerName,
                                                             Handler<P> handler) {
        handlers.put(probeClass.getName() + '#' + handlerName, handler);
    }

    /**
     * Adds a definition of the probe of the context, whose calls the woven code passes to the
     * handler of its handler name, and gives its id for enter and exit.
     */
    public static int addInterception(ProbeContext context, InterceptionDefinition definition) {
        synchronized (interceptions) {
            interceptions.add(new Interception(context, definition));
            return interceptions.size() - 1;
        }
    }

    /**
     * Called by the woven code at the entry of an intercepted method with all its arguments (the
     * receiver is null for a static method and at the entry of a constructor). The handler's
     * return value, if not null, replaces the definition's callback parameter in arguments, which
     * the woven code passes on to the method. Gives what the woven code passes back to exit: null
     * when the handler did not run, so exit won't either.
     */
    public static Object enter(int interception, Object target, Object[] arguments) {
        if (!probeRecording || Thread.currentThread().getName().startsWith("_zendeno")) {
            return null;
        }
        boolean[] running = inHandler.get();
        if (running[0]) {
            return null;
        }
        Interception call = interceptions.get(interception);
        Handler<ProbeBase> handler = call.handler();
        if (handler == null) {
            return null;
        }
        running[0] = true;
        try {
            InterceptionDefinition definition = call.definition;
            Object replacement = handler.enter(call.context.getProbe(), new Call(target,
                    select(arguments, definition.getCapturedArguments()), null, null, call.index, call.suffix));
            int parameter = definition.getCallbackParameter();
            if (replacement != null && parameter >= 0 && parameter < arguments.length) {
                arguments[parameter] = replacement;
            }
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        } finally {
            running[0] = false;
        }
        return call;
    }

    /**
     * Called by the woven code at every exit of an intercepted method, normal (with the result,
     * boxed; null for void) or by a throwable, with the interception's id and what enter gave, and
     * all arguments. Gives the result the method returns: the handler's return value if not null,
     * else result.
     */
    public static Object exit(int interception, Object entered, Object target, Object[] arguments, Object result,
                              Throwable throwable) {
        if (entered == null) {
            return result;
        }
        boolean[] running = inHandler.get();
        Interception call = (Interception) entered;
        running[0] = true;
        try {
            Object replacement = call.handler().exit(call.context.getProbe(), new Call(target,
                    select(arguments, call.definition.getAfterArguments()), result, throwable, call.index,
                    call.suffix));
            if (replacement != null) {
                return replacement;
            }
        } catch (Throwable e) {
            ProbeHandler.handleThrowable(e);
        } finally {
            running[0] = false;
        }
        return result;
    }

    private static Object[] select(Object[] arguments, int[] indexes) {
        if (indexes == null) {
            return arguments;
        }
        Object[] selected = new Object[indexes.length];
        for (int i = 0; i < indexes.length; i++) {
            selected[i] = arguments[indexes[i]];
        }
        return selected;
    }

    /**
     * Registers a handler that runs enter at entry and exit at exit (either may be null) and
     * replaces no value.
     */
    public static <P extends ProbeBase> void registerHandler(Class<P> probeClass, String handlerName,
                                                             BiConsumer<P, Call> enter, BiConsumer<P, Call> exit) {
        registerHandler(probeClass, handlerName, new Handler<P>() {
            @Override
            public Object enter(P probe, Call call) {
                if (enter != null) {
                    enter.accept(probe, call);
                }
                return null;
            }

            @Override
            public Object exit(P probe, Call call) {
                if (exit != null) {
                    exit.accept(probe, call);
                }
                return null;
            }
        });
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
