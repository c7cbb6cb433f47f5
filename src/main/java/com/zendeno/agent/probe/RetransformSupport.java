/*
 * What the JVM allows when classes are retransformed for probes.
 */
package com.zendeno.agent.probe;

public class RetransformSupport {
    /**
     * True when the JVM can retransform every class, JDK classes included.
     */
    public static volatile boolean fullyRetransformable;

    private RetransformSupport() {
    }

    public static void setFullyRetransformable(boolean retransformable) {
        fullyRetransformable = retransformable;
    }
}
