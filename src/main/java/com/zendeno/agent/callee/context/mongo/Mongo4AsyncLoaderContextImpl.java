/*
 * Reads collection names, filters, pipelines and request counts out of MongoDB 4 async driver
 * operation objects, using reflection only, so nothing here depends on the driver at compile time.
 * Static initializers resolve every class, field and method handle once. Each handle is left null
 * when its class or member is not present. The public accessors then invoke those handles, and on
 * a missing handle or any exception they fall back to a fixed result: "<unknown>", an empty string
 * or null. Write-model descriptions and bulk counts are delegated to MongoCommonContext. Cursor,
 * command and collection objects are unwrapped or matched by their runtime class.
 */
package com.zendeno.agent.callee.context.mongo;

import com.zendeno.agent.probe.callback.CallbackFactory;
import com.zendeno.agent.probe.callback.CallbackProbeFactory;
import com.zendeno.agent.probe.mongodb.CollectionContextProvider;
import com.zendeno.agent.util.reflect.FieldLookup;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Holds no instance state, so the shared INSTANCE can be used from any caller; all reflective
 * handles are static finals fixed at class initialization.
 */
public class Mongo4AsyncLoaderContextImpl implements CollectionContextProvider {

    public static final Mongo4AsyncLoaderContextImpl INSTANCE = new Mongo4AsyncLoaderContextImpl();

    /**
     * Returned by the namespace readers when a handle is missing, the namespace object is null, or
     * the reflective call throws.
     */
    private static final String UNKNOWN_NAME = "<unknown>";








    /**
     * Delegates to MongoCommonContext.describeModels, which reads the operation's "models" list
     * and joins up to four distinct namespaces, for example "orders, users".
     */
    @Override
    public String getOperationNamespace(Object o) {
        return MongoCommonContext.describeModels(o);
    }

    /**
     * Gives the size of the same "models" list, or 0 when the object is null, has no such field,
     * or the read fails.
     */
    @Override
    public int getRequestCount(Object o) {
        return MongoCommonContext.countModels(o);
    }





    /**
     * Loaded through the helpers further down, which return null instead of throwing. Every
     * accessor that uses these handles checks for null first.
     */
    private static final Field listIndexesNamespaceField = loadFieldOrNull(
            "com.mongodb.internal.operation.ListIndexesOperation", "namespace");
    private static final Field searchIndexNamespaceField = loadFieldOrNull(
            "com.mongodb.internal.operation.AbstractWriteSearchIndexOperation", "namespace");
    private static final Method bsonStringGetValue = loadMethodOrNull(
            "org.bson.BsonString", "getValue");
    private static final Class<?> asyncBatchCursorType = loadClassOrNull(
            "com.mongodb.internal.async.AsyncBatchCursor");

    /**
     * Used only by getLinkedObject to peel a change-stream cursor and then a command cursor down
     * to the cursor they wrap.
     */
    private static final Method changeStreamGetWrapped = loadMethodOrNull(
            "com.mongodb.internal.operation.AsyncChangeStreamBatchCursor", "getWrapped");
    private static final Method commandCursorGetWrapped = loadMethodOrNull(
            "com.mongodb.internal.operation.AsyncCommandBatchCursor", "getWrapped");

    /**
     * Both stay null when AsyncMongoCollection cannot be loaded. In that case isCollectionInstance
     * is always false and getAsyncCollectionName always returns null.
     */
    private static final Class<?> asyncMongoCollectionType;
    private static final Method asyncCollectionGetNamespace;
    static {
        // Results go into locals first and are copied into the finals after the try, because a
        // static final cannot be assigned both inside a try and again in its catch.
        Method asyncCollGetNamespace = null;
        Class<?> asyncCollType = null;
        try {
            asyncCollType = Class.forName("com.mongodb.internal.async.client.AsyncMongoCollection");
            asyncCollGetNamespace = FieldLookup
                    .lookupMethod(asyncCollType, "getNamespace")
                    .value;
        } catch (Throwable ignore) {
            // Without AsyncMongoCollection both stay null
        }
        asyncCollectionGetNamespace = asyncCollGetNamespace;
        asyncMongoCollectionType = asyncCollType;
    }

    /**
     * These handles are all resolved in the next static block; each one may be null, and the
     * accessor that uses it falls back accordingly.
     */
    private static final Method mixedBulkGetNamespace;
    private static final Method mixedBulkGetWriteRequests;
    private static final Method writeRequestGetType;
    private static final Method updateRequestGetFilter;
    private static final Method deleteRequestGetFilter;
    private static final Method namespaceGetCollectionName;

