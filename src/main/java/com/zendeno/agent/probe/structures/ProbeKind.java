package com.zendeno.agent.probe.structures;

/**
 * The kind of data structure a probe records.
 */
public enum ProbeKind {
    DEFAULT
}
