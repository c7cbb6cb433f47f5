package com.zendeno.agent.probe.config;

/**
 * The configuration of a probe.
 */
public class ProbeConfig {
}