    private static final Field createIndexesNamespaceField;

    private static final Method findAndModifyGetNamespace;
    private static final Method findAndReplaceGetFilter;
    private static final Method findAndDeleteGetFilter;
    private static final Method findAndUpdateGetFilter;
    private static final Class<?> findAndReplaceType;
    private static final Class<?> findAndDeleteType;
    private static final Class<?> findAndUpdateType;

    private static final Method findGetFilter;
    private static final Method findGetNamespace;

    private static final Method countGetFilter;
    private static final Field countNamespaceField;

    private static final Method countDocumentsGetFilter;
    private static final Field countDocumentsNamespaceField;

    private static final Field estimatedCountNamespaceField;

    private static final Method mapReduceInlineGetFilter;
    private static final Method mapReduceInlineGetNamespace;

    private static final Method mapReduceToCollectionGetFilter;
    private static final Method mapReduceToCollectionGetNamespace;

    private static final Method aggregateGetPipeline;
    private static final Method aggregateGetNamespace;

    private static final Method aggregateToCollectionGetPipeline;
    private static final Field aggregateToCollectionNamespaceField;

    private static final Method distinctGetFilter;
    private static final Field distinctNamespaceField;
    private static final Field distinctFieldNameField;

    /**
     * Used together by getWrappedReadOperation: the field holds the operation's command-building
     * lambda and the method is the three-argument create it is invoked through.
     */
    private static final Field commandCreatorField;
    private static final Method commandCreatorCreate;

