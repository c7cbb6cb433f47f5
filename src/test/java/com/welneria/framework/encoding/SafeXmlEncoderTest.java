package com.welneria.framework.encoding;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Point;
import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class SafeXmlEncoderTest {
  @Test
  void beanGraphRoundTripsThroughXmlDecoder() {
    Integer shared = 1000;
    List<Object> values = new ArrayList<>(List.of(shared, shared, 7L, true, 'c', (short) 3, (byte) 2, 1.5, "text"));
    Map<String, Object> graph = new HashMap<>();
    graph.put("values", values);
    graph.put("point", new Point(3, 4));
    graph.put("again", values);

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (SafeXmlEncoder encoder = new SafeXmlEncoder(out)) {
      encoder.writeObject(graph);
    }
    try (XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(out.toByteArray()))) {
      Object read = decoder.readObject();
      assertEquals(graph, read, out.toString());
      assertEquals(((Map<?, ?>) read).get("values"), ((Map<?, ?>) read).get("again"));
    }
  }
}
