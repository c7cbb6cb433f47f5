package com.zendeno.core.util.collections;

import com.zendeno.agent.collections.primitive.IntIterator;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class CollectionsTest {

    @Test
    void bitVectorGrowsAndAnswersBitQueries() {
        try (BitVector bits = new BitVector(64)) {
            bits.set(3);
            bits.set(130);
            assertTrue(bits.get(130) && !bits.get(129));
            assertEquals(131, bits.length());
            assertEquals(2, bits.cardinality());
            assertEquals(130, bits.nextSetBit(4));
            assertEquals(3, bits.previousSetBit(129));
            bits.clear(130);
            assertEquals(4, bits.length());
        }
    }

    @Test
    void longLongMapPutsGetsAndRemoves() {
        try (LongLongMap map = new LongLongMap(11, 0.75, true)) {
            for (long k = 0; k < 1000; k++)
                map.put(k * 7919, k == 500 ? Long.MAX_VALUE : k);
            assertEquals(1000, map.size());
            assertEquals(42, map.get(42 * 7919));
            assertEquals(Long.MAX_VALUE, map.get(500 * 7919));
            assertEquals(0, map.get(1));
            assertEquals(42, map.remove(42 * 7919));
            assertFalse(map.containsKey(42 * 7919));
        }
    }

    @Test
    void longLongMapKeepsOneEntryPerKeyAfterRemove() {
        // two keys with the same home cell: after removing the first, putting the second again must
        // update it further along the chain, not fill the freed cell with a duplicate
        int size = HashUtil.capacityFor(11);
        long k1 = 1, k2 = 2;
        while (HashUtil.hash(Long.hashCode(k2)) % size != HashUtil.hash(Long.hashCode(k1)) % size)
            k2++;
        try (LongLongMap map = new LongLongMap(11, 0.75, false)) {
            map.put(k1, 100);
            map.put(k2, 200);
            map.remove(k1);
            assertEquals(200, map.put(k2, 300));
            assertEquals(1, map.size());
            map.remove(k2);
            assertFalse(map.containsKey(k2));
        }
    }

    @Test
    void resourceScopeGrowsAndKeepsZero() {
        assertEquals(13, HashUtil.capacityFor(11));
        try (ResourceScope set = new ResourceScope()) {
            for (int i = -500; i < 500; i++)
                assertTrue(set.add(i));
            assertFalse(set.add(7));
            assertEquals(1000, set.size());
            assertTrue(set.contains(0) && set.contains(-500) && !set.contains(500));
            Set<Integer> seen = new HashSet<>();
            for (IntIterator it = set.intIterator(); it.hasNext();)
                seen.add(it.nextInt());
            assertEquals(1000, seen.size());
            assertTrue(seen.contains(0));
            set.clear();
            assertTrue(set.isEmpty() && !set.contains(0));
        }
    }

    @Test
    void rehashPolicyVetoThrowsOverflowAndKeepsTheSet() {
        try (SetBuilder set = new SetBuilder().setRehashPolicy(capacity -> false)) {
            // 13 cells, threshold 10: the add that would reach it needs a rehash
            for (int i = 0; i < 9; i++)
                set.add(i);
            assertThrows(ResourceScope.OverflowException.class, () -> set.add(9));
            assertEquals(9, set.size());
            assertTrue(set.contains(8) && !set.contains(9));
        }
    }

    @Test
    void integerMinValueIsRefused() {
        try (ResourceScope set = new ResourceScope()) {
            assertThrows(IllegalArgumentException.class, () -> set.add(Integer.MIN_VALUE));
            assertEquals(0, set.size());
        }
    }

    @Test
    void spillingIntSetSpillsToBitmapAndStillAnswers() {
        try (SpillingIntSet set = new SpillingIntSet(42 * 100)) {
            for (int i = 0; i < 40; i++)
                set.add(i * 3);
            assertFalse(set.isBitmap());
            for (int i = 40; i < 1000; i++)
                set.add(i * 3);
            assertTrue(set.isBitmap());
            assertEquals(1000, set.size());
            assertTrue(set.contains(0) && set.contains(2997) && !set.contains(2998) && !set.contains(-3));
            assertFalse(set.tryAdd(3));
            assertTrue(set.rem(3));
            assertEquals(999, set.toArray().length);
        }
    }
}
