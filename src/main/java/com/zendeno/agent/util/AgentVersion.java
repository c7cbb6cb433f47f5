/*
 * Facts about the JVM and the agent's native side.
 */
package com.zendeno.agent.util;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class AgentVersion {
    /**
     * The JVM's major version, e.g. 21.
     */
    public static final int javaVersion = Runtime.version().feature();

    private AgentVersion() {
    }

    /**
     * Whether the config the agent started with can't be replaced; this build freezes none.
     */
    public static boolean isConfigFrozen() {
        return false;
    }

    /**
     * Text the native side sends as bytes; it sends UTF-8.
     */
    public static String decodeString(byte[] data) {
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * The absolute path of a file as native code expects it: in the encoding the JVM uses for file
     * names (sun.jnu.encoding), with a terminating zero byte if asked, for a C string.
     */
    public static byte[] getNativePath(File file, boolean zeroTerminated) {
        String encoding = System.getProperty("sun.jnu.encoding");
        Charset charset = encoding != null && Charset.isSupported(encoding)
                ? Charset.forName(encoding)
                : Charset.defaultCharset();
        byte[] path = file.getAbsolutePath().getBytes(charset);
        return zeroTerminated ? Arrays.copyOf(path, path.length + 1) : path;
    }
}