    /**
     * Resolved only when CommandReadOperation has no commandCreator field, so at most one of the
     * two read-command strategies is ever active.
     */
    private static final Field readCommandField;
    private static final Field writeCommandField;
    private static final Field renameOriginalNamespaceField;
    private static final Field dropCollectionNamespaceField;
    private static final Field dropIndexNamespaceField;
    static {
        // Every lookup has its own try block, so a class missing from this driver leaves only its
        // own handles null and does not stop the later lookups.
        Method mixedBulkGetNs = null;
        Method mixedBulkGetReqs = null;
        Method wrGetType = null;
        Method urGetFilter = null;
        Method drGetFilter = null;
        Method nsGetCollName = null;
        Field createIdxNs = null;
        Class<?> frType = null;
        Class<?> fdType = null;
        Class<?> fuType = null;
        Method famGetNamespace = null;
        Method frGetFilter = null;
        Method fdGetFilter = null;
        Method fuGetFilter = null;
        Method findGetFilter0 = null;
        Field countNs = null;
        Method countGetF = null;
        Method findGetNamespace0 = null;
        Field countDocsNs = null;
        Method countDocsGetF = null;
        Field estimatedNs = null;
        Method mriFilter = null;
        Method mriNamespace = null;
        Method mrtcFilter = null;
        Method mrtcNamespace = null;
        Method aggPipeline = null;
        Method aggNamespace = null;
        Method aggtcPipeline = null;
        Field aggtcNamespace = null;
        Method distGetFilter = null;
        Field distNamespace = null;
        Field distFieldName = null;
        Field ccField = null;
        Method ccCreate = null;
        Field rcCommand = null;
        Field wcCommand = null;
        Field roNs = null;
        Field colFromOp = null;
        Field iNsFromOp = null;
        try {
            // Both handles come from the same class. If getWriteRequests is missing after
            // getNamespace has been found, the namespace handle is kept and only the requests
            // handle stays null.
            Class<?> cls = Class.forName("com.mongodb.internal.operation.MixedBulkWriteOperation");
            mixedBulkGetNs = FieldLookup.findDeclaredMethod(cls, "getNamespace", FieldLookup.NO_PARAMETER_TYPES).value;
            mixedBulkGetReqs = FieldLookup.findDeclaredMethod(cls, "getWriteRequests", FieldLookup.NO_PARAMETER_TYPES).value;
        } catch (Throwable ignored) {}
        try {
            Class<?> cls = Class.forName("com.mongodb.internal.bulk.WriteRequest");
            wrGetType = FieldLookup.findDeclaredMethod(cls, "getType", FieldLookup.NO_PARAMETER_TYPES).value;
        } catch (Throwable ignored) {}
        try {
            Class<?> cls = Class.forName("com.mongodb.internal.bulk.UpdateRequest");
            urGetFilter = FieldLookup.findDeclaredMethod(cls, "getFilter", FieldLookup.NO_PARAMETER_TYPES).value;
        } catch (Throwable ignored) {}
        try {
            Class<?> cls = Class.forName("com.mongodb.internal.bulk.DeleteRequest");
            drGetFilter = FieldLookup.findDeclaredMethod(cls, "getFilter", FieldLookup.NO_PARAMETER_TYPES).value;
        } catch (Throwable ignored) {}
        try {
            Class<?> cls = Class.forName("com.mongodb.MongoNamespace");
            nsGetCollName = FieldLookup.findDeclaredMethod(cls, "getCollectionName", FieldLookup.NO_PARAMETER_TYPES).value;
        } catch (Throwable ignored) {}
        try {
            Class<?> cls = Class.forName("com.mongodb.internal.operation.CreateIndexesOperation");
            createIdxNs = FieldLookup.findField(cls, "namespace").value;
        } catch (Throwable ignored) {}
        try {
            Class<?> cls = Class.forName("com.mongodb.internal.operation.BaseFindAndModifyOperation");
            famGetNamespace = FieldLookup.findDeclaredMethod(cls, "getNamespace", FieldLookup.NO_PARAMETER_TYPES).value;
        } catch (Throwable ignored) {}
        try {
            // The type is assigned before getFilter is looked up, so getFindAndModifyName can
            // still recognise this class even when the filter lookup throws.
            frType = Class.forName("com.mongodb.internal.operation.FindAndReplaceOperation");
            frGetFilter = FieldLookup.findDeclaredMethod(frType, "getFilter", FieldLookup.NO_PARAMETER_TYPES).value;
        } catch (Throwable ignored) {}
        try {
            fdType = Class.forName("com.mongodb.internal.operation.FindAndDeleteOperation");
            fdGetFilter = FieldLookup.findDeclaredMethod(fdType, "getFilter", FieldLookup.NO_PARAMETER_TYPES).value;
        } catch (Throwable ignored) {}
        try {
            fuType = Class.forName("com.mongodb.internal.operation.FindAndUpdateOperation");
            fuGetFilter = FieldLookup.findDeclaredMethod(fuType, "getFilter", FieldLookup.NO_PARAMETER_TYPES).value;
        } catch (Throwable ignored) {}
        try {
            Class<?> cls = Class.forName("com.mongodb.internal.operation.FindOperation");
            findGetFilter0 = FieldLookup.findDeclaredMethod(cls, "getFilter", FieldLookup.NO_PARAMETER_TYPES).value;
            findGetNamespace0 = FieldLookup.findDeclaredMethod(cls, "getNamespace", FieldLookup.NO_PARAMETER_TYPES).value;
        } catch (Throwable ignored) {}
        try {
            Class<?> cls = Class.forName("com.mongodb.internal.operation.CountOperation");
            countGetF = FieldLookup.findDeclaredMethod(cls, "getFilter", FieldLookup.NO_PARAMETER_TYPES).value;
            // Count operations expose their namespace only as a field here, so the namespace is
            // read with Field.get instead of a getter.
            countNs = FieldLookup.findField(cls, "namespace").value;
        } catch (Throwable ignored) {}
        try {
            Class<?> cls = Class.forName("com.mongodb.internal.operation.CountDocumentsOperation");
            countDocsGetF = FieldLookup.findDeclaredMethod(cls, "getFilter", FieldLookup.NO_PARAMETER_TYPES).value;
            countDocsNs = FieldLookup.findField(cls, "namespace").value;
        } catch (Throwable ignored) {}
        try {
            Class<?> cls = Class.forName("com.mongodb.internal.operation.EstimatedDocumentCountOperation");
            estimatedNs = FieldLookup.findField(cls, "namespace").value;
        } catch (Throwable ignored) {}
        try {
            Class<?> cls = Class.forName("com.mongodb.internal.operation.MapReduceWithInlineResultsOperation");
            mriFilter = FieldLookup.findDeclaredMethod(cls, "getFilter", FieldLookup.NO_PARAMETER_TYPES).value;
            mriNamespace = FieldLookup.findDeclaredMethod(cls, "getNamespace", FieldLookup.NO_PARAMETER_TYPES).value;
        } catch (Throwable ignored) {}
        try {
            Class<?> cls = Class.forName("com.mongodb.internal.operation.MapReduceToCollectionOperation");
            mrtcFilter = FieldLookup.findDeclaredMethod(cls, "getFilter", FieldLookup.NO_PARAMETER_TYPES).value;
            mrtcNamespace = FieldLookup.findDeclaredMethod(cls, "getNamespace", FieldLookup.NO_PARAMETER_TYPES).value;
        } catch (Throwable ignored) {}
        try {
            Class<?> cls = Class.forName("com.mongodb.internal.operation.AggregateOperationImpl");
            aggPipeline = FieldLookup.findDeclaredMethod(cls, "getPipeline", FieldLookup.NO_PARAMETER_TYPES).value;
            aggNamespace = FieldLookup.findDeclaredMethod(cls, "getNamespace", FieldLookup.NO_PARAMETER_TYPES).value;
        } catch (Throwable ignored) {}
        try {
            Class<?> cls = Class.forName("com.mongodb.internal.operation.AggregateToCollectionOperation");
            aggtcPipeline = FieldLookup.findDeclaredMethod(cls, "getPipeline", FieldLookup.NO_PARAMETER_TYPES).value;
            aggtcNamespace = FieldLookup.findField(cls, "namespace").value;
        } catch (Throwable ignored) {}
        try {
            Class<?> cls = Class.forName("com.mongodb.internal.operation.DistinctOperation");
            distGetFilter = FieldLookup.findDeclaredMethod(cls, "getFilter", FieldLookup.NO_PARAMETER_TYPES).value;
            distNamespace = FieldLookup.findField(cls, "namespace").value;
            distFieldName = FieldLookup.findField(cls, "fieldName").value;
        } catch (Throwable ignored) {}
        try {
            Class<?> readOp = Class.forName("com.mongodb.internal.operation.CommandReadOperation");
            ccField = FieldLookup.findField(readOp, "commandCreator").value;
            Class<?> ccIface = Class.forName("com.mongodb.internal.operation.CommandOperationHelper$CommandCreator");
            // Of the interface's public methods, this picks the first create that is not a bridge,
            // not static and takes exactly three parameters. If none matches, ccCreate stays null
            // and getWrappedReadOperation returns null.
            for (Method m : ccIface.getMethods()) {
                if (m.getName().equals("create") && !m.isBridge()
                        && !Modifier.isStatic(m.getModifiers())
                        && m.getParameterTypes().length == 3) {
                    // This handle comes from getMethods() rather than from FieldLookup, so it is
                    // made accessible here before it is stored.
                    FieldLookup.makeAccessible(m);
                    ccCreate = m;
                    break;
                }
            }
        } catch (Throwable ignored) {}
        // Fallback for drivers whose CommandReadOperation stores a ready command document in a
        // "command" field instead of a creator.
        if (ccField == null) {
            try {
                Class<?> readOp = Class.forName("com.mongodb.internal.operation.CommandReadOperation");
                rcCommand = FieldLookup.findField(readOp, "command").value;
            } catch (Throwable ignored) {}
        }
        try {
            Class<?> writeOp = Class.forName("com.mongodb.internal.operation.CommandWriteOperation");
            wcCommand = FieldLookup.findField(writeOp, "command").value;
        } catch (Throwable ignored) {}
        try {
            Class<?> roCls = Class.forName("com.mongodb.internal.operation.RenameCollectionOperation");
            roNs = FieldLookup.findField(roCls, "originalNamespace").value;
        } catch (Throwable ignored) {}
        try {
            Class<?> diCls = Class.forName("com.mongodb.internal.operation.DropIndexOperation");
            iNsFromOp = FieldLookup.findField(diCls, "namespace").value;
        } catch (Throwable ignored) {}
        try {
            Class<?> colFromOpCls = Class.forName("com.mongodb.internal.operation.DropCollectionOperation");
            colFromOp = FieldLookup.findField(colFromOpCls, "namespace").value;
        } catch (Throwable ignored) {}

        // Each final is assigned exactly once here, from the locals filled above.
        mixedBulkGetNamespace = mixedBulkGetNs;
        mixedBulkGetWriteRequests = mixedBulkGetReqs;
        writeRequestGetType = wrGetType;
        updateRequestGetFilter = urGetFilter;
        deleteRequestGetFilter = drGetFilter;
        namespaceGetCollectionName = nsGetCollName;
        createIndexesNamespaceField = createIdxNs;
        findAndReplaceType = frType;
        findAndDeleteType = fdType;
        findAndUpdateType = fuType;
        findAndModifyGetNamespace = famGetNamespace;
        findAndReplaceGetFilter = frGetFilter;
        findAndDeleteGetFilter = fdGetFilter;
        findAndUpdateGetFilter = fuGetFilter;
        findGetFilter = findGetFilter0;
        findGetNamespace = findGetNamespace0;
        countGetFilter = countGetF;
        countNamespaceField = countNs;
        countDocumentsGetFilter = countDocsGetF;
        countDocumentsNamespaceField = countDocsNs;
        estimatedCountNamespaceField = estimatedNs;
        mapReduceInlineGetFilter = mriFilter;
        mapReduceInlineGetNamespace = mriNamespace;
        mapReduceToCollectionGetFilter = mrtcFilter;
        mapReduceToCollectionGetNamespace = mrtcNamespace;
        aggregateGetPipeline = aggPipeline;
        aggregateGetNamespace = aggNamespace;
        aggregateToCollectionGetPipeline = aggtcPipeline;
        aggregateToCollectionNamespaceField = aggtcNamespace;
        distinctGetFilter = distGetFilter;
        distinctNamespaceField = distNamespace;
        distinctFieldNameField = distFieldName;
        commandCreatorField = ccField;
        commandCreatorCreate = ccCreate;
        readCommandField = rcCommand;
        writeCommandField = wcCommand;
        renameOriginalNamespaceField = roNs;
        dropIndexNamespaceField = iNsFromOp;
        dropCollectionNamespaceField = colFromOp;
    }

