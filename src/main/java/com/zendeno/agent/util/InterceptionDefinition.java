/*
 * A method a probe intercepts, and how: the class (slashed or dotted, or "Type|-excluded.A,-excluded.B"
 * for every implementation of Type except the listed classes), the method name and descriptor (null
 * for every overload), flags for the native side, and the handler name by which the woven code
 * calls the probe. At entry the probe gets the captured arguments; at exit the after arguments,
 * the receiver (passTarget) and the result. The probe's return value replaces the argument at the
 * callback parameter index (-1 for none). Setters return the definition, to chain them.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.probe.structures.MethodSignature;

public class InterceptionDefinition extends MethodSignature implements Cloneable {
    private final String className;
    private final long flags;
    private String handler;
    private int[] capturedArguments;
    private int[] afterArguments;
    private int[] wrappedArguments;
    private int[] trackedParameters;
    private boolean passTarget;
    private int callbackParameter = -1;
    private Enum<?> group;
    private MethodSignature[] alternatives;
    private MethodSignature[] calledMethods;

    public InterceptionDefinition(String className, String methodName, String signature, long flags) {
        super(methodName, signature);
        this.className = className;
        this.flags = flags;
    }

    /**
     * The class as given.
     */
    public String getClassName() {
        return className;
    }

    public long getFlags() {
        return flags;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    /**
     * The name by which the woven code calls the probe. A suffix _N passes N to the probe's methods
     * as their first argument.
     */
    public InterceptionDefinition handler(String handler) {
        this.handler = handler;
        return this;
    }

    public String getHandler() {
        return handler;
    }

    /**
     * The indexes of the arguments passed to the probe at entry.
     */
    public InterceptionDefinition captureArguments(int[] capturedArguments) {
        this.capturedArguments = capturedArguments;
        return this;
    }

    public int[] getCapturedArguments() {
        return capturedArguments;
    }

    /**
     * The indexes of the arguments passed to the probe at exit.
     */
    public InterceptionDefinition afterArguments(int[] afterArguments) {
        this.afterArguments = afterArguments;
        return this;
    }

    public int[] getAfterArguments() {
        return afterArguments;
    }

    /**
     * Whether the receiver is passed to the probe.
     */
    public InterceptionDefinition passTarget(boolean passTarget) {
        this.passTarget = passTarget;
        return this;
    }

    public boolean isPassTarget() {
        return passTarget;
    }

    /**
     * The index of the argument that the probe's return value at entry replaces, e.g. a callback
     * replaced by its wrapper.
     */
    public InterceptionDefinition setCallbackParameter(int callbackParameter) {
        this.callbackParameter = callbackParameter;
        return this;
    }

    public int getCallbackParameter() {
        return callbackParameter;
    }

    /**
     * The indexes of the arguments the probe wraps.
     */
    public InterceptionDefinition wrapArguments(int[] wrappedArguments) {
        this.wrappedArguments = wrappedArguments;
        return this;
    }

    /**
     * The indexes of the arguments the probe tracks, or null.
     */
    public void setTrackedParameters(int[] trackedParameters) {
        this.trackedParameters = trackedParameters;
    }

    public int[] getTrackedParameters() {
        return trackedParameters;
    }

    /**
     * The library the interception belongs to; it applies only where the library is.
     */
    public InterceptionDefinition setGroup(InterceptionGroup group) {
        this.group = group;
        return this;
    }

    public InterceptionDefinition framework(Framework framework) {
        group = framework;
        return this;
    }

    public InterceptionDefinition requires(LibraryVersion libraryVersion) {
        group = libraryVersion;
        return this;
    }

    /**
     * Other methods of the class that are intercepted the same way.
     */
    public InterceptionDefinition alternatives(MethodSignature[] alternatives) {
        this.alternatives = alternatives;
        return this;
    }

    public MethodSignature[] getAlternatives() {
        return alternatives != null ? alternatives : new MethodSignature[0];
    }

    /**
     * Methods called from the intercepted one whose calls the probe needs to see.
     */
    public InterceptionDefinition calledMethods(MethodSignature[] calledMethods) {
        this.calledMethods = calledMethods;
        return this;
    }

    public InterceptionDefinition copy() {
        try {
            return (InterceptionDefinition) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
