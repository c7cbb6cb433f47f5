/*
 * Traces calls on Hibernate's persistent collections (add, addAll, put, putAll, lazy
 * initialisation) as payloads named by the collection role. A call is traced only outside
 * another traced call, and its end closes it only when it ends the same call: the same
 * implementation class and target, and an equal argument.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.structures.PayloadNode;

import java.util.Objects;

final class CallTracer {
    private record TracedCall(Object target, Class<?> implementationClass, Object argument) {
    }

    private CallTracer() {
    }

    static boolean isActive(HibernateData.ThreadState threadState) {
        return !(threadState.currentNode.getOpener() instanceof TracedCall);
    }

    /**
     * Starts tracing a call on target; text names it (nothing is traced without one).
     */
    static void begin(HibernateData.ThreadState threadState, ProbeContext context, String text, Object target,
                      Class<?> implementationClass, Object argument) {
        if (text != null) {
            PayloadNode node = new PayloadNode(threadState.currentNode, new TracedCall(target, implementationClass, argument));
            node.setPayload(new HibernateData.QueryPayload(context, text, 2, null));
            threadState.currentNode = node;
        }
    }

    /**
     * Ends the traced call on value (null: any target) of the class.
     */
    static void end(PayloadNode current, HibernateProbeBase.Recorder recorder, Object value, Class<?> implementationClass) {
        if (current.getOpener() instanceof TracedCall call && call.implementationClass() == implementationClass
                && (value == null || call.target() == value)) {
            recorder.close(current);
        }
    }

    /**
     * Ends the traced call on value of the class with that argument.
     */
    static void endWithArgument(PayloadNode current, HibernateProbeBase.Recorder recorder, Object value,
                                Class<?> implementationClass, Object argument) {
        if (current.getOpener() instanceof TracedCall call && Objects.equals(call.argument(), argument)) {
            end(current, recorder, value, implementationClass);
        }
    }
}
