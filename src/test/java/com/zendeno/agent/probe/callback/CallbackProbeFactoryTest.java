package com.zendeno.agent.probe.callback;

import org.junit.jupiter.api.Test;

import java.util.Comparator;

import static org.junit.jupiter.api.Assertions.*;

class CallbackProbeFactoryTest {
    @Test
    void wrapperClassIsGeneratedOncePerInterfaceAndForwardsEveryMethod() {
        CallbackFactory factory = CallbackProbeFactory.createFactory(Comparator.class,
                "com/zendeno/agent/callee/TestComparator", true, CallbackProbeFactory.AccessMode.FINAL,
                CallbackProbeFactory.AccessMode.NONE, CallbackProbeFactory.AccessMode.FINAL, true);
        assertSame(factory, CallbackProbeFactory.createFactory(Comparator.class,
                "com/zendeno/agent/callee/TestComparator", true, CallbackProbeFactory.AccessMode.FINAL,
                CallbackProbeFactory.AccessMode.NONE, CallbackProbeFactory.AccessMode.FINAL, true));
        assertSame(Comparator.class, factory.getWrappedClass());

        Comparator<String> reversed = Comparator.reverseOrder();
        Comparator<String> byLength = new Comparator<>() {
            @Override
            public int compare(String a, String b) {
                return a.length() - b.length();
            }

            @Override
            public Comparator<String> reversed() {
                return reversed;
            }
        };
        WrappedListener first = factory.create(byLength, "payload", "data", 6);
        WrappedListener second = factory.create(byLength, null, null, 0);
        assertSame(first.getClass(), second.getClass());
        assertEquals("com.zendeno.agent.callee.TestComparator", first.getClass().getName());
        assertEquals("payload", first.__ejt_getPayload());
        assertEquals("data", first.__ejt_getData());
        assertEquals(6, first.__ejt_getType());

        @SuppressWarnings("unchecked")
        Comparator<String> wrapper = (Comparator<String>) first;
        assertEquals(-2, wrapper.compare("a", "abc"));
        assertSame(reversed, wrapper.reversed());
    }
}
