/*
 * Adds reads of database name, operation object, command name and filter value from a BSON
 * document to the value accessor.
 */
package com.zendeno.agent.probe.mongodb;

public interface MongoOperationAccessor extends MongoValueAccessor {

    String getDatabaseName(Object bsonDocument);

    Object getOperationObject(Object bsonDocument);

    String getCommandName(Object bsonDocument);

    Object getFilterValue(Object bsonDocument);

}
