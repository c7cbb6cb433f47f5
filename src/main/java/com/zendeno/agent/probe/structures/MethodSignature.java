/*
 * A method by name and descriptor, e.g. ("chat", "(Ljava/lang/String;)Ljava/lang/String;"). A
 * null descriptor stands for every overload.
 */
package com.zendeno.agent.probe.structures;

public class MethodSignature {
    protected final String methodName;
    protected String signature;

    public MethodSignature(String methodName, String signature) {
        this.methodName = methodName;
        this.signature = signature;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getSignature() {
        return signature;
    }
}
