package com.zendeno.agent.probe;

import com.zendeno.agent.ProbeCallee;
import com.zendeno.agent.Weaver;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.settings.ProbeSettings;
import com.zendeno.agent.util.InterceptionDefinition;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ProbeCallee as the woven code calls it: a probe's definitions woven by the agent stand-in's
 * weaver into classes of this test, which a class loader of the test defines.
 */
class WovenCallTest {
    private static ProbeContext context;
    private static ClassLoader loader;

    public interface Greeter {
        String greet(String name);
    }

    public static class Target implements Greeter {
        private final String name;

        public Target(String name) {
            this.name = name;
        }

        @Override
        public String greet(String name) {
            return "hello " + name;
        }

        public static int countDown(int n) {
            if (n == 0) {
                throw new IllegalStateException("zero");
            }
            return countDown(n - 1);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class Excluded implements Greeter {
        @Override
        public String greet(String name) {
            return "hi " + name;
        }
    }

    static class WovenProbe extends ProbeBase {
        private final ThreadLocal<ProbeStateBase<ProbeHandlerTest.Payload>> state =
                ThreadLocal.withInitial(() -> new ProbeStateBase<>(this) {
                });

        static {
            // the argument becomes "replaced", the result gets a "!"
            ProbeCallee.registerHandler(WovenProbe.class, "greet", new ProbeCallee.Handler<>() {
                @Override
                public Object enter(WovenProbe probe, ProbeCallee.Call call) {
                    return "replaced";
                }

                @Override
                public Object exit(WovenProbe probe, ProbeCallee.Call call) {
                    return call.result() != null ? call.result() + "!" : null;
                }
            });
            ProbeCallee.registerHandler(WovenProbe.class, "countDown", new ProbeCallee.Handler<>() {
                @Override
                public Object enter(WovenProbe probe, ProbeCallee.Call call) {
                    ProbeStateBase<ProbeHandlerTest.Payload> state = probe.state.get();
                    if (state.canStartPayload()) {
                        state.startPayload(ProbeHandler.fillTimingAndId(probe.contextImpl,
                                new ProbeHandlerTest.Payload("countDown " + call.index())));
                    }
                    return null;
                }

                @Override
                public Object exit(WovenProbe probe, ProbeCallee.Call call) {
                    ProbeHandlerTest.Payload payload = probe.state.get().endPayload(probe);
                    if (payload != null && call.throwable() instanceof IllegalStateException) {
                        payload.calculateTime(probe.contextImpl);
                        probe.contextImpl.addPayload(payload);
                    }
                    return null;
                }
            });
        }

        WovenProbe() {
            super(true);
        }

        @Override
        public InterceptionDefinition[] getInterceptionMethods() {
            return new InterceptionDefinition[] {
                    new InterceptionDefinition(Greeter.class.getName() + "|-" + Excluded.class.getName(), "greet",
                            null, 0).handler("greet").setCallbackParameter(0),
                    new InterceptionDefinition(Target.class.getName().replace('.', '/'), "<init>",
                            "(Ljava/lang/String;)V", 0).handler("greet").setCallbackParameter(0),
                    new InterceptionDefinition(Target.class.getName(), "countDown", "(I)I", 0).handler("countDown_7"),
            };
        }
    }

    @BeforeAll
    static void weave() {
        context = ProbeHandler.addProbe(new WovenProbe(), "test.Woven", new ProbeSettings(false, false));
        Weaver weaver = new Weaver(null, List.of(context));
        ProbeCallee.setProbeRecording(true);
        loader = new ClassLoader(WovenCallTest.class.getClassLoader()) {
            @Override
            protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(Target.class.getName()) && !name.equals(Excluded.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                Class<?> loaded = findLoadedClass(name);
                if (loaded == null) {
                    try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] classFile = in.readAllBytes();
                        byte[] woven = weaver.weave(this, name.replace('.', '/'), classFile);
                        classFile = woven != null ? woven : classFile;
                        loaded = defineClass(name, classFile, 0, classFile.length);
                    } catch (IOException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
                return loaded;
            }
        };
    }

    @Test
    void replacedArgumentsReachTheMethodExceptOnInternalThreads() throws Exception {
        Greeter target = (Greeter) loader.loadClass(Target.class.getName()).getConstructor(String.class)
                .newInstance("bob");
        assertEquals("replaced", target.toString());
        assertEquals("hello replaced!", target.greet("bob"));
        Greeter excluded = (Greeter) loader.loadClass(Excluded.class.getName()).getConstructor().newInstance();
        assertEquals("hi bob", excluded.greet("bob"));
        CompletableFuture<String> greeting = new CompletableFuture<>();
        new Thread(() -> greeting.complete(target.greet("bob")), "_zendeno_test").start();
        assertEquals("hello bob", greeting.get());
    }

    @Test
    void nestedCallsRecordOnePayloadAlsoWhenTheyThrow() throws Exception {
        InvocationTargetException thrown = assertThrows(InvocationTargetException.class, () -> loader
                .loadClass(Target.class.getName()).getMethod("countDown", int.class).invoke(null, 3));
        assertInstanceOf(IllegalStateException.class, thrown.getCause());
        List<ProbeContext.Hotspot> hotspots = context.getHotspots();
        assertEquals(1, hotspots.size());
        assertEquals("countDown 7", hotspots.getFirst().getDescription());
        assertEquals(1, hotspots.getFirst().getCount());
    }
}