    /**
     * Stays null when SingleResultCallback cannot be loaded or the factory cannot be created;
     * getCallbackFactory passes that null on unchanged.
     */
    private static final CallbackFactory callbackProbe;
    static {
        CallbackFactory cp = null;
        try {
            cp = CallbackProbeFactory.createFactory(
                    Class.forName("com.mongodb.internal.async.SingleResultCallback"),
                    "com/jprofiler/agent/callee/Mongo4Callback",
                    true,
                    CallbackProbeFactory.AccessMode.FINAL,
                    CallbackProbeFactory.AccessMode.NONE,
                    CallbackProbeFactory.AccessMode.FINAL,
                    true);
        } catch (Throwable ignored) {}
        callbackProbe = cp;
    }

    /**
     * True only when the async collection type was loaded, the argument is non-null, and it is an
     * instance of that type or a subtype.
     */
    @Override public boolean isCollectionInstance(Object o) {
        return asyncMongoCollectionType != null && o != null && asyncMongoCollectionType.isInstance(o);
    }

    @Override public CallbackFactory getCallbackFactory() {
        return callbackProbe;
    }

    /**
     * Reads the namespace through the bulk operation's getNamespace and then through
     * MongoNamespace.getCollectionName; either missing handle gives "<unknown>".
     */
    @Override public String getBulkNamespace(Object mixedBulkWriteOperation) {
        return readStringViaMethod(mixedBulkWriteOperation, mixedBulkGetNamespace);
    }

