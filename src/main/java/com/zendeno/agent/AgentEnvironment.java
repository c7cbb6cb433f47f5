/*
 * Facts about the process the agent runs in, and the agent's temp directory.
 */
package com.zendeno.agent;

import java.io.File;

public class AgentEnvironment {
    private static final boolean WINDOWS = System.getProperty("os.name", "").startsWith("Windows");

    /**
     * Set by the native side at VM init; until then the JVM's temp directory is used.
     */
    private static volatile String nativeTempDir;

    private AgentEnvironment() {
    }

    public static boolean isWindows() {
        return WINDOWS;
    }

    public static void setNativeTempDir(String dir) {
        nativeTempDir = dir;
    }

    /**
     * The agent's temp directory, created if it is missing.
     */
    public static File getTempDir() {
        String dir = nativeTempDir;
        File tempDir = new File(dir != null ? dir : System.getProperty("java.io.tmpdir"));
        tempDir.mkdirs();
        return tempDir;
    }
}
