/*
 * The namespaces an operation writes to, as shown in its event, e.g. those of a client bulk write.
 */
package com.zendeno.agent.probe.mongodb;

public interface NamespaceAccessor {
    String getOperationNamespace(Object operation);
}
