/*
 * Part of the stand-in for the native JVMTI agent: the class that the code woven into intercepted
 * methods calls. The build packs it alone into target/zendeno-agent-boot.jar, which the stand-in
 * jar puts on the boot class path (Boot-Class-Path), so that every class reaches it, JDK classes
 * too. It forwards to the callee that the stand-in sets at start-up (ProbeCallee's entry and
 * exit); until then it does nothing.
 */
package com.zendeno.agent.boot;

public final class ProbeBridge {
    /**
     * The entry and exit of the woven code, as ProbeCallee.enter and ProbeCallee.exit.
     */
    public interface Callee {
        Object enter(int interception, Object target, Object[] arguments);

        Object exit(int interception, Object entered, Object target, Object[] arguments, Object result,
                    Throwable throwable);
    }

    public static volatile Callee callee;

    private ProbeBridge() {
    }

    public static Object enter(int interception, Object target, Object[] arguments) {
        Callee current = callee;
        return current == null ? null : current.enter(interception, target, arguments);
    }

    public static Object exit(int interception, Object entered, Object target, Object[] arguments,
                              Object result, Throwable throwable) {
        Callee current = callee;
        return current == null ? result : current.exit(interception, entered, target, arguments, result,
                throwable);
    }
}
