/*
 * What the probe reads from every driver generation: the collection name of a MongoNamespace, and
 * the namespace and filter of a map-reduce, which only some generations have.
 */
package com.zendeno.agent.probe.mongodb;

public interface MongoAccessor extends MongoValueAccessor {
    String getNamespaceString(Object namespace);

    default String getMapReduceNamespace(Object mapReduce) {
        return null;
    }

    default Object getMapReduceFilter(Object mapReduce) {
        return null;
    }
}
