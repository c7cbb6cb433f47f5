/*
 * A builder of concurrent maps, under the short name the agent's code uses for it. f sets the
 * concurrency level, j makes the keys weak, e builds the map. Weak keys are compared by identity
 * (driver callbacks, cursors and command documents, whose equals compares values) and their
 * entries go once the key is collected.
 */
package com.zendeno.agent.util.a.a.b;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class g {
    private int concurrencyLevel = 4;
    private boolean weakKeys;

    public g f(int concurrencyLevel) {
        this.concurrencyLevel = concurrencyLevel;
        return this;
    }

    public g j() {
        weakKeys = true;
        return this;
    }

    public <K, V> Map<K, V> e() {
        return weakKeys ? new WeakIdentityMap<>() : new ConcurrentHashMap<>(16, 0.75f, concurrencyLevel);
    }

    private static final class Key extends WeakReference<Object> {
        private final int hash;

        Key(Object referent, ReferenceQueue<Object> queue) {
            super(referent, queue);
            hash = System.identityHashCode(referent);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            return other == this || other instanceof Key key && key.get() != null && key.get() == get();
        }
    }

    private static final class WeakIdentityMap<K, V> extends AbstractMap<K, V> {
        private final Map<Key, V> entries = new HashMap<>();
        private final ReferenceQueue<Object> queue = new ReferenceQueue<>();

        private Key lookUp(Object key) {
            return new Key(key, null);
        }

        private void expunge() {
            for (Object key; (key = queue.poll()) != null; ) {
                entries.remove(key);
            }
        }

        @Override
        public synchronized V get(Object key) {
            expunge();
            return entries.get(lookUp(key));
        }

        @Override
        public synchronized boolean containsKey(Object key) {
            expunge();
            return entries.containsKey(lookUp(key));
        }

        @Override
        public synchronized V put(K key, V value) {
            expunge();
            return entries.put(new Key(key, queue), value);
        }

        @Override
        public synchronized V remove(Object key) {
            expunge();
            return entries.remove(lookUp(key));
        }

        @Override
        public synchronized void clear() {
            entries.clear();
        }

        @Override
        @SuppressWarnings("unchecked")
        public synchronized Set<Entry<K, V>> entrySet() {
            expunge();
            Set<Entry<K, V>> live = new LinkedHashSet<>();
            for (Map.Entry<Key, V> entry : entries.entrySet()) {
                Object key = entry.getKey().get();
                if (key != null) {
                    live.add(new SimpleImmutableEntry<>((K) key, entry.getValue()));
                }
            }
            return live;
        }
    }
}
