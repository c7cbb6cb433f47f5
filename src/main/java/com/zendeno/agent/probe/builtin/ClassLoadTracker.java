/*
 * Counts the classes loaded by each class loader, as the native side reports them.
 */
package com.zendeno.agent.probe.builtin;

import java.util.Map;
import java.util.WeakHashMap;

public class ClassLoadTracker {
    private static final ClassLoadTracker INSTANCE = new ClassLoadTracker();

    /**
     * Weak keys, so a counted class loader can still be collected; the bootstrap loader is null.
     */
    private final Map<ClassLoader, Integer> classCounts = new WeakHashMap<>();

    private ClassLoadTracker() {
    }

    public static ClassLoadTracker getInstance() {
        return INSTANCE;
    }

    public synchronized void registerClassLoad(Class<?> clazz, ClassLoader loader) {
        classCounts.merge(loader, 1, Integer::sum);
    }
}
