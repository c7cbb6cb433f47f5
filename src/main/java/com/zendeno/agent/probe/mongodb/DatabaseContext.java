/*
 * Database-level accessor that adds session key, batch index, request, response, options and
 * command objects, cluster ID and connection string to the shared reads.
 */
package com.zendeno.agent.probe.mongodb;

public interface DatabaseContext extends MongoBaseAccessor, MongoValueAccessor {
    String getSessionKey(Object context);

    Integer getBatchIndex(Object provider);

    Object getRequestObject(Object provider);

    Object getResponseObject(Object provider);

    Object getOptionsObject(Object provider);

    Object getCommandObject(Object provider);

    String getClusterId(Object cluster);

    String getConnectionString(Object provider);
}