    /**
     * Never returns null. A missing handle, a null result or a failed call all give an empty list.
     */
    @Override public List<?> getWriteRequests(Object mixedBulkWriteOperation) {
        if (mixedBulkGetWriteRequests != null) {
            try {
                List<?> result = (List<?>) mixedBulkGetWriteRequests.invoke(mixedBulkWriteOperation, FieldLookup.EMPTY_ARGS);
                if (result != null)
                    return result;
            } catch (Throwable ignored) {}
        }
        return Collections.emptyList();
    }

    /**
     * Gives the shared request type when every request reports the same one; for example [INSERT,
     * INSERT] gives "INSERT". A mix such as [INSERT, DELETE], an empty or null list, a missing
     * handle or any exception gives "BULK_WRITE".
     */
    @Override public String getWriteType(List<?> writeRequests) {
        if (writeRequestGetType != null) {
            try {
                if (writeRequests != null && !writeRequests.isEmpty()) {
                    String kind = null;
                    for (Object wr : writeRequests) {
                        // String.valueOf turns a null type into the string "null", so kind is
                        // non-null after the first request.
                        String type = String.valueOf(writeRequestGetType.invoke(wr, FieldLookup.EMPTY_ARGS));
                        if (kind == null) {
                            kind = type;
                        } else if (!kind.equals(type)) {
                            return "BULK_WRITE";
                        }
                    }
                    return kind != null ? kind : "BULK_WRITE";
                }
                return "BULK_WRITE";
            } catch (Throwable ignored) {
                return "BULK_WRITE";
            }
        }
        return "BULK_WRITE";
    }

    @Override public String getCreateIndexesNamespace(Object createIndexesOperation) {
        return readStringViaField(createIndexesOperation, createIndexesNamespaceField);
    }

