/*
 * The Java side's collector of the probes: one context per probe, the probes' config, and the
 * transfer of descriptors to the native side. A config's probe element names a probe that is
 * registered here; the first config that names it creates it, and each config configures it.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.ai.AiProbe;
import com.zendeno.agent.probe.ai.HotspotRequestProbe;
import com.zendeno.agent.probe.builtin.SocketProbe;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.hibernate.HibernateData;
import com.zendeno.agent.probe.kafka.KafkaProbe;
import com.zendeno.agent.probe.kafka.KafkaProbe2;
import com.zendeno.agent.probe.kafka.KafkaProducerConfig;
import com.zendeno.agent.probe.kafka.KafkaSplitConfig;
import com.zendeno.agent.probe.mongodb.MongoPrimitiveDataConfig;
import com.zendeno.agent.probe.mongodb.MongoProbe;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.settings.ProbeSettings;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.logging.DefaultLog;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

public class ProbeHandler {
    /**
     * Counts the resets of descriptor transfer: a descriptor sent in an older generation is sent
     * to the native side again.
     */
    public static volatile int descriptorTransferGeneration;

    private static final JavaCollector collector = new JavaCollector();
    private static final AtomicInteger lastProbeId = new AtomicInteger();
    private static final AtomicInteger lastDescriptorId = new AtomicInteger();
    private static final Map<String, Descriptor> descriptors = new ConcurrentHashMap<>();

    /**
     * A probe a config can name: how to create it and its config data (null for a probe without).
     * A probe that records into a context of its own type has that context's constructor
     * instead, which makes the probe too (probe is then null).
     */
    record ProbeType(Supplier<? extends ProbeBase> probe, Supplier<? extends ProbeRequestData> requestData,
                     ContextFactory context) {
        ProbeType(Supplier<? extends ProbeBase> probe, Supplier<? extends ProbeRequestData> requestData) {
            this(probe, requestData, null);
        }
    }

    /**
     * Makes a probe's own context, with the probe in it.
     */
    interface ContextFactory {
        ProbeContext create(int probeId, String name, ProbeSettings settings);
    }

    /**
     * The probes a config can name, by name.
     */
    private static final Map<String, ProbeType> probeTypes = new HashMap<>();

    static {
        probeTypes.put("builtin.SocketProbe", new ProbeType(SocketProbe::new, null));
        probeTypes.put("mongodb.MongoProbe", new ProbeType(MongoProbe::new, MongoPrimitiveDataConfig::new));
        probeTypes.put("hibernate.HibernateProbe", new ProbeType(null, null, HibernateData::new));
        probeTypes.put("ai.AiProbe", new ProbeType(AiProbe::new, HotspotRequestProbe::new));
        // the two halves of the Kafka probe, both shown as "Kafka": consumer and producer side
        probeTypes.put("kafka.KafkaProbe", new ProbeType(KafkaProbe::new, KafkaSplitConfig::new));
        probeTypes.put("kafka.KafkaProbe2", new ProbeType(KafkaProbe2::new, KafkaProducerConfig::new));
    }

    /**
     * A name as the native side knows it, by id.
     */
    public record Descriptor(int id, String name) {
        @Override
        public String toString() {
            return name;
        }
    }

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
     * Creates or configures the registered probe of each probe element of the config, e.g.
     * <probe name="builtin.SocketProbe" recording="true"/>: its settings and its config data are
     * read from the element. Then applies the element's recording switch through
     * Agent.setProbeRecording: the GC probe goes to the GC recorder, and a probe without a context
     * gets the setting stored in ProbeRegistry.
     */
    public static void updateProbeConfig(XMLElement config) {
        for (XMLElement element : config.getChildren()) {
            if ("probe".equals(element.getName())) {
                configureProbe(element.getStringAttribute("name", null), element);
                Agent.setProbeRecording(element.getStringAttribute("name", null),
                        element.getBooleanAttribute("recording", false), false, null, true);
            }
        }
    }

    private static void configureProbe(String name, XMLElement element) {
        ProbeType type = probeTypes.get(name);
        if (type == null) {
            return;
        }
        ProbeContext context = collector.getProbeContext(name);
        ProbeSettings settings = context != null ? context.getSettings() : new ProbeSettings(false, false);
        ProbeRequestData requestData = type.requestData() != null ? type.requestData().get() : null;
        try {
            settings.readXml(element);
            if (requestData != null) {
                requestData.readXml(element);
            }
        } catch (IOException e) {
            DefaultLog.INSTANCE.error("Probe " + name + " not configured", e);
            return;
        }
        if (context != null) {
            context.getProbe().setConfiguration(requestData, settings, false);
        } else if (type.context() != null) {
            context = type.context().create(lastProbeId.incrementAndGet(), name, settings);
            context.getProbe().setConfiguration(requestData, settings, true);
            addContext(context);
        } else {
            ProbeBase probe = type.probe().get();
            probe.setConfiguration(requestData, settings, true);
            addProbe(probe, name, settings);
        }
    }

    /**
     * Adds the probe under the name with its own context, and applies the settings ProbeRegistry
     * stored for it.
     */
    static ProbeContext addProbe(ProbeBase probe, String name, ProbeSettings settings) {
        return addContext(new ProbeContext(probe, lastProbeId.incrementAndGet(), name, settings, false));
    }

    private static ProbeContext addContext(ProbeContext context) {
        ProbeBase probe = context.getProbe();
        probe.contextImpl = context;
        context.getSettings().setProbe(probe);
        collector.allContexts.add(context);
        ProbeRegistry.INSTANCE.applyStored(context);
        return context;
    }

    /**
     * The descriptor of a name, the same object for the same name; null for null.
     */
    public static Object getZendeNoDescriptor(String name) {
        return name == null ? null
                : descriptors.computeIfAbsent(name, n -> new Descriptor(lastDescriptorId.incrementAndGet(), n));
    }

    /**
     * Starts the payload's time. The native side also gives the payload the id of the current
     * call-tree node; the stand-in keeps no call-tree nodes.
     */
    public static <T extends BasePayloadInfo> T fillTimingAndId(ProbeContext context, T payload) {
        payload.startTime();
        return payload;
    }

    /**
     * Starts the time of a deferred payload again when its operation resumes.
     */
    public static void initTime(ProbeContext context, BasePayloadInfo payload) {
        payload.startTime();
    }

    /**
     * Where probes and callee contexts report errors they catch. Never throws.
     */
    public static void handleThrowable(Throwable throwable) {
        try {
            DefaultLog.INSTANCE.error("Error in probe", throwable);
        } catch (Throwable ignored) {
            // nothing left to report to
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
