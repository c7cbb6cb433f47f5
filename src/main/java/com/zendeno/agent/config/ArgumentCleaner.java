/*
 * Clears argument arrays the native side hands over, so the Java side keeps no references to the
 * objects in them.
 */
package com.zendeno.agent.config;

import java.util.Arrays;

public class ArgumentCleaner {
    private ArgumentCleaner() {
    }

    public static void clean(Object[] args) {
        if (args != null) {
            Arrays.fill(args, null);
        }
    }
}
