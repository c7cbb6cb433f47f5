/*
 * Resolves reflective handles to fields and methods of Hibernate internals across several
 * Hibernate class layouts, once, in the static initializer. Each lookup sits in its own guarded
 * block, so a class or member the running Hibernate lacks leaves its handle null. The instance
 * methods take Hibernate objects typed as plain Object and read entity names, collection roles,
 * query strings, criteria descriptions, statements and entity instances through those handles.
 * When a handle is null or the reflective call throws, most of them return null, "<unknown>" or
 * their input. Query strings taken from an SQM statement can be rewritten by normalizeAliases so
 * that generated alias numbers become small stable ones.
 */
package com.zendeno.agent.callee.context.persistence;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.hibernate.HibernateProbe;
import com.zendeno.agent.probe.callback.CallbackFactory;
import com.zendeno.agent.probe.callback.CallbackProbeFactory;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.util.reflect.FieldLookup;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class Hibernate4ContextImpl implements HibernateCriteriaHelper.CriteriaImplProvider, HibernateProbe.HibernateAccessor {
    /**
     * Shared instance; the class keeps no per-instance state, so every call reads the same static
     * handles.
     */
    public static final Hibernate4ContextImpl INSTANCE = new Hibernate4ContextImpl();

    /**
     * Every handle below is written once in the static initializer and read afterwards; any of
     * them may be null, and each method checks the ones it needs before use.
     */
    private static final Field statementField;
    private static final Field entityNameField;
    private static final Method singleLoaderLoadableMethod;
    private static final Method loaderLoadableMethod;
    private static final Method collectionDescriptorMethod;
    private static final Method collectionRoleMethod;
    private static final Method domainResultDescriptorsMethod;
    private static final Method navigablePathMethod;
    private static final Method fullPathMethod;
    private static final Method entityMappingNameMethod;
    private static final Method entityPersisterMethod;
    private static final Method persisterEntityNameMethod;
    private static final Method queryStringMethod;
    private static final Method sqmStatementMethod;
    private static final Method hqlStringMethod;
    private static final Method persistentCollectionRoleMethod;
    /**
     * Null when the ExecutionContext class cannot be loaded or factory creation throws;
     * attachPayload then passes contexts through unchanged.
     */
    private static final CallbackFactory contextFactory;
    private static final Field entityLoaderNameField;
    private static final Method flushEntityMethod;
    private static final Method fallbackQueryStringMethod;
    private static final Method criterionMethod;
    private static final Method entityOrClassNameMethod;
    private static final Method aliasMethod;
    private static final Method projectionMethod;
    private static final Method subcriteriaMethod;
    private static final Method expressionEntriesMethod;
    private static final Class<?> collectionActionClass;
    private static final Class<?> entityActionClass;
    private static final Field collectionRoleField;
    private static final Field collectionField;
    private static final Field collectionUpdateField;
    private static final Field collectionRecreateField;
    private static final Field entityActionNameField;
    private static final Field entityInstanceField;
    private static final Field saveEntityField;
    private static final Method targetInstanceMethod;
    private static final Field executionContextField;

    static {
        // Generates a class implementing Hibernate 6's ExecutionContext under the given class name.
        CallbackFactory factory;
        // Catching Throwable also covers linkage errors such as NoClassDefFoundError, so an absent
        // Hibernate 6 does not make this class fail to initialize.
        try {
            factory = CallbackProbeFactory.createFactory(Class.forName("org.hibernate.sql.exec.spi.ExecutionContext"),
                    "com/jprofiler/agent/callee/Hibernate6ExecutionContext", false,
                    CallbackProbeFactory.AccessMode.NONE, CallbackProbeFactory.AccessMode.NONE,
                    CallbackProbeFactory.AccessMode.FINAL, true);
        } catch (Throwable e) {
            factory = null;
        }
        contextFactory = factory;

        Field executionContext;
        try {
            // Field read by getEntityPayload to get the execution context held by a deferred
            // result set access.
            executionContext = FieldLookup.findField(
                    Class.forName("org.hibernate.sql.results.jdbc.internal.DeferredResultSetAccess"),
                    "executionContext").value;
        } catch (Throwable e) {
            executionContext = null;
        }
        executionContextField = executionContext;

        Field statement = null;
        try {
            // Field read by getCurrentStatement on a batching batch.
            statement = FieldLookup.findField(
                    Class.forName("org.hibernate.engine.jdbc.batch.internal.BatchingBatch"),
                    "currentStatement").value;
        } catch (Throwable ex) {
            // ignore
        }
        statementField = statement;

        Field entityName = null;
        try {
            entityName = FieldLookup.findField(
                    Class.forName("org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader"),
                    "entityName").value;
        } catch (Throwable ex) {
            // ignore
        }
        entityNameField = entityName;

        Method singleLoaderLoadable = null;
        try {
            // Used together with entityMappingName in getSingleEntityLoaderName, which needs both
            // to be non-null.
            singleLoaderLoadable = FieldLookup.lookupMethod(Class.forName("org.hibernate.loader.ast.spi.SingleEntityLoader"), "getLoadable").value;
        } catch (Throwable ex) {
            // ignore
        }
        singleLoaderLoadableMethod = singleLoaderLoadable;

        Method entityMappingName = null;
        try {
            entityMappingName = FieldLookup.lookupMethod(Class.forName("org.hibernate.metamodel.mapping.EntityMappingType"), "getEntityName").value;
        } catch (Throwable ex) {
            // ignore
        }
        entityMappingNameMethod = entityMappingName;

        Method loaderLoadable = null;
        Method collectionDescriptor = null;
        Method collectionRole = null;
        Method domainResultDescriptors = null;
        Method navigablePath = null;
        Method fullPath = null;
        // All six lookups share one try, so a throw in any of them leaves it and every later
        // handle in the block null, even when their own classes exist. getSelectStatementPath
        // checks only fullPathMethod; because fullPath is assigned last, that check also covers
        // any earlier lookup that throws.
        try {
            loaderLoadable = FieldLookup.lookupMethod(Class.forName("org.hibernate.loader.ast.spi.Loader"), "getLoadable").value;
            collectionDescriptor = FieldLookup.lookupMethod(Class.forName("org.hibernate.metamodel.mapping.PluralAttributeMapping"), "getCollectionDescriptor").value;
            collectionRole = FieldLookup.lookupMethod(Class.forName("org.hibernate.persister.collection.CollectionPersister"), "getRole").value;
            domainResultDescriptors = FieldLookup.lookupMethod(Class.forName("org.hibernate.sql.ast.tree.select.SelectStatement"), "getDomainResultDescriptors").value;
            navigablePath = FieldLookup.lookupMethod(Class.forName("org.hibernate.sql.results.graph.DomainResultGraphNode"), "getNavigablePath").value;
            fullPath = FieldLookup.lookupMethod(Class.forName("org.hibernate.spi.NavigablePath"), "getFullPath").value;
        } catch (Throwable ex) {
            // ignore
        }
        loaderLoadableMethod = loaderLoadable;
        collectionDescriptorMethod = collectionDescriptor;
        collectionRoleMethod = collectionRole;
        domainResultDescriptorsMethod = domainResultDescriptors;
        navigablePathMethod = navigablePath;
        fullPathMethod = fullPath;

        Method entityPersister = null;
        try {
            // The (String, Object) signature must match exactly; getEntityDescription calls it
            // with a null entity name and the entity instance.
            entityPersister = FieldLookup.lookupMethod(Class.forName("org.hibernate.internal.StatelessSessionImpl"),
                    "getEntityPersister", String.class, Object.class).value;
        } catch (Throwable ex) {
            // ignore
        }
        entityPersisterMethod = entityPersister;

        Method persisterEntityName = null;
        try {
            persisterEntityName = FieldLookup.lookupMethod(Class.forName("org.hibernate.persister.entity.EntityPersister"), "getEntityName").value;
        } catch (Throwable ex) {
            // ignore
        }
        persisterEntityNameMethod = persisterEntityName;

        Method queryString = null;
        try {
            queryString = FieldLookup.lookupMethod(Class.forName("org.hibernate.query.Query"), "getQueryString").value;
        } catch (Throwable ex) {
            // ignore
        }
        queryStringMethod = queryString;

        Method sqmStatement = null;
        try {
            // SqmQueryImplementor is tried first; the second lookup below runs when this one
            // throws or yields a null value.
            sqmStatement = FieldLookup.findDeclaredMethod(Class.forName("org.hibernate.query.hql.spi.SqmQueryImplementor"), "getSqmStatement").value;
        } catch (Throwable ex) {
            // ignore
        }
        if (sqmStatement == null) {
            try {
                sqmStatement = FieldLookup.findDeclaredMethod(Class.forName("org.hibernate.query.spi.SqmQuery"), "getSqmStatement").value;
            } catch (Throwable ex) {
                // ignore
            }
        }
        sqmStatementMethod = sqmStatement;

        Method hqlString = null;
        try {
            // toHqlString is invoked on the SQM statement that sqmStatementMethod returns.
            hqlString = FieldLookup.findDeclaredMethod(Class.forName("org.hibernate.query.sqm.tree.SqmVisitableNode"), "toHqlString").value;
        } catch (Throwable ex) {
            // ignore
        }
        hqlStringMethod = hqlString;

        Method persistentCollectionRole = null;
        try {
            persistentCollectionRole = FieldLookup.lookupMethod(Class.forName("org.hibernate.collection.spi.PersistentCollection"), "getRole").value;
        } catch (Throwable ex) {
            // ignore
        }
        persistentCollectionRoleMethod = persistentCollectionRole;

        Field entityLoaderName = null;
        // The inner try lets a failed AbstractEntityLoader lookup fall through to EntityLoader;
        // the outer try absorbs a failure of that second lookup and leaves the field null.
        try {
            try {
                entityLoaderName = FieldLookup.findField(Class.forName("org.hibernate.loader.entity.AbstractEntityLoader"), "entityName").value;
            } catch (Throwable ex) {
                // ignore
            }
            if (entityLoaderName == null) {
                entityLoaderName = FieldLookup.findField(Class.forName("org.hibernate.loader.entity.EntityLoader"), "entityName").value;
            }
        } catch (Throwable ex) {
            // ignore
        }
        entityLoaderNameField = entityLoaderName;

        Method flushEntity = null;
        try {
            flushEntity = FieldLookup.lookupMethod(Class.forName("org.hibernate.event.spi.FlushEntityEvent"),
                    "getEntity").value;
        } catch (Throwable ex) {
            // ignore
        }
        flushEntityMethod = flushEntity;

        Method fallbackQueryString = null;
        try {
            Class<?> queryClass;
            try {
                // org.hibernate.Query is preferred; only if loading it throws is
                // org.hibernate.query.Query used, and getLegacyQueryString calls the resulting
                // getQueryString.
                queryClass = Class.forName("org.hibernate.Query");
            } catch (Throwable ex) {
                queryClass = Class.forName("org.hibernate.query.Query");
            }
            fallbackQueryString = FieldLookup.lookupMethod(queryClass, "getQueryString").value;
        } catch (Throwable ex) {
            // ignore
        }
        fallbackQueryStringMethod = fallbackQueryString;

        Method entityOrClassName = null;
        Method alias = null;
        Method projection = null;
        Method subcriteria = null;
        Method expressionEntries = null;
        try {
            // The five CriteriaImpl methods share one try; getCriteriaImplString needs all five,
            // so a failure partway leaves it returning null.
            Class<?> criteriaClass = Class.forName("org.hibernate.internal.CriteriaImpl");
            entityOrClassName = FieldLookup.lookupMethod(criteriaClass, "getEntityOrClassName").value;
            alias = FieldLookup.lookupMethod(criteriaClass, "getAlias").value;
            projection = FieldLookup.lookupMethod(criteriaClass, "getProjection").value;
            subcriteria = FieldLookup.lookupMethod(criteriaClass, "iterateSubcriteria").value;
            expressionEntries = FieldLookup.lookupMethod(criteriaClass, "iterateExpressionEntries").value;
        } catch (Throwable ex) {
            // ignore
        }
        entityOrClassNameMethod = entityOrClassName;
        aliasMethod = alias;
        projectionMethod = projection;
        subcriteriaMethod = subcriteria;
        expressionEntriesMethod = expressionEntries;

        Method criterion = null;
        try {
            // Class.forName needs the binary name with '$' for the nested CriterionEntry class.
            criterion = FieldLookup.lookupMethod(Class.forName("org.hibernate.internal.CriteriaImpl$CriterionEntry"), "getCriterion").value;
        } catch (Throwable ex) {
            // ignore
        }
        criterionMethod = criterion;

        Field saveEntity = null;
        try {
            saveEntity = FieldLookup.findField(Class.forName("org.hibernate.event.spi.SaveOrUpdateEvent"), "entity").value;
        } catch (Throwable ex) {
            // ignore
        }
        saveEntityField = saveEntity;

        Class<?> collectionActionType = null;
        Field roleField = null;
        Field collectionMember = null;
        try {
            // The class handle is assigned before the field lookups, so collectionActionClass can
            // be non-null while roleField or collectionMember is null; getActionName and
            // getActionCollection check the field separately.
            collectionActionType = Class.forName("org.hibernate.action.internal.CollectionAction");
            roleField = FieldLookup.findField(collectionActionType, "collectionRole").value;
            collectionMember = FieldLookup.findField(collectionActionType, "collection").value;
        } catch (Throwable ex) {
            // ignore
        }
        collectionActionClass = collectionActionType;
        collectionRoleField = roleField;
        collectionField = collectionMember;

        Field collectionUpdate = null;
        try {
            collectionUpdate = FieldLookup.findField(Class.forName("org.hibernate.action.internal.CollectionUpdateAction"),
                    "collection").value;
        } catch (Throwable ex) {
            // ignore
        }
        collectionUpdateField = collectionUpdate;

        Field collectionRecreate = null;
        try {
            collectionRecreate = FieldLookup.findField(Class.forName("org.hibernate.action.internal.CollectionRecreateAction"),
                    "collection").value;
        } catch (Throwable ex) {
            // ignore
        }
        collectionRecreateField = collectionRecreate;

        Class<?> entityActionType = null;
        Field entityActionName = null;
        Field entityInstance = null;
        try {
            entityActionType = Class.forName("org.hibernate.action.internal.EntityAction");
            // instance is looked up before entityName, so if that lookup throws,
            // entityActionNameField stays null while entityActionClass is set.
            entityInstance = FieldLookup.findField(entityActionType, "instance").value;
            entityActionName = FieldLookup.findField(entityActionType, "entityName").value;
        } catch (Throwable ex) {
            // ignore
        }
        entityActionClass = entityActionType;
        entityActionNameField = entityActionName;
        entityInstanceField = entityInstance;

        Method targetInstance = null;
        try {
            // getTargetInstance is resolved with an InitializerData parameter, so the handle
            // exists only where both classes load.
            Class<?> initializerData = Class.forName("org.hibernate.sql.results.graph.InitializerData");
            targetInstance = FieldLookup.lookupMethod(Class.forName("org.hibernate.sql.results.graph.entity.EntityInitializer"),
                    "getTargetInstance", initializerData).value;
        } catch (Throwable ex) {
            // ignore
        }
        targetInstanceMethod = targetInstance;
    }

    @Override
    public Object attachPayload(Object executionContext, BasePayloadInfo payload) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException {
        if (contextFactory != null) {
            // Hands the context, payload, a null and a zero to the generated factory and returns
            // what it creates.
            return contextFactory.create(executionContext, payload, null, 0);
        }
        return executionContext;
    }

    @Override
    public String getLoadPlanEntityName(Object loader) {
        if (entityNameField != null) {
            try {
                // Field.get throws IllegalArgumentException when loader is not an instance of the
                // declaring class; that is caught and gives null.
                return (String) entityNameField.get(loader);
            } catch (Throwable ex) {
                // ignore
            }
        }
        return null;
    }

    @Override
    public Object getCurrentStatement(Object batch) {
        if (statementField != null) {
            try {
                return statementField.get(batch);
            } catch (Throwable ex) {
                // ignore
            }
        }
        return null;
    }

    @Override
    public String getSingleEntityLoaderName(Object loader) {
        if (singleLoaderLoadableMethod != null && entityMappingNameMethod != null) {
            try {
                // A null loadable gives "<unknown>". String.valueOf turns a null entity name into
                // the text "null" rather than returning null.
                Object entityMappingType = singleLoaderLoadableMethod.invoke(loader, FieldLookup.EMPTY_ARGS);
                if (entityMappingType == null) {
                    return "<unknown>";
                }
                return String.valueOf(entityMappingNameMethod.invoke(entityMappingType, FieldLookup.EMPTY_ARGS));
            } catch (Throwable ex) {
                // ignore
            }
        }
        return "<unknown>";
    }

    @Override
    public String getLoaderEntityName(Object collectionLoader) {
        if (loaderLoadableMethod != null && entityMappingNameMethod != null) {
            try {
                // A null loadable makes the second invoke throw, which is caught and gives
                // "<unknown>"; a null entity name is returned as null, unlike
                // getSingleEntityLoaderName.
                Object pluralAttributeMapping = loaderLoadableMethod.invoke(collectionLoader, FieldLookup.EMPTY_ARGS);
                return (String) entityMappingNameMethod.invoke(pluralAttributeMapping, FieldLookup.EMPTY_ARGS);
            } catch (Throwable ex) {
                // ignore
            }
        }
        return "<unknown>";
    }

    @Override
    public String getLoaderCollectionRole(Object collectionLoader) {
        if (loaderLoadableMethod != null && collectionDescriptorMethod != null && collectionRoleMethod != null) {
            try {
                // Walks loader, then loadable, then collection descriptor, then role; a null at
                // any step makes the next invoke throw, and the method returns null.
                Object pluralAttributeMapping = loaderLoadableMethod.invoke(collectionLoader, FieldLookup.EMPTY_ARGS);
                Object collectionPersister = collectionDescriptorMethod.invoke(pluralAttributeMapping, FieldLookup.EMPTY_ARGS);
                return (String) collectionRoleMethod.invoke(collectionPersister, FieldLookup.EMPTY_ARGS);
            } catch (Throwable ex) {
                // ignore
            }
        }
        return null;
    }

    @Override
    public String getSelectStatementPath(Object selectStatement) {
        if (fullPathMethod != null) {
            try {
                List<?> domainResults = (List<?>) domainResultDescriptorsMethod.invoke(selectStatement, FieldLookup.EMPTY_ARGS);
                // A path is returned only for exactly one domain result; a select with two
                // results, or none, gives null.
                if (domainResults.size() != 1) {
                    return null;
                }
                Object navigablePath = navigablePathMethod.invoke(domainResults.get(0), FieldLookup.EMPTY_ARGS);
                return (String) fullPathMethod.invoke(navigablePath, FieldLookup.EMPTY_ARGS);
            } catch (Throwable ex) {
                // ignore
            }
        }
        return null;
    }

    @Override
    public String getEntityDescription(Object statelessSession, String entityName, Object entity) {
        // Tries, in order, the given name, the persister's entity name, the entity's class name,
        // and finally "<unknown>", which is reached only when entity is null.
        if (entityName != null) {
            return entityName;
        }
        if (entityPersisterMethod != null && persisterEntityNameMethod != null
                && statelessSession != null && entity != null) {
            try {
                // null goes in as the entity-name argument, with the entity instance as the second
                // argument.
                Object persister = entityPersisterMethod.invoke(statelessSession, null, entity);
                if (persister != null) {
                    return String.valueOf(persisterEntityNameMethod.invoke(persister, FieldLookup.EMPTY_ARGS));
                }
            } catch (Throwable ex) {
                // ignore
            }
        }
        if (entity != null) {
            return entity.getClass().getName();
        }
        return "<unknown>";
    }

    @Override
    public String getQueryString(Object query, boolean iteration, boolean fixAliases) {
        String queryString = null;
        if (queryStringMethod != null) {
            try {
                queryString = (String) queryStringMethod.invoke(query, FieldLookup.EMPTY_ARGS);
            } catch (Throwable ex) {
                // ignore
            }
        }
        // The literal "<criteria>" is treated like a missing string. If getQueryString returns
        // "<criteria>" and the SQM statement gives "select alias_9 from A alias_9", the SQM text
        // is returned. If SQM gives null, "<criteria>" itself is returned, and "<unknown>" only
        // when both are null.
        if (queryString == null || "<criteria>".equals(queryString)) {
            // Fall back to the HQL string of the SQM statement.
            String fromSqm = hqlStringOf(query, fixAliases);
            if (fromSqm != null) {
                return fromSqm;
            }
        }
        return queryString != null ? queryString : "<unknown>";
    }

    private static String hqlStringOf(Object query, boolean normalize) {
        if (sqmStatementMethod != null && hqlStringMethod != null) {
            try {
                Object sqmStatement = sqmStatementMethod.invoke(query, FieldLookup.EMPTY_ARGS);
                // A null statement yields null, so getQueryString keeps whatever string it already
                // has.
                if (sqmStatement == null) {
                    return null;
                }
                String hqlString = (String) hqlStringMethod.invoke(sqmStatement, FieldLookup.EMPTY_ARGS);
                // Aliases are rewritten only when the caller passes fixAliases as true.
                if (hqlString != null && normalize) {
                    hqlString = normalizeAliases(hqlString);
                }
                return hqlString;
            } catch (Throwable ex) {
                // ignore
            }
        }
        return null;
    }

    @Override
    public String getCollectionRole(Object persistentCollection) {
        if (persistentCollectionRoleMethod != null) {
            try {
                return (String) persistentCollectionRoleMethod.invoke(persistentCollection, FieldLookup.EMPTY_ARGS);
            } catch (Throwable ex) {
                // ignore
            }
        }
        return null;
    }

    @Override
    public String getEntityLoaderName(Object loader) {
        if (entityLoaderNameField != null) {
            try {
                return (String) entityLoaderNameField.get(loader);
            } catch (Throwable ex) {
                // ignore
            }
        }
        return null;
    }

    @Override
    public Object getFlushEntity(Object flushEntityEvent) {
        if (flushEntityMethod != null) {
            try {
                return flushEntityMethod.invoke(flushEntityEvent, FieldLookup.EMPTY_ARGS);
            } catch (Throwable ex) {
                // ignore
            }
        }
        return null;
    }

    @Override
    public String getLegacyQueryString(Object query) {
        if (fallbackQueryStringMethod != null) {
            try {
                return (String) fallbackQueryStringMethod.invoke(query, FieldLookup.EMPTY_ARGS);
            } catch (Throwable ex) {
                // ignore
            }
        }
        return null;
    }

    @Override
    public String getCriteriaString(Object criteria) {
        // Delegates to HibernateCriteriaHelper, passing this instance as its CriteriaImplProvider.
        return HibernateCriteriaHelper.describe(criteria, this);
    }

    @Override
    public String getCriterionString(Object criterionEntry) throws InvocationTargetException, IllegalAccessException {
        if (criterionMethod != null) {
            // Exceptions from invoke are not caught here; they reach the caller through the
            // declared throws clause.
            return HibernateCriteriaHelper.describe(criterionMethod.invoke(criterionEntry, FieldLookup.EMPTY_ARGS), this);
        }
        return null;
    }

    @Override
    public String getCriteriaImplString(Object criteria) {
        if (entityOrClassNameMethod != null && aliasMethod != null && projectionMethod != null
                && subcriteriaMethod != null && expressionEntriesMethod != null) {
            try {
                Object entityOrClassName = entityOrClassNameMethod.invoke(criteria, FieldLookup.EMPTY_ARGS);
                Object alias = aliasMethod.invoke(criteria, FieldLookup.EMPTY_ARGS);
                Object projection = projectionMethod.invoke(criteria, FieldLookup.EMPTY_ARGS);
                Iterator<?> subcriteria = (Iterator<?>) subcriteriaMethod.invoke(criteria, FieldLookup.EMPTY_ARGS);
                Iterator<?> expressionEntries = (Iterator<?>) expressionEntriesMethod.invoke(criteria, FieldLookup.EMPTY_ARGS);
                // The result is the entity or class name, a colon, the alias or nothing, then the
                // subcriteria descriptions, the expression-entry descriptions and the projection's
                // toString. A null entity name appears as "null" through string concatenation.
                return entityOrClassName + ":" + (alias == null ? "" : alias)
                        + HibernateCriteriaHelper.describeAll(subcriteria, this)
                        + HibernateCriteriaHelper.describeAll(expressionEntries, this) +
                        (projection == null ? "" : projection.toString());
            } catch (Throwable ex) {
                // ignore
            }
        }
        return null;
    }

    @Override
    public String getActionName(Object action) {
        try {
            // Entity actions are tested first. An action of neither type, or of a matching type
            // whose name field is null, gives null.
            if (entityActionClass != null && entityActionClass.isInstance(action)) {
                if (entityActionNameField != null) {
                    return (String) entityActionNameField.get(action);
                }
            } else if (collectionActionClass != null && collectionActionClass.isInstance(action)) {
                if (collectionRoleField != null) {
                    return (String) collectionRoleField.get(action);
                }
            }
        } catch (Throwable ex) {
            // ignore
        }
        return null;
    }

    @Override
    public Object getSaveOrUpdateEntity(Object saveOrUpdate) {
        if (saveEntityField != null) {
            try {
                return saveEntityField.get(saveOrUpdate);
            } catch (Throwable ex) {
                // ignore
            }
        }
        return null;
    }

    @Override
    public Object getActionCollection(String phase, Object action) {
        try {
            // The shared CollectionAction field wins whenever it resolved, whatever the phase.
            // Only without it is the phase text matched: with phase "CollectionRecreate", the
            // recreate field is read. A null phase reaching contains throws, which is caught and
            // gives null.
            if (collectionField != null) {
                return collectionField.get(action);
            } else if (phase.contains("Recreate") && collectionRecreateField != null) {
                return collectionRecreateField.get(action);
            } else if (phase.contains("Update") && collectionUpdateField != null) {
                return collectionUpdateField.get(action);
            }
        } catch (Throwable ex) {
            // ignore
        }
        return null;
    }

    @Override
    public Object getActionInstance(Object action) {
        if (entityInstanceField != null) {
            try {
                return entityInstanceField.get(action);
            } catch (Throwable ex) {
                // ignore
            }
        }
        return null;
    }

    @Override
    public Object getEntityPayload(Object deferredResultSetAccess) {
        if (executionContextField != null) {
            try {
                return executionContextField.get(deferredResultSetAccess);
            } catch (Throwable ex) {
                // ignore
            }
        }
        return null;
    }

    @Override
    public Object getResult(Object entityInitializer, Object initializerData) {
        if (targetInstanceMethod != null) {
            try {
                // getTargetInstance receives initializerData as its single argument.
                return targetInstanceMethod.invoke(entityInitializer, initializerData);
            } catch (Throwable ex) {
                // ignore
            }
        }
        return null;
    }

    public static final String ALIAS_PREFIX = "alias_";

    // Replaces the number after each alias_ prefix by 1 to 5 in order of first appearance, and by ? beyond that.
    private static String normalizeAliases(String hql) {
        try {
            // i is the scan position. sb is created only at the first prefix, so text without any
            // prefix is returned as the same instance without copying.
            int i = 0;
            StringBuilder sb = null;
            // Each slot holds the first five distinct alias numbers in order of appearance.
            // Comparing an Integer slot with the int alias unboxes the slot, so equality is
            // numeric.
            Integer alias0 = null;
            Integer alias1 = null;
            Integer alias2 = null;
            Integer alias3 = null;
            Integer alias4 = null;
            for (int n = hql.length(); i < n; ) {
                // When no further prefix exists, the rest of the text is appended only if
                // rewriting has started.
                int p = hql.indexOf(ALIAS_PREFIX, i);
                if (p == -1) {
                    if (sb != null) {
                        sb.append(hql, i, n);
                    }
                    break;
                }
                if (sb == null) {
                    sb = new StringBuilder(n);
                }
                p += ALIAS_PREFIX.length();
                // Copies everything up to and including the prefix; the digits after it are then
                // replaced by the new number.
                sb.append(hql, i, p);
                int alias = 0;
                int start = p;
                boolean isNegative = false;
                // Reads decimal digits. A minus sign is accepted only as the first character after
                // the prefix and is dropped from the output.
                while (p < n) {
                    char c = hql.charAt(p);
                    if ('0' <= c && c <= '9') {
                        alias = alias * 10 + (c - '0');
                        p++;
                    } else if (p == start && c == '-') {
                        isNegative = true;
                        p++;
                    } else {
                        break;
                    }
                }
                i = p;
                // With nothing after the prefix, the prefix stays as it is and nothing is
                // appended. "alias_-" alone counts as alias 0 with the minus dropped. Example:
                // "alias_42 alias_7 alias_42" becomes "alias_1 alias_2 alias_1", and a sixth
                // distinct number becomes "alias_?".
                if (p > start) {
                    if (isNegative) {
                        alias = -alias;
                    }
                    if (alias0 == null) {
                        alias0 = alias;
                        sb.append('1');
                    } else if (alias0 == alias) {
                        sb.append('1');
                    } else if (alias1 == null) {
                        alias1 = alias;
                        sb.append('2');
                    } else if (alias1 == alias) {
                        sb.append('2');
                    } else if (alias2 == null) {
                        alias2 = alias;
                        sb.append('3');
                    } else if (alias2 == alias) {
                        sb.append('3');
                    } else if (alias3 == null) {
                        alias3 = alias;
                        sb.append('4');
                    } else if (alias3 == alias) {
                        sb.append('4');
                    } else if (alias4 == null) {
                        alias4 = alias;
                        sb.append('5');
                    } else if (alias4 == alias) {
                        sb.append('5');
                    } else {
                        sb.append('?');
                    }

                }
            }
            return sb != null ? sb.toString() : hql;
        } catch (Throwable ex) {
            // Any failure is reported through ProbeHandler, and the original text is returned
            // unchanged.
            ProbeHandler.handleThrowable(ex);
            return hql;
        }
    }
}
