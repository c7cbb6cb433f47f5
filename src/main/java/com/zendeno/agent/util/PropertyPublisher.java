/*
 * Publishes agent properties as string performance counters of the JVM (jvmstat), where tools
 * such as jcmd PerfCounter.print and the attach mechanism read them. Reaches the JDK's internal
 * jdk.internal.perf.Perf by reflection, so that package must be exported to the agent.
 */
package com.zendeno.agent.util;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

public class PropertyPublisher {
    private PropertyPublisher() {
    }

    /**
     * Creates a string counter with the given jvmstat variability and units (e.g. 1 = constant,
     * 5 = string).
     */
    public static void publish(String name, int variability, int units, String value)
            throws ReflectiveOperationException {
        Object perf = getPerf();
        Method createString = perf.getClass().getMethod(
                "createString", String.class, int.class, int.class, String.class);
        createString.invoke(perf, name, variability, units, value);
    }

    /**
     * Creates a string counter of maxLength bytes that starts with the value, and returns the
     * buffer over the counter's memory, through which the value can be rewritten in place.
     */
    public static ByteBuffer publishBuffer(String name, int variability, int units, String value,
                                           int maxLength) throws ReflectiveOperationException {
        Object perf = getPerf();
        Method createString = perf.getClass().getMethod(
                "createString", String.class, int.class, int.class, String.class, int.class);
        return (ByteBuffer) createString.invoke(perf, name, variability, units, value, maxLength);
    }

    private static Object getPerf() throws ReflectiveOperationException {
        return Class.forName("jdk.internal.perf.Perf").getMethod("getPerf").invoke(null);
    }
}
