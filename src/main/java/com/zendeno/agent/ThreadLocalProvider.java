/*
 * Thread and module services of the agent: running agent work outside the application's context,
 * opening JDK packages to the agent, thread dumps, and the per-thread and shared state of the
 * probes, with what they ask about the current thread's stack.
 */
package com.zendeno.agent;

import com.zendeno.agent.util.Cancellable;
import com.zendeno.agent.util.logging.DefaultLog;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Flow;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Supplier;

public class ThreadLocalProvider {
    private static final ThreadLocalProvider INSTANCE = new ThreadLocalProvider();

    private ThreadLocalProvider() {
    }

    public static ThreadLocalProvider getInstance() {
        return INSTANCE;
    }

    /**
     * Exports the package pkg of clz's module to the agent's module. Goes through the JDK's
     * internal jdk.internal.module.Modules, which must be exported to the agent.
     */
    public void addExports(Class<?> clz, String pkg) throws ReflectiveOperationException {
        Class<?> modules = Class.forName("jdk.internal.module.Modules");
        Method addExports = modules.getMethod("addExports", Module.class, String.class, Module.class);
        addExports.invoke(null, clz.getModule(), pkg, ThreadLocalProvider.class.getModule());
    }

    /**
     * Runs the action with the agent's class loader as the context class loader, so threads it
     * creates don't hold on to the caller's class loader. Returns the action's result.
     */
    public Object execute(Supplier<?> action) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(ThreadLocalProvider.class.getClassLoader());
        try {
            return action.get();
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /**
     * Writes the stack of every live thread to the agent log under the tag and returns the number
     * of threads dumped. Without otherClassLoaders, only threads whose context class loader is the
     * agent's, or none, are dumped.
     */
    public long dumpThreads(String tag, boolean otherClassLoaders) {
        ClassLoader agentLoader = ThreadLocalProvider.class.getClassLoader();
        StringBuilder dump = new StringBuilder("Thread dump " + tag);
        long count = 0;
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            ClassLoader loader = thread.getContextClassLoader();
            if (!otherClassLoaders && loader != null && loader != agentLoader) {
                continue;
            }
            dump.append("\n\"").append(thread.getName()).append("\" ").append(thread.getState());
            for (StackTraceElement frame : entry.getValue()) {
                dump.append("\n    at ").append(frame);
            }
            count++;
        }
        DefaultLog.INSTANCE.info(dump.toString());
        return count;
    }

    /**
     * A thread local whose value on each thread starts as the supplier's.
     */
    public <T> ThreadLocal<T> createThreadLocal(Supplier<? extends T> initialValue) {
        return ThreadLocal.withInitial(initialValue);
    }

    /**
     * A counter that many threads add to without contention.
     */
    public LongAdder createLongAdder() {
        return new LongAdder();
    }

    /**
     * Wraps a publisher (a java.util.concurrent.Flow.Publisher; any other result is given back as
     * it is) so that each subscription is followed by a listener from the factory, made when the
     * subscriber subscribes: it gets each item, the completion, and discard on an error or a
     * cancel. The publisher's own work (subscribe, request, cancel) runs inside enterCallback, the
     * subscriber's callbacks inside enterInnerCallback. A null listener leaves the subscription
     * alone.
     */
    public Object wrapResult(Object result, Supplier<? extends Cancellable> listenerFactory) {
        if (!(result instanceof Flow.Publisher<?> publisher)) {
            return result;
        }
        return (Flow.Publisher<Object>) subscriber -> {
            Cancellable listener = listenerFactory.get();
            if (listener == null) {
                publisher.subscribe(subscriber);
                return;
            }
            int depth = listener.enterCallback();
            try {
                publisher.subscribe(new FollowedSubscriber(subscriber, listener));
            } finally {
                listener.exitCallback(depth);
            }
        };
    }

    private record FollowedSubscriber(Flow.Subscriber<Object> subscriber, Cancellable listener)
            implements Flow.Subscriber<Object> {
        @Override
        public void onSubscribe(Flow.Subscription subscription) {
            Flow.Subscription followed = new Flow.Subscription() {
                @Override
                public void request(long n) {
                    int depth = listener.enterCallback();
                    try {
                        subscription.request(n);
                    } finally {
                        listener.exitCallback(depth);
                    }
                }

                @Override
                public void cancel() {
                    listener.discard();
                    int depth = listener.enterCallback();
                    try {
                        subscription.cancel();
                    } finally {
                        listener.exitCallback(depth);
                    }
                }
            };
            inner(() -> subscriber.onSubscribe(followed));
        }

        @Override
        public void onNext(Object item) {
            listener.onValue(item);
            inner(() -> subscriber.onNext(item));
        }

        @Override
        public void onError(Throwable throwable) {
            listener.discard();
            inner(() -> subscriber.onError(throwable));
        }

        @Override
        public void onComplete() {
            listener.onComplete();
            inner(subscriber::onComplete);
        }

        private void inner(Runnable callback) {
            int depth = listener.enterInnerCallback();
            try {
                callback.run();
            } finally {
                listener.exitCallback(depth);
            }
        }
    }

    /**
     * The index i of the first pair (classNames[i], methodNames[i]) found on the current thread's
     * stack, or -1 when none is. Class names are binary names, e.g. a.b.Outer$Inner.
     */
    public int findStackFrameIndex(String[] classNames, String[] methodNames) {
        return StackWalker.getInstance().walk(frames -> frames
                .mapToInt(frame -> {
                    for (int i = 0; i < classNames.length; i++) {
                        if (classNames[i].equals(frame.getClassName())
                                && methodNames[i].equals(frame.getMethodName())) {
                            return i;
                        }
                    }
                    return -1;
                })
                .filter(index -> index >= 0)
                .findFirst()
                .orElse(-1));
    }

    /**
     * Whether the method is on the current thread's stack.
     */
    public boolean isInvokedFrom(String className, String methodName) {
        return findStackFrameIndex(new String[] {className}, new String[] {methodName}) >= 0;
    }
}
