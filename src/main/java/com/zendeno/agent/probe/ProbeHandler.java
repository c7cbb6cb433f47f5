/*
 * The Java side's collector of the probes: one context per probe, the probes' config, and the
 * transfer of descriptors to the native side.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProbeHandler {
    /**
     * Counts the resets of descriptor transfer: a descriptor sent in an older generation is sent
     * to the native side again.
     */
    public static volatile int descriptorTransferGeneration;

    private static final JavaCollector collector = new JavaCollector();

    public static class JavaCollector {
        public final List<ProbeContext> allContexts = new CopyOnWriteArrayList<>();

        /**
         * The context of the probe with that name, or null.
         */
        public ProbeContext getProbeContext(String probeName) {
            for (ProbeContext context : allContexts) {
                if (context.getName().equals(probeName)) {
                    return context;
                }
            }
            return null;
        }
    }

    private ProbeHandler() {
    }

    public static JavaCollector getJavaCollector() {
        return collector;
    }

    /**
     * Applies the recording switch of each probe element of the config,
     * e.g. <probe name="builtin.GCProbe" recording="true"/>, through Agent.setProbeRecording: the
     * GC probe goes to the GC recorder, and a probe without a context yet gets the setting stored
     * in ProbeRegistry.
     */
    public static void updateProbeConfig(XMLElement config) {
        for (XMLElement element : config.getChildren()) {
            if ("probe".equals(element.getName())) {
                Agent.setProbeRecording(element.getStringAttribute("name", null),
                        element.getBooleanAttribute("recording", false), false, null, true);
            }
        }
    }

    public static void resetDescriptorTransfer() {
        descriptorTransferGeneration++;
    }

    /**
     * Drops the payloads collected for the probe with that id.
     */
    public static void clearPayload(int probeId) {
        for (ProbeContext context : collector.allContexts) {
            if (context.getProbeId() == probeId) {
                context.clearPayloads();
            }
        }
    }

    /**
     * Stops recording in every probe at VM exit.
     */
    public static void shutdown() {
        for (ProbeContext context : collector.allContexts) {
            context.getSettings().setRecording(false, false, false, false,
                    new ZendeNoThreadManager.Platform[0]);
        }
    }
}
