/*
 * Operation type and result document count, shared by CollectionContextProvider and
 * DatabaseContext.
 */
package com.zendeno.agent.probe.mongodb;

public interface MongoBaseAccessor {
    String getOperationType(Object value);

    int getDocumentCount(Object result);
}