    /**
     * The filter getters below go through invokeOrEmpty, so callers get "" instead of null when
     * the handle is missing, the filter is null or the call throws.
     */
    @Override public Object getUpdateFilter(Object updateRequest) {
        return invokeOrEmpty(updateRequest, updateRequestGetFilter);
    }

    @Override public Object getDeleteFilter(Object deleteRequest) {
        return invokeOrEmpty(deleteRequest, deleteRequestGetFilter);
    }

    @Override public Object getFindAndReplaceFilter(Object findAndReplaceOperation) {
        return invokeOrEmpty(findAndReplaceOperation, findAndReplaceGetFilter);
    }

    @Override public Object getFindAndDeleteFilter(Object findAndDeleteOperation) {
        return invokeOrEmpty(findAndDeleteOperation, findAndDeleteGetFilter);
    }

    @Override public Object getFindAndUpdateFilter(Object findAndUpdateOperation) {
        return invokeOrEmpty(findAndUpdateOperation, findAndUpdateGetFilter);
    }

    /**
     * The namespace comes from the shared base class, so the same handle serves the replace,
     * delete and update variants.
     */
    @Override public String getFindAndModifyNamespace(Object findAndModifyOperation) {
        return readStringViaMethod(findAndModifyOperation, findAndModifyGetNamespace);
    }

    @Override public String getFindNamespace(Object findOperation) {
        return readStringViaMethod(findOperation, findGetNamespace);
    }

    @Override public Object getFindFilter(Object findOperation) {
        return invokeOrEmpty(findOperation, findGetFilter);
    }

    @Override public String getCountNamespace(Object countOperation) {
        return readStringViaField(countOperation, countNamespaceField);
    }

    @Override public Object getCountFilter(Object countOperation) {
        return invokeOrEmpty(countOperation, countGetFilter);
    }

    @Override public String getCountDocumentsNamespace(Object countDocumentsOperation) {
        return readStringViaField(countDocumentsOperation, countDocumentsNamespaceField);
    }

    @Override public Object getCountDocumentsFilter(Object countDocumentsOperation) {
        return invokeOrEmpty(countDocumentsOperation, countDocumentsGetFilter);
    }

    @Override public String getEstimatedCountNamespace(Object estimatedDocumentCountOperation) {
        return readStringViaField(estimatedDocumentCountOperation, estimatedCountNamespaceField);
    }

    @Override public String getInlineMapReduceNamespace(Object mapReduceWithInlineResultsOperation) {
        return readStringViaMethod(mapReduceWithInlineResultsOperation, mapReduceInlineGetNamespace);
    }

    @Override public Object getInlineMapReduceFilter(Object mapReduceWithInlineResultsOperation) {
        return invokeOrEmpty(mapReduceWithInlineResultsOperation, mapReduceInlineGetFilter);
    }

    @Override public String getMapReduceOutputNamespace(Object mapReduceToCollectionOperation) {
        return readStringViaMethod(mapReduceToCollectionOperation, mapReduceToCollectionGetNamespace);
    }

    @Override public Object getMapReduceOutputFilter(Object mapReduceToCollectionOperation) {
        return invokeOrEmpty(mapReduceToCollectionOperation, mapReduceToCollectionGetFilter);
    }

    @Override public Object getAggregateOperationPipeline(Object aggregateOperationImpl) {
        return invokeOrEmpty(aggregateOperationImpl, aggregateGetPipeline);
    }

    @Override public String getAggregateOperationNamespace(Object aggregateOperationImpl) {
        return readStringViaMethod(aggregateOperationImpl, aggregateGetNamespace);
    }

    @Override public Object getAggregateOutputPipeline(Object aggregateToCollectionOperation) {
        return invokeOrEmpty(aggregateToCollectionOperation, aggregateToCollectionGetPipeline);
    }

    @Override public String getAggregateOutputNamespace(Object aggregateToCollectionOperation) {
        return readStringViaField(aggregateToCollectionOperation, aggregateToCollectionNamespaceField);
    }

    @Override public Object getDistinctOperationFilter(Object distinctOperation) {
        return invokeOrEmpty(distinctOperation, distinctGetFilter);
    }

    @Override public String getDistinctOperationNamespace(Object distinctOperation) {
        return readStringViaField(distinctOperation, distinctNamespaceField);
    }

