package com.zendeno.core.data;

/**
 * The session that telemetry feeds belong to: a connection to a profiled JVM or a snapshot.
 */
public interface TelemetrySession {
  SessionSettings getSessionSettings();
}
