package com.zendeno.agent.util;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Facts about the JVM and the agent's native side.
 */
public class AgentVersion
{
    /**
     * The absolute path of a file as native code expects it: in the encoding the JVM uses for file
     * names (sun.jnu.encoding), with a terminating zero byte if asked, for a C string.
     */
    public static byte[] getNativePath(File file, boolean zeroTerminated)
    {
        String encoding = System.getProperty("sun.jnu.encoding");
        Charset charset = encoding != null && Charset.isSupported(encoding) ? Charset.forName(encoding) : Charset.defaultCharset();
        byte[] path = file.getAbsolutePath().getBytes(charset);
        return zeroTerminated ? Arrays.copyOf(path, path.length + 1) : path;
    }
}
