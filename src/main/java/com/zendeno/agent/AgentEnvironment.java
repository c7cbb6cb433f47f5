package com.zendeno.agent;

/**
 * Facts about the process the agent runs in.
 */
public class AgentEnvironment
{
    private static final boolean WINDOWS = System.getProperty("os.name", "").startsWith("Windows");

    public static boolean isWindows()
    {
        return WINDOWS;
    }
}
