/*
 * Descriptors of payloads that get their name only when they complete.
 */
package com.zendeno.agent.probe;

public class ProbeIds {
    public static final Object KAFKA = ProbeHandler.getZendeNoDescriptor("Kafka");

    private ProbeIds() {
    }
}
