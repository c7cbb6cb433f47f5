package com.zendeno.core.nodes.payload;

import com.zendeno.agent.probe.payload.MergedPayload;
import com.zendeno.agent.probe.payload.Payload;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MethodPayloadCollectorTest {

    @Test
    void mergesPayloadsOfOneTypeAndDescription() {
        MethodPayloadCollector collector = new MethodPayloadCollector("Dao.find");
        collector.mergePayload(new Payload(-11, "SELECT a"));
        collector.mergePayload(new Payload(-11, "SELECT a"));
        collector.mergePayload(new Payload(-12, "SELECT a"));
        collector.mergePayload(new Payload(-11, "SELECT b"));

        List<MergedPayload> payloads = collector.getPayloads();
        assertEquals(List.of("SELECT a", "SELECT a", "SELECT b"), payloads.stream().map(MergedPayload::getDescription).toList());
        assertEquals(List.of(2, 1, 1), payloads.stream().map(MergedPayload::getCount).toList());
        assertEquals("Dao.find", collector.getLabel());
    }
}
