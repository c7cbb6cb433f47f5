package com.zendeno.core.analysis;

/**
 * A thread dump: a {@link ListThreadDump} or a {@link StreamingThreadDump}.
 */
public interface ThreadDump {
}
