package com.zendeno.core.e.index;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import static com.zendeno.core.heap.HeapFixture.SNAPSHOT;
import static com.zendeno.core.heap.HeapFixture.id;
import static org.junit.jupiter.api.Assertions.*;

class AttributeIndexTest {

    private static Set<Integer> children(AttributeIndex index, int i) {
        Set<Integer> out = new HashSet<>();
        for (var it = index.childrenOf(i).iterator(); it.hasNext(); ) {
            out.add(it.nextInt());
        }
        assertEquals(index.getChildCount(i), out.size());
        return out;
    }

    @Test
    void indexesThreadLocalsAndLayeredAttributes() throws IOException {
        try (AttributeIndex index = AttributeIndex.build(SNAPSHOT)) {
            int thread = -1;
            int layer = -1;
            for (int i = 0; i < index.getEntryCount(); i++) {
                thread = index.getEntry(i) == id("HOLDER_THREAD") ? i : thread;
                layer = index.getEntry(i) == id("LAYER") ? i : layer;
            }
            assertTrue(thread >= 0 && layer >= 0);

            assertEquals(ReferenceKind.THREAD_LOCALS, index.kindOf(thread));
            assertEquals("attr-holder", index.nameOf(SNAPSHOT, thread));
            assertEquals(Set.of(id("THREAD_VALUE")), children(index, thread));

            // the layer's "a" (an equal but distinct String) shadows the persistent one, and its
            // REMOVED marker hides the persistent "b"
            assertEquals(ReferenceKind.JETTY_ATTRIBUTES, index.kindOf(layer));
            assertNull(index.nameOf(SNAPSHOT, layer));
            assertEquals(Set.of(id("A_LAYER"), id("C_PERSISTENT")), children(index, layer));
            assertEquals(children(index, layer), Set.of(index.getChild(layer, 0), index.getChild(layer, 1)));
        }
    }
}
