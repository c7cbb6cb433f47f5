/*
 * Reads the internal operations of the 4.x and 5.x drivers that their async API runs
 * (com.mongodb.internal.operation.*Operation): collection names, filters, pipelines, write
 * requests, wrapped commands and cursors. Collection names are "<unknown>" and filters "" where
 * the driver has no such member.
 */
package com.zendeno.agent.probe.mongodb;

import java.util.List;

public interface CollectionContextProvider extends MongoAccessor, MongoBaseAccessor {
    /**
     * The bulk-write name is upper case, while the three find-and-modify names follow the driver's
     * camel-case method spelling.
     */
    public static final String BULK_WRITE = "BULK_WRITE";
    public static final String FIND_ONE_AND_UPDATE = "findOneAndUpdate";
    public static final String FIND_ONE_AND_REPLACE = "findOneAndReplace";
    public static final String FIND_ONE_AND_DELETE = "findOneAndDelete";

    boolean isCollectionInstance(Object collection);

    String getBulkNamespace(Object mixedBulkWriteOperation);

    List<?> getWriteRequests(Object mixedBulkWriteOperation);

    /**
     * The write type common to all requests, or BULK_WRITE.
     */
    String getWriteType(List<?> writeRequests);

    String getCreateIndexesNamespace(Object createIndexesOperation);

    Object getUpdateFilter(Object updateRequest);

    Object getDeleteFilter(Object deleteRequest);

    Object getFindAndReplaceFilter(Object operation);

    Object getFindAndDeleteFilter(Object operation);

    Object getFindAndUpdateFilter(Object operation);

    String getFindAndModifyNamespace(Object operation);

    String getFindNamespace(Object findOperation);

    Object getFindFilter(Object findOperation);

    String getCountNamespace(Object countOperation);

    Object getCountFilter(Object countOperation);

    String getCountDocumentsNamespace(Object operation);

    Object getCountDocumentsFilter(Object operation);

    String getEstimatedCountNamespace(Object operation);

    String getInlineMapReduceNamespace(Object operation);

    Object getInlineMapReduceFilter(Object operation);

    String getMapReduceOutputNamespace(Object operation);

    Object getMapReduceOutputFilter(Object operation);

    Object getAggregateOperationPipeline(Object operation);

    String getAggregateOperationNamespace(Object operation);

    Object getAggregateOutputPipeline(Object operation);

    String getAggregateOutputNamespace(Object operation);

    Object getDistinctOperationFilter(Object operation);

    String getDistinctOperationNamespace(Object operation);

    String getDistinctOperationFieldName(Object operation);

    Object getWrappedReadOperation(Object readOperation);

    Object getWrappedOperation(Object writeOperation);

    String getDropIndexNamespace(Object operation);

    String getRenameCollectionNamespace(Object operation);

    String getDropCollectionNamespace(Object operation);

    String getListIndexesNamespace(Object operation);

    String getSearchIndexNamespace(Object operation);

    /**
     * The collection of a getMore command document, null for any other command.
     */
    String getCursorNamespace(Object command);

    /**
     * The cursor a returned cursor wraps, the object that later getMores run on; null for a result
     * that is no cursor.
     */
    Object getLinkedObject(Object result);

    String getFindAndModifyName(Object operation);

    Object getNothing(Object o);

    String getNullString(Object o);

    String getAsyncCollectionName(Object collection);

    String getFindOperationNamespace(Object operation);

    Object getFindOperationFilter(Object operation);

    String getNullName(Object o);

    Object getNullObject(Object o);

    String getNullValue(Object o);
}
