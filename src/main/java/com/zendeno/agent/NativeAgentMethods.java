/*
 * Binds the native methods of the agent's Java classes to the native agent's functions. The
 * native side keeps one method table per class id and registers it on the class it is given.
 */
package com.zendeno.agent;

public class NativeAgentMethods {
    private NativeAgentMethods() {
    }

    /**
     * Registers the native table with the given id on the class. Throws UnsatisfiedLinkError when
     * the native agent's library is not loaded, and IllegalArgumentException for an unknown id.
     */
    public static void register(Class<?> clazz, int tableId) {
        register0(clazz, tableId);
    }

    private static native void register0(Class<?> clazz, int tableId);
}