    /**
     * The field value is cast directly to String, not passed through a namespace. The result is
     * null when the handle is missing or the read fails.
     */
    @Override public String getDistinctOperationFieldName(Object distinctOperation) {
        return (String) readFieldOrNull(distinctOperation, distinctFieldNameField);
    }


    /**
     * Two strategies, chosen by which handles resolved at class initialization. When the creator
     * field and create method exist, the command is built by calling the creator. Otherwise the
     * "command" field is read directly.
     */
    @Override public Object getWrappedReadOperation(Object readOperation) {
        if (commandCreatorField != null && commandCreatorCreate != null) {
            Object creator = readFieldOrNull(readOperation, commandCreatorField);
            // The creator is only invoked when it is a lambda declared in CommandReadOperation
            if (creator != null && creator.getClass().getName().startsWith(
                    commandCreatorField.getDeclaringClass().getName() + "$$Lambda")) {
                try {
                    // The three null arguments match the three-parameter create selected in the
                    // static block. Any exception raised while building the command is swallowed
                    // and gives null.
                    return commandCreatorCreate.invoke(creator, null, null, null);
                } catch (Throwable ignored) {
                    return null;
                }
            }
            // A creator that is null or is not such a lambda gives null, not the field fallback
            // below.
            return null;
        }
        // readCommandField is non-null only when no commandCreator field exists, so when the
        // creator field exists but no create method was found, this read yields null.
        return readFieldOrNull(readOperation, readCommandField);
    }

    @Override public Object getWrappedOperation(Object writeOperation) {
        return readFieldOrNull(writeOperation, writeCommandField);
    }

    @Override public String getDropIndexNamespace(Object dropIndexOperation) {
        return readStringViaField(dropIndexOperation, dropIndexNamespaceField);
    }

    /**
     * Reads originalNamespace, so the result is the collection being renamed, not the target name.
     */
    @Override public String getRenameCollectionNamespace(Object renameCollectionOperation) {
        return readStringViaField(renameCollectionOperation, renameOriginalNamespaceField);
    }

    @Override public String getDropCollectionNamespace(Object dropCollectionOperation) {
        return readStringViaField(dropCollectionOperation, dropCollectionNamespaceField);
    }

    @Override public String getListIndexesNamespace(Object listIndexesOperation) {
        return readStringViaField(listIndexesOperation, listIndexesNamespaceField);
    }

    @Override public String getSearchIndexNamespace(Object operation) {
        return readStringViaField(operation, searchIndexNamespaceField);
    }

    // Collection name of a getMore command, unless it targets $cmd.bulkWrite
    @Override public String getCursorNamespace(Object command) {
        // Requires a Map and a loaded BsonString.getValue; anything else gives null.
        if (command instanceof Map && bsonStringGetValue != null) {
            Map<?, ?> m = (Map<?, ?>) command;
            // The "getMore" key must also be the first key in iteration order, so a map that
            // merely contains "getMore" further down is rejected.
            if (m.containsKey("getMore") && "getMore".equals(m.keySet().iterator().next())) {
                Object nameVal = m.get("collection");
                if (nameVal != null) {
                    try {
                        String collName = (String) bsonStringGetValue.invoke(nameVal, FieldLookup.EMPTY_ARGS);
                        // The "collection" value is read as a BsonString. For example, a
                        // collection of "orders" gives "orders", while "$cmd.bulkWrite" gives
                        // null.
                        return "$cmd.bulkWrite".equals(collName) ? null : collName;
                    } catch (Throwable ignored) {}
                }
            }
        }
        return null;
    }

    /**
     * Returns the innermost cursor reachable in at most two steps. For a change-stream cursor
     * wrapping a command cursor, both getWrapped calls run and the command cursor's wrapped cursor
     * is returned. A plain cursor is returned unchanged. Non-cursors or failures give null.
     */
    @Override public Object getLinkedObject(Object asyncBatchCursor) {
        if (asyncBatchCursorType != null && asyncBatchCursorType.isInstance(asyncBatchCursor)) {
            try {
                Object current = asyncBatchCursor;
                // Each step checks the current object against the getWrapped method's declaring
                // class, so only the matching kind of cursor is unwrapped.
                if (changeStreamGetWrapped != null && changeStreamGetWrapped.getDeclaringClass().isInstance(current))
                    current = changeStreamGetWrapped.invoke(current, FieldLookup.EMPTY_ARGS);
                if (commandCursorGetWrapped != null && commandCursorGetWrapped.getDeclaringClass().isInstance(current))
                    current = commandCursorGetWrapped.invoke(current, FieldLookup.EMPTY_ARGS);
                return current;
            } catch (Throwable ignored) {}
        }
        return null;
    }



