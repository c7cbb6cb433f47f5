/*
 * Reads the objects of the sync drivers: the 2.x wire messages, the legacy DBCollection,
 * MapReduceCommand and GroupCommand, the sync iterables, cursors and collections, and the command
 * documents.
 */
package com.zendeno.agent.probe.mongodb;

public interface DatabaseContext extends MongoAccessor, MongoBaseAccessor {
    String getAggregateCollection(Object command);

    String getDatabaseName(Object cursor);

    Object getGroupKeys(Object groupCommand);

    String getDistinctCollectionName(Object distinctIterable);

    Object getDistinctFilter(Object distinctIterable);

    String getDistinctFieldName(Object distinctIterable);

    String getCollectionName(Object dbCollection);

    Integer getOpCodeValue(Object opCode);

    Object getOutMessageOpCode(Object outMessage);

    Object getOutMessageQuery(Object outMessage);

    Object getMapReduceQuery(Object mapReduceCommand);

    String getCollectionNamespace(Object collection);

    String getFindNamespace(Object findOperation);

    Object getFindFilter(Object findOperation);

    boolean isMongoCollection(Object collection);
}
