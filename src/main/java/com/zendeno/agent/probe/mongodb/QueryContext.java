/*
 * Reads the iterables of the Mongo 3 async driver (com.mongodb.async.client.*IterableImpl):
 * their collection name, filter or pipeline, and the field of a distinct.
 */
package com.zendeno.agent.probe.mongodb;

public interface QueryContext extends MongoAccessor {
    String getAggregateNamespace(Object iterable);

    Object getAggregatePipeline(Object iterable);

    String getFindNamespace(Object iterable);

    Object getFindFilter(Object iterable);

    String getDistinctNamespace(Object iterable);

    Object getDistinctFilter(Object iterable);

    String getDistinctFieldName(Object iterable);
}