    /**
     * These three helpers return null in place of any lookup failure, including a missing class, a
     * missing member or a linkage error, so the static field initializers never throw.
     */
    private static Class<?> loadClassOrNull(String className) {
        try {
            return Class.forName(className);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Field loadFieldOrNull(String className, String fieldName) {
        try {
            return FieldLookup.findField(Class.forName(className), fieldName).value;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Method loadMethodOrNull(String className, String methodName) {
        try {
            return FieldLookup.findDeclaredMethod(Class.forName(className), methodName, FieldLookup.NO_PARAMETER_TYPES).value;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Matches the exact runtime class with ==, so a subclass of any of the three operations gives
     * null. Unresolved types are null and never match a real class.
     */
    @Override public String getFindAndModifyName(Object obj) {
        Class<?> cls = obj.getClass();
        if (cls == findAndDeleteType) return "findOneAndDelete";
        if (cls == findAndUpdateType) return "findOneAndUpdate";
        if (cls == findAndReplaceType) return "findOneAndReplace";
        return null;
    }


    /**
     * Both the outer getter and getCollectionName must be present. The outer getter's result is
     * then passed to extractString to get the collection name.
     */
    private String readStringViaMethod(Object owner, Method outerGetter) {
        if (outerGetter == null || namespaceGetCollectionName == null)
            return UNKNOWN_NAME;
        try {
            return extractString(outerGetter.invoke(owner, FieldLookup.EMPTY_ARGS));
        } catch (Throwable ignored) {
            return UNKNOWN_NAME;
        }
    }

    /**
     * The field-based counterpart of readStringViaMethod, with the same "<unknown>" fallbacks.
     */
    private String readStringViaField(Object owner, Field field) {
        if (field == null || namespaceGetCollectionName == null)
            return UNKNOWN_NAME;
        try {
            return extractString(field.get(owner));
        } catch (Throwable ignored) {
            return UNKNOWN_NAME;
        }
    }

    /**
     * A null namespace gives "<unknown>". Otherwise the result is whatever getCollectionName
     * returns. The two reflective exceptions are declared here and caught by the callers.
     */
    private String extractString(Object outer) throws IllegalAccessException, InvocationTargetException {
        if (outer == null)
            return UNKNOWN_NAME;
        return (String) namespaceGetCollectionName.invoke(outer, FieldLookup.EMPTY_ARGS);
    }

    /**
     * Uses "" as the common empty value, so callers never receive null from the filter and
     * pipeline getters.
     */
    private static Object invokeOrEmpty(Object target, Method method) {
        if (method == null)
            return "";
        try {
            Object result = method.invoke(target, FieldLookup.EMPTY_ARGS);
            return result == null ? "" : result;
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Unlike invokeOrEmpty, this helper reports a missing handle or a failed read as null.
     */
    private static Object readFieldOrNull(Object target, Field field) {
        if (field == null)
            return null;
        try {
            return field.get(target);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * These accessors ignore their argument and always return null.
     */
    @Override public Object getNothing(Object o) {
        return null;
    }

    @Override public String getNullString(Object o) {
        return null;
    }

    /**
     * Gets the collection's namespace and passes it to getNamespaceString. A missing handle, a
     * null namespace or an exception gives null rather than "<unknown>".
     */
    @Override public String getAsyncCollectionName(Object collection) {
        if (asyncCollectionGetNamespace == null) return null;
        try {
            Object namespace = asyncCollectionGetNamespace.invoke(collection, FieldLookup.EMPTY_ARGS);
            return namespace == null ? null : getNamespaceString(namespace);
        } catch (Throwable ignored) {
            return null;
        }
    }

    @Override public String getNamespaceString(Object namespace) {
        return MongoCommonContext.getCollectionNameString(namespace);
    }

    /**
     * Unlike getFindNamespace, this uses MongoCommonContext's handles, which also accept the older
     * FindOperation package; failures give null.
     */
    @Override public String getFindOperationNamespace(Object operation) {
        return MongoCommonContext.getFindNamespaceString(operation);
    }

    @Override public Object getFindOperationFilter(Object operation) {
        return MongoCommonContext.getFindFilterValue(operation);
    }

    @Override public String getNullName(Object o) {
        return null;
    }

    @Override public Object getNullObject(Object o) {
        return null;
    }

    @Override public String getNullValue(Object arg) {
        return null;
    }



}
