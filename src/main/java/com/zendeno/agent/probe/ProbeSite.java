/*
 * The place where asynchronous operations started, which payloads that complete later belong to
 * (ProbeThreadManager.createAsyncSite).
 */
package com.zendeno.agent.probe;

public class ProbeSite {
}
