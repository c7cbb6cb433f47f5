/*
 * Namespace and request count of a bulk write, shared by CollectionContextProvider and
 * DatabaseContext.
 */
package com.zendeno.agent.probe.mongodb;

public interface MongoBaseAccessor extends NamespaceAccessor, BulkWriteAccessor {
}
