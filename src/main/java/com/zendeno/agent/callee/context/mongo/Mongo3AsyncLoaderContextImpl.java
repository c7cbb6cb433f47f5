/*
 * Reads the Mongo 3 async driver (mongodb-driver-async 3.x) for the probe: the collection name,
 * filter or pipeline of its iterables (com.mongodb.async.client.*IterableImpl) and of its
 * collections, and makes the Mongo3Callback wrappers of its callbacks. Like the other loader
 * contexts it resolves the driver's classes in its own class loader, the driver's.
 */
package com.zendeno.agent.callee.context.mongo;

import com.zendeno.agent.probe.callback.CallbackFactory;
import com.zendeno.agent.probe.callback.CallbackProbeFactory;
import com.zendeno.agent.probe.mongodb.MongoProbe;
import com.zendeno.agent.probe.mongodb.QueryContext;
import com.zendeno.agent.util.reflect.FieldLookup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class Mongo3AsyncLoaderContextImpl implements QueryContext {

    public static final Mongo3AsyncLoaderContextImpl INSTANCE = new Mongo3AsyncLoaderContextImpl();

    private static final String CLIENT_PACKAGE = "com.mongodb.async.client.";

    private static final Field findFilterField = field("FindIterableImpl", "filter");
    private static final Field findOperationsField = field("FindIterableImpl", "operations");
    private static final Field aggregateNamespaceField = field("AggregateIterableImpl", "namespace");
    private static final Field aggregatePipelineField = field("AggregateIterableImpl", "pipeline");
    private static final Field mapReduceNamespaceField = field("MapReduceIterableImpl", "namespace");
    private static final Field mapReduceFilterField = field("MapReduceIterableImpl", "filter");
    private static final Field distinctOperationsField = field("DistinctIterableImpl", "operations");
    private static final Field distinctFilterField = field("DistinctIterableImpl", "filter");
    private static final Field distinctFieldNameField = field("DistinctIterableImpl", "fieldName");
    private static final Field asyncOperationsField;
    private static final Class<?> collectionType;
    private static final Method collectionGetNamespace;
    private static final CallbackFactory callbackFactory;
    static {
        Field operations = null;
        try {
            operations = FieldLookup.findField(
                    Class.forName("com.mongodb.internal.operation.AsyncOperations"), "operations").value;
        } catch (Throwable ignored) {}
        asyncOperationsField = operations;
        Class<?> collection = null;
        Method getNamespace = null;
        try {
            collection = Class.forName(CLIENT_PACKAGE + "MongoCollection");
            getNamespace = FieldLookup.lookupMethod(collection, "getNamespace").value;
        } catch (Throwable ignored) {}
        collectionType = collection;
        collectionGetNamespace = getNamespace;
        CallbackFactory factory = null;
        try {
            factory = CallbackProbeFactory.createFactory(
                    Class.forName("com.mongodb.async.SingleResultCallback"),
                    MongoProbe.MONGO3_CALLBACK_CLASS,
                    true,
                    CallbackProbeFactory.AccessMode.FINAL,
                    CallbackProbeFactory.AccessMode.NONE,
                    CallbackProbeFactory.AccessMode.FINAL,
                    true);
        } catch (Throwable ignored) {}
        callbackFactory = factory;
    }

    private static Field field(String iterableClass, String fieldName) {
        try {
            return FieldLookup.findField(Class.forName(CLIENT_PACKAGE + iterableClass), fieldName).value;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static Object read(Field field, Object owner) {
        if (field == null || owner == null)
            return null;
        try {
            return field.get(owner);
        } catch (Throwable ignored) {
            return null;
        }
    }

    // Find and distinct iterables keep their namespace in the Operations inside their AsyncOperations
    private static String operationsNamespace(Field operationsField, Object iterable) {
        Object operations = read(asyncOperationsField, read(operationsField, iterable));
        return operations == null ? null : MongoCommonContext.getNamespaceFromOperations(operations);
    }

    @Override public CallbackFactory getCallbackFactory() {
        return callbackFactory;
    }

    // A MongoNamespace, or a collection
    @Override public String getNamespaceString(Object namespace) {
        if (collectionType != null && collectionType.isInstance(namespace) && collectionGetNamespace != null) {
            try {
                namespace = collectionGetNamespace.invoke(namespace, FieldLookup.EMPTY_ARGS);
            } catch (Throwable ignored) {
                return null;
            }
        }
        return namespace == null ? null : MongoCommonContext.getCollectionNameString(namespace);
    }

    @Override public String getFindNamespace(Object iterable) {
        return operationsNamespace(findOperationsField, iterable);
    }

    @Override public Object getFindFilter(Object iterable) {
        return read(findFilterField, iterable);
    }

    @Override public String getAggregateNamespace(Object iterable) {
        Object namespace = read(aggregateNamespaceField, iterable);
        return namespace == null ? null : getNamespaceString(namespace);
    }

    @Override public Object getAggregatePipeline(Object iterable) {
        return read(aggregatePipelineField, iterable);
    }

    @Override public String getMapReduceNamespace(Object iterable) {
        Object namespace = read(mapReduceNamespaceField, iterable);
        return namespace == null ? null : getNamespaceString(namespace);
    }

    @Override public Object getMapReduceFilter(Object iterable) {
        return read(mapReduceFilterField, iterable);
    }

    @Override public String getDistinctNamespace(Object iterable) {
        return operationsNamespace(distinctOperationsField, iterable);
    }

    @Override public Object getDistinctFilter(Object iterable) {
        return read(distinctFilterField, iterable);
    }

    @Override public String getDistinctFieldName(Object iterable) {
        return (String) read(distinctFieldNameField, iterable);
    }
}
