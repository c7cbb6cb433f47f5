/*
 * Value-level reads shared by the Mongo accessors: names, command text, filters, collation, server
 * and host, cursor and result presence, plus the CallbackFactory from getOperationState.
 */
package com.zendeno.agent.probe.mongodb;

import com.zendeno.agent.probe.callback.CallbackFactory;

public interface MongoValueAccessor {
    CallbackFactory getOperationState();

    Object getCollectionObject(Object object);

    String getDbName(Object obj);

    String getNamespaceName(Object namespace);

    String getCommandText(Object provider);

    Object getFilterObject(Object provider);

    String getCollation(Object mongoOperation);

    String getServer(Object mongoOperation);

    String getHost(Object databaseContext);

    Object getCursor(Object result);

    boolean hasResult(Object result);
}
