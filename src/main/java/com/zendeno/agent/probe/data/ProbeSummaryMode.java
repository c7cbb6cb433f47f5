/*
 * How the event view sums up a probe's events: THROUGHPUT sums their lengths per type.
 */
package com.zendeno.agent.probe.data;

public enum ProbeSummaryMode {
    THROUGHPUT
}
