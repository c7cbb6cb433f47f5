/*
 * Provides shared reflective helpers for MongoDB operation objects. It resolves collection names
 * from namespaces, reads the namespace and filter of find operations, and summarises the "models"
 * list of write operations. MongoNamespace, FindOperation and Operations handles are fixed at
 * class initialization. The "models" field and the per-model getNamespace method are looked up
 * lazily and cached in volatile single-slot fields. Every helper turns failures into null, "?" or
 * an empty list instead of throwing.
 */
package com.zendeno.agent.callee.context.mongo;

import com.zendeno.agent.util.reflect.FieldLookup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class MongoCommonContext {
    /**
     * These limits bound describeModels: at most 4 distinct namespaces, at most 100 models
     * scanned, and a length check against 512 characters.
     */
    private static final int MAX_NAMESPACES = 4;
    private static final int MAX_MODELS = 100;
    private static final int MAX_LENGTH = 512;

    /**
     * Each cache holds a single handle. It is replaced whenever an object is not an instance of
     * the cached handle's declaring class, and volatile makes the latest handle visible to every
     * thread.
     */
    private static volatile Field modelsField;
    private static volatile Method namespaceMethodCache;

    private static final Method collectionNameMethod;
    private static final Method findNamespaceMethod;
    private static final Method findFilterMethod;
    private static final Field operationsNamespaceField;

    static {
        Method m = null;
        try {
            m = FieldLookup
                    .lookupMethod(Class.forName("com.mongodb.MongoNamespace"), "getCollectionName")
                    .value;
        } catch (Throwable ignored) {}
        collectionNameMethod = m;
        Method findNs = null, findFilter = null;
        try {
            Class<?> findOpCls;
            // The internal package is tried first; if FindOperation is not there, the legacy
            // com.mongodb.operation package is tried instead.
            try {
                findOpCls = Class.forName("com.mongodb.internal.operation.FindOperation");
            } catch (Throwable ignored) {
                findOpCls = Class.forName("com.mongodb.operation.FindOperation");
            }
            findNs = FieldLookup
                    .findDeclaredMethod(findOpCls, "getNamespace")
                    .value;
            findFilter = FieldLookup
                    .findDeclaredMethod(findOpCls, "getFilter")
                    .value;
        } catch (Throwable ignored) {}
        findNamespaceMethod = findNs;
        findFilterMethod = findFilter;
        Field opsNsField = null;
        try {
            opsNsField = FieldLookup
                    .findField(Class.forName("com.mongodb.internal.operation.Operations"), "namespace")
                    .value;
        } catch (Throwable ignored) {}
        operationsNamespaceField = opsNsField;
    }

    public static String getNamespaceFromOperations(Object operations) {
        if (operationsNamespaceField == null) return null;
        try {
            Object ns = operationsNamespaceField.get(operations);
            return ns == null ? null : getCollectionNameString(ns);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Returns null rather than "<unknown>" when the handle is missing, the name is null or the
     * call throws.
     */
    public static String getCollectionNameString(Object namespace) {
        if (collectionNameMethod == null) return null;
        try {
            Object result = collectionNameMethod.invoke(namespace, FieldLookup.EMPTY_ARGS);
            return result == null ? null : String.valueOf(result);
        } catch (Throwable ignored) {
            return null;
        }
    }


    public static String getFindNamespaceString(Object findOp) {
        if (findNamespaceMethod == null) return null;
        try {
            Object ns = findNamespaceMethod.invoke(findOp, FieldLookup.EMPTY_ARGS);
            return ns == null ? null : getCollectionNameString(ns);
        } catch (Throwable ignored) {
            return null;
        }
    }

    public static Object getFindFilterValue(Object findOp) {
        if (findFilterMethod == null) return null;
        try {
            return findFilterMethod.invoke(findOp, FieldLookup.EMPTY_ARGS);
        } catch (Throwable ignored) {
            return null;
        }
    }


    /**
     * Example: the model namespaces a, b, a give "a, b". With six distinct namespaces the loop
     * breaks at the fifth, giving "n1, n2, n3, n4, ...". The loop also stops when adding a name
     * would push the length plus 6 over 512. Scanning stops after 100 models, so 150 identical
     * models give "a, ...".
     */
    public static String describeModels(Object writeOperation) {
        List<?> writeRequests = getModels(writeOperation);
        Set<String> namespaces = new LinkedHashSet<>();
        StringBuilder name = new StringBuilder();
        int i;
        for (i=0; i<Math.min(writeRequests.size(), MAX_MODELS); i++) {
            String namespaceString = getNamespaceString(writeRequests.get(i));
            // Duplicates are skipped and do not count toward the four-namespace limit.
            if (namespaces.contains(namespaceString))
                continue;
            else if (namespaces.size() == MAX_NAMESPACES || name.length() + namespaceString.length() + 6 > MAX_LENGTH)
                break;
            else {
                if (!namespaces.isEmpty())
                    name.append(", ");
                namespaces.add(namespaceString);
                name.append(namespaceString);
            }
        }
        // i is below the list size whenever the loop broke early or more than 100 models exist, so
        // "..." marks that some models were not described.
        if (i < writeRequests.size()) {
            if (!namespaces.isEmpty())
                name.append(", ");
            name.append("...");
        }
        // "?" is returned for a null or unreadable operation, and for an empty model list.
        return name.length() == 0 ? "?" : name.toString();
    }

    public static int countModels(Object writeOperation) {
        return getModels(writeOperation).size();
    }


    /**
     * Reads the "models" field. The cached field is reused only while its declaring class matches
     * the operation; otherwise it is looked up again on the runtime class. A value that is not a
     * List gives an empty list.
     */
    private static List<?> getModels(Object writeOperation) {
        if (writeOperation == null)
            return Collections.emptyList();
        try {
            Field f = modelsField;
            if (f == null || !f.getDeclaringClass().isInstance(writeOperation)) {
                f = FieldLookup.findField(writeOperation.getClass(), "models").value;
                if (f != null)
                    modelsField = f;
            }
            if (f == null)
                return Collections.emptyList();
            Object value = f.get(writeOperation);
            return value instanceof List<?> ? (List<?>) value : Collections.emptyList();
        } catch (Throwable ignored) {
            return Collections.emptyList();
        }
    }

    /**
     * Calls getNamespace on one model and uses toString. A null model, a missing method, a null
     * namespace or an exception gives "?".
     */
    private static String getNamespaceString(Object writeNamespace) {
        if (writeNamespace == null)
            return "?";
        try {
            Method m = namespaceMethodCache;
            if (m == null || !m.getDeclaringClass().isInstance(writeNamespace)) {
                m = FieldLookup.lookupMethod(writeNamespace.getClass(), "getNamespace").value;
                if (m != null)
                    namespaceMethodCache = m;
            }
            if (m == null)
                return "?";
            Object namespace = m.invoke(writeNamespace, FieldLookup.EMPTY_ARGS);
            return namespace == null ? "?" : namespace.toString();
        } catch (Throwable ignored) {
            return "?";
        }
    }

}
