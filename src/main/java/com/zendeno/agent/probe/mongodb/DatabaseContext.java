/*
 * Reads the objects of the sync drivers: the 2.x wire messages, the legacy DBCollection,
 * MapReduceCommand and GroupCommand, the sync iterables, cursors and collections, and the command
 * documents.
 */
package com.zendeno.agent.probe.mongodb;

public interface DatabaseContext extends MongoAccessor, MongoBaseAccessor {
    String getCommandName(Object command);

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

    String getDescription(Object findOperation);

    Object getOperations(Object findOperation);

    boolean isMongoCollection(Object collection);
}
