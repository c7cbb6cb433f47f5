/*
 * Resolves reflective handles to OpenJPA methods once, in the static initializer: query language,
 * a state manager's managed instance, a row's primary key and action, and a field's association
 * type. Each handle stays null when its class or method cannot be found. Each instance method
 * invokes the matching handle on the passed object and returns null when the handle is null or the
 * call throws.
 */
package com.zendeno.agent.callee.context.persistence;

import com.zendeno.agent.probe.hibernate.JpaPersistenceContexts;
import com.zendeno.agent.util.reflect.FieldLookup;

import java.lang.reflect.Method;

public class OpenJpaContextImpl implements JpaPersistenceContexts.JpaContextResolver {
    /**
     * Shared instance; every call reads the same static handles.
     */
    public static final OpenJpaContextImpl INSTANCE = new OpenJpaContextImpl();

    private static final Method languageMethod;
    private static final Method managedInstanceMethod;
    private static final Method rowActionMethod;
    private static final Method rowPrimaryKeyMethod;
    private static final Method associationTypeMethod;

    static {
        Method language = null;
        try {
            language = FieldLookup.lookupMethod(Class.forName("org.apache.openjpa.persistence.QueryImpl"), "getLanguage").value;
        } catch (Throwable ex) {
            // ignore
        }
        languageMethod = language;

        Method managedInstance = null;
        try {
            managedInstance = FieldLookup.lookupMethod(Class.forName("org.apache.openjpa.kernel.OpenJPAStateManager"), "getManagedInstance").value;
        } catch (Throwable ex) {
            // ignore
        }
        managedInstanceMethod = managedInstance;

        Method rowPrimaryKey = null;
        Method rowAction = null;
        try {
            Class<?> rowClass = Class.forName("org.apache.openjpa.jdbc.sql.Row");
            // getPrimaryKey is looked up first, so if that lookup throws, rowActionMethod stays
            // null as well.
            rowPrimaryKey = FieldLookup.lookupMethod(rowClass, "getPrimaryKey").value;
            rowAction = FieldLookup.lookupMethod(rowClass, "getAction").value;
        } catch (Throwable ex) {
            // ignore
        }
        rowPrimaryKeyMethod = rowPrimaryKey;
        rowActionMethod = rowAction;

        Method associationType = null;
        try {
            associationType = FieldLookup.lookupMethod(
                    Class.forName("org.apache.openjpa.meta.FieldMetaData"), "getAssociationType").value;
        } catch (Throwable ex) {
            // ignore
        }
        associationTypeMethod = associationType;
    }

    @Override
    public Integer getAssociationType(Object field) {
        if (associationTypeMethod != null) {
            try {
                // Method.invoke boxes a primitive int result, so the Integer cast holds; any other
                // result type throws ClassCastException, which is caught and gives null.
                return (Integer) associationTypeMethod.invoke(field, FieldLookup.EMPTY_ARGS);
            } catch (Throwable ex) {
                // ignore
            }
        }
        return null;
    }

    @Override
    public Object getManagedInstance(Object stateManager) {
        if (managedInstanceMethod != null) {
            try {
                return managedInstanceMethod.invoke(stateManager, FieldLookup.EMPTY_ARGS);
            } catch (Throwable ex) {
                // ignore
            }
        }
        return null;
    }

    @Override
    public Object getQueryLanguage(Object query) {
        if (languageMethod != null) {
            try {
                // The language value is returned as an Object, without a cast.
                return languageMethod.invoke(query, FieldLookup.EMPTY_ARGS);
            } catch (Throwable ex ) {
                // ignore
            }
        }
        return null;
    }

    @Override
    public Object getPrimaryKey(Object row) {
        if (rowPrimaryKeyMethod != null) {
            try {
                return rowPrimaryKeyMethod.invoke(row, FieldLookup.EMPTY_ARGS);
            } catch (Throwable ex) {
                // ignore
            }
        }
        return null;
    }

    @Override
    public Integer getRowAction(Object row) {
        if (rowActionMethod != null) {
            try {
                // A primitive int result arrives boxed, so the Integer cast holds; a failing call
                // gives null.
                return (Integer) rowActionMethod.invoke(row, FieldLookup.EMPTY_ARGS);
            } catch (Throwable ex) {
                // ignore
            }
        }
        return null;
    }
}
