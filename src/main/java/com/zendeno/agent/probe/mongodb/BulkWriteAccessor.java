/*
 * The number of requests of a bulk write operation.
 */
package com.zendeno.agent.probe.mongodb;

public interface BulkWriteAccessor {
    int getRequestCount(Object operation);
}
