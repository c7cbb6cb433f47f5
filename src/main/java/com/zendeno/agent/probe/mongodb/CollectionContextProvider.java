/*
 * Declares collection-level reads for MongoDB driver objects: collection and namespace names,
 * query, update, replacement, sort and projection, client host and connection details, options,
 * write concern, read preference, errors, results and counts. Every argument is a plain Object.
 * Operation type and document count come from MongoBaseAccessor, and value-level reads from
 * MongoValueAccessor.
 */
package com.zendeno.agent.probe.mongodb;

import java.util.List;

public interface CollectionContextProvider extends MongoBaseAccessor, MongoValueAccessor {
    /**
     * The bulk-write name is upper case, while the three find-and-modify names follow the driver's
     * camel-case method spelling.
     */
    public static final String BULK_WRITE = "BULK_WRITE";
    public static final String FIND_ONE_AND_UPDATE = "findOneAndUpdate";
    public static final String FIND_ONE_AND_REPLACE = "findOneAndReplace";
    public static final String FIND_ONE_AND_DELETE = "findOneAndDelete";

    String getCollectionName(Object collection);

    List<?> getDocuments(Object provider);

    /**
     * Derives a single operation name from a whole list of bulk requests.
     */
    String getBulkOperationName(List<?> requests);

    String getNamespace(Object collection);

    Object getQuery(Object provider);

    Object getUpdate(Object provider);

    Object getReplacement(Object provider);

    Object getSort(Object provider);

    Object getProjection(Object provider);

    String getHostName(Object client);

    String getServerAddress(Object client);

    String getConnectionId(Object client);

    Object getSession(Object provider);

    String getIndexName(Object provider);

    Object getOptions(Object provider);

    String getWriteConcern(Object collection);

    Object getReadPreference(Object collection);

    String getClusterName(Object collection);

    String getErrorMessage(Object th);

    Object getResult(Object updateResult);

    String getResultType(Object updateResult);

    Object getCount(Object operation);

    Object getBatchSize(Object provider);

    String getKeyName(Object provider);

    Object getFilterDocument(Object provider);

    String getRequestId(Object provider);

    Object getLimit(Object provider);

    String getCommentText(Object provider);

    String getTag(Object provider);

    Object getHint(Object provider);

    Object getMaxTime(Object provider);

    String getRoleName(Object auth);

    String getUserName(Object database);

    String getAuthSource(Object client);

    String getApplicationName(Object options);

    String getDriverVersion(Object options);

    String getServerVersion(Object clusterStats);

    Object getExtraInfo(Object props);
}
