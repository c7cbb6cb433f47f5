/*
 * Records what Hibernate does at run time by reacting to calls from instrumented Hibernate
 * methods, and declares which methods are instrumented. Two arrays of InterceptionDefinition pair
 * each Hibernate class, method and descriptor with a handler name. Most callbacks come in pairs or
 * triples: a begin step prepares per-thread state, an end step commits or finishes it, and a flush
 * step discards it. State lives in the per-thread HibernateData.ThreadState: statement flags, a
 * pending query payload with attach and resumed markers, an entity-load marker and a dirty flag. A
 * HibernateAccessor reads the Hibernate objects so that this class never touches Hibernate types
 * directly.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.MethodSignature;
import com.zendeno.agent.probe.structures.PayloadNode;
import com.zendeno.agent.probe.callback.WrappedListener;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.LibraryVersion;

import java.util.Collection;
import java.util.List;

/**
 * Inherits contextImpl, recorder, getThreadState, traceEntity and handleResult from
 * HibernateProbeBase. Begin-style callbacks do nothing unless contextImpl.isRecording() is true.
 * Many end and flush callbacks skip that check and act only on the thread-state flags, so a begin
 * made while recording still ends correctly after recording is switched off.
 */
public class HibernateProbe extends HibernateProbeBase {
    /**
     * JVM internal name, with slashes, of the batching class whose addToBatch and performExecution
     * are intercepted in getEntityInterceptions.
     */
    static final String BATCHING_BATCH_CLASS = "org/hibernate/engine/jdbc/batch/internal/BatchingBatch";

    static final String PERFORM_EXECUTION_METHOD = "performExecution";

    /**
     * Prefix joined to a simple class name for the persistent collection interceptions. The same
     * set, bag, list, map and identifier-bag methods are listed once under this prefix and once
     * under the spi prefix.
     */
    static final String HIBERNATE_COLLECTION_INTERNAL_PACKAGE = "org/hibernate/collection/internal/";

    /**
     * Second prefix for the same persistent collection classes. Any collection method added under
     * one prefix also needs an entry under the other, or the hook is active under only one of the
     * two class names.
     */
    static final String HIBERNATE_COLLECTION_SPI_PACKAGE = "org/hibernate/collection/spi/";

    /**
     * Target of the seven addAction interceptions, one per action type. Each captures argument 0,
     * the action itself, and sends it to the "addAction" handler.
     */
    static final String ACTION_QUEUE_CLASS = "org/hibernate/engine/spi/ActionQueue";

    /**
     * Target of the three addCollection overloads. All three capture argument 0, the
     * PersistentCollection, and share the "collectionAdd" handler with the collection add and set
     * hooks.
     */
    static final String STATEFUL_PERSISTENCE_CONTEXT_CLASS = "org/hibernate/engine/internal/StatefulPersistenceContext";

    /**
     * Its scroll, list, iterate and executeUpdate methods all go to handler "query_0". Each of
     * those entries requires LibraryVersion.HIBERNATE_4.
     */
    static final String QUERY_IMPL_CLASS = "org/hibernate/internal/QueryImpl";

    /**
     * Only scroll and list are intercepted here, and both go to the "criteria" handler.
     */
    static final String CRITERIA_IMPL_CLASS = "org/hibernate/internal/CriteriaImpl";

    /**
     * Same four methods as QUERY_IMPL_CLASS, but these are routed to handler "query_1".
     */
    static final String SQL_QUERY_IMPL_CLASS = "org/hibernate/internal/SQLQueryImpl";

    /**
     * list and iterate go to "query_3". The query-package class of the same simple name below uses
     * that same handler.
     */
    static final String COLLECTION_FILTER_IMPL_CLASS = "org/hibernate/internal/CollectionFilterImpl";

    /**
     * Used twice. autoFlushIfRequired goes to "autoFlush" with no version requirement, and
     * initializeCollection is listed in the entity interceptions.
     */
    static final String SESSION_IMPL_CLASS = "org/hibernate/internal/SessionImpl";

    /**
     * doScroll, doList and doExecuteUpdate share "query_0" with QUERY_IMPL_CLASS. iterate alone is
     * sent to "abstractIterate".
     */
    static final String ABSTRACT_PRODUCED_QUERY_CLASS = "org/hibernate/query/internal/AbstractProducedQuery";

    /**
     * Routed like the internal-package CollectionFilterImpl: list and iterate both go to
     * "query_3".
     */
    static final String QUERY_COLLECTION_FILTER_IMPL_CLASS = "org/hibernate/query/internal/CollectionFilterImpl";

    /**
     * doScroll, doList and doExecuteUpdate are routed to "query_1", the same handler as
     * SQL_QUERY_IMPL_CLASS.
     */
    static final String QUERY_NATIVE_QUERY_IMPL_CLASS = "org/hibernate/query/internal/NativeQueryImpl";

    /**
     * scroll and doScroll go to "scroll6" and use a different flag value from the doList and
     * doExecuteUpdate entries, which go to "sqm6_0".
     */
    private static final String SQM_QUERY_IMPL_CLASS = "org/hibernate/query/sqm/internal/QuerySqmImpl";

    /**
     * Only doScroll and doList are intercepted, and both go to "query6_0".
     */
    private static final String SQM_SELECTION_QUERY_IMPL_CLASS = "org/hibernate/query/sqm/internal/SqmSelectionQueryImpl";

    /**
     * Different package from QUERY_NATIVE_QUERY_IMPL_CLASS. Its scroll, doScroll, doList and
     * doExecuteUpdate go to "query6_1". Both class names end in "NativeQueryImpl", the suffix that
     * traceNativeQuery tests.
     */
    private static final String SQL_NATIVE_QUERY_IMPL_CLASS = "org/hibernate/query/sql/internal/NativeQueryImpl";

    /**
     * All four of its query methods go to "query6_0", the handler shared with
     * SQM_SELECTION_QUERY_IMPL_CLASS.
     */
    private static final String PROCEDURE_CALL_IMPL_CLASS = "org/hibernate/procedure/internal/ProcedureCallImpl";

    /**
     * Written with dots rather than slashes, as several literal class names in
     * getEntityInterceptions also are. executeQuery is sent to "deferredQuery", and four
     * constructor shapes are sent to "deferredInit".
     */
    private static final String DEFERRED_RESULT_SET_ACCESS_CLASS = "org.hibernate.sql.results.jdbc.internal.DeferredResultSetAccess";

    /**
     * Routed like QUERY_SQM_IMPL: doScroll goes to "scroll6", and doList and doExecuteUpdate go to
     * "sqm6_0".
     */
    private static final String SQM_BASE_QUERY_IMPL_CLASS = "org/hibernate/query/sqm/internal/SqmQueryImpl";

    private static final String STATELESS_SESSION_IMPL_CLASS = "org.hibernate.internal.StatelessSessionImpl";

    /**
     * Passes both arguments to HibernateProbeBase unchanged. The shared context becomes the
     * contextImpl that every callback checks.
     */
    public HibernateProbe(HibernateData contextImpl, boolean online) {
        super(contextImpl, online);
    }

    /**
     * Records the entity only while a statement is running and recording. beginStatementExecution
     * turns both flags on, and the batch and statement end callbacks turn them off. The true flag
     * marks this record apart from onQueryStart's false and the null used by the other record
     * calls.
     */
    public void onQueryFlush(Object entity) {
        if(contextImpl.isRecording()) {
            HibernateData.ThreadState threadData = getThreadState();
            HibernateData.StatementState statementState = threadData.statementState;

            if(statementState.executing && statementState.recording) {
                recorder.recordEntity(threadData, entity, true);
            }
        }
    }

    /**
     * Has no isRecording check. The executing and recording flags are only set while recording, so
     * an iteration that began under recording still ends here even if recording has since stopped.
     */
    public void endQueryIteration() {
        HibernateData.ThreadState threadData = getThreadState();
        HibernateData.StatementState statementState = threadData.statementState;

        if(statementState.executing && statementState.recording) {
            recorder.endIteration(threadData);
        }
    }

    /**
     * Same guard as endQueryIteration: endExecution runs only for a statement that
     * beginStatementExecution marked as executing and recording.
     */
    public void endQueryExecution() {
        HibernateData.ThreadState threadData = getThreadState();
        HibernateData.StatementState statementState = threadData.statementState;

        if(statementState.executing && statementState.recording) {
            recorder.endExecution(threadData);
        }
    }

    /**
     * Unlike onQueryFlush, this ignores the statement flags and records whenever recording is on.
     * The accessor reduces a flush event, an action or a save-or-update event to its entity first.
     */
    public void recordEntityKey(HibernateAccessor accessor, Object event) {
        if(contextImpl.isRecording()) {
            HibernateData.ThreadState threadData = getThreadState();
            // May be null when none of the three lookups in getEntityKey matches. The null is
            // passed to recordEntity as it is.
            Object entity = accessor.getEntityKey(event);
            recorder.recordEntity(threadData, entity, null);
        }
    }

    /**
     * Records each result object with a null flag, whatever the statement state.
     */
    public void onQueryResult(Object object) {
        if(contextImpl.isRecording()) {
            HibernateData.ThreadState threadData = getThreadState();
            recorder.recordEntity(threadData, object, null);
        }
    }

    /**
     * Same as onQueryResult, except the flag is false, which keeps start records apart from result
     * records (null) and flush records (true).
     */
    public void onQueryStart(Object object) {
        if(contextImpl.isRecording()) {
            HibernateData.ThreadState threadData = getThreadState();
            recorder.recordEntity(threadData, object, false);
        }
    }

    /**
     * Closes any open iteration before clearing both statement flags. Reversing the two steps
     * would not change endIteration's input, but clearing first would let a later
     * endQueryIteration skip work it should do. Runs without an isRecording check.
     */
    public void beginBatchExecution() {
        HibernateData.ThreadState threadData = getThreadState();
        recorder.endIteration(threadData);
        HibernateData.StatementState statementState = threadData.statementState;
        // After this, onQueryFlush, endQueryIteration and endQueryExecution do nothing until
        // beginStatementExecution runs again.
        statementState.set(false, false);
    }

    /**
     * Clears the statement flags without ending an iteration, unlike beginBatchExecution.
     */
    public void endBatchExecution() {
        HibernateData.ThreadState threadData = getThreadState();
        HibernateData.StatementState statementState = threadData.statementState;
        statementState.set(false, false);
    }

    /**
     * The only place in this class that sets the flags to true, and only while recording. This is
     * what gates the three query callbacks above.
     */
    public void beginStatementExecution() {
        if(contextImpl.isRecording()) {
            HibernateData.ThreadState threadData = getThreadState();
            HibernateData.StatementState statementState = threadData.statementState;
            statementState.set(true, true);
        }
    }

    /**
     * Clears the flags unconditionally, so a statement begun while recording is always closed even
     * if recording stopped in between.
     */
    public void endStatementExecution() {
        HibernateData.ThreadState threadData = getThreadState();
        HibernateData.StatementState statementState = threadData.statementState;
        statementState.set(false, false);
    }

    /**
     * Opens an entity record. It clears the dirty flag, creates a payload node, registers the
     * entity against that node, begins the entity in the recorder, and finally marks the load
     * active. endEntityLoad or flushEntityLoad must follow to commit or discard it.
     */
    public void beginEntityLoad(int kind, HibernateAccessor accessor, Object session, String entityName, Object entity) {
        if(contextImpl.isRecording()) {
            HibernateData.ThreadState threadData = getThreadState();
            // Resets the flag so that a markEntityDirty left over from an earlier entity cannot
            // cause this load to be committed.
            threadData.entityDirty = false;

            PayloadNode node = recorder.createNode(threadData);
            // Only a non-null entity is registered in nodesByEntity. With a null entity the node
            // still exists and the record still begins, but it cannot be found by entity later.
            if(entity != null) {
                threadData.nodesByEntity.put(entity, node);
            }

            // The description comes from the accessor's getEntityDescription for the session, the
            // entity name and the entity. The kind argument passes through unchanged.
            recorder.beginEntity(threadData, accessor.getEntityDescription(session, entityName, entity), kind, node, true);
            // Set last, after the record has begun. If anything earlier throws, endEntityLoad and
            // flushEntityLoad see an inactive load and do nothing.
            threadData.entityLoad.active = true;
        }
    }

    /**
     * Does nothing unless beginEntityLoad marked a load active. So a load begun while recording
     * was off, or a second end call, is a no-op.
     */
    public void endEntityLoad() {
        HibernateData.ThreadState threadData = getThreadState();

        if(threadData.entityLoad.active) {
            // The record is kept if the entity was marked dirty, if keep is set, or if the load
            // payload has secondary payloads. For example, with dirty false, keep false and two
            // secondary payloads, it commits. With a null payload and both flags false, it
            // discards.
            if(threadData.entityDirty || threadData.entityLoad.keep || hasSecondaryPayloads(threadData.entityLoad.payload)) {
                recorder.commit(threadData);
            } else {
                recorder.discard();
            }
            // Both resets happen on commit and on discard alike. This leaves the thread ready for
            // the next beginEntityLoad.
            threadData.entityDirty = false;
            threadData.entityLoad.active = false;
        }
    }

    /**
     * The discarding counterpart of endEntityLoad: it drops the record even if the entity is dirty
     * or keep is set. It then clears the same two flags.
     */
    public void flushEntityLoad() {
        HibernateData.ThreadState threadData = getThreadState();
        if(threadData.entityLoad.active) {
            recorder.discard();
            threadData.entityDirty = false;
            threadData.entityLoad.active = false;
        }
    }

    /**
     * Returns false for a null payload, a null collection or an empty collection, and true only
     * when at least one secondary payload exists.
     */
    private static boolean hasSecondaryPayloads(HibernateData.QueryPayload payload) {
        Collection secondaryPayloads = payload == null ? null : payload.getSecondaryPayloads();
        return secondaryPayloads != null && !secondaryPayloads.isEmpty();
    }

    /**
     * Creates a pending query payload named by the loader's identifier, but only if none is
     * pending. The first preparer on a thread wins, and later calls leave that payload alone until
     * something clears it.
     */
    public void prepareIdentifierPayload(HibernateAccessor accessor, Object loader) {
        if(contextImpl.isRecording()) {
            HibernateData.ThreadState threadData = getThreadState();

            HibernateData.PendingQuery pendingQuery = threadData.pendingQuery;
            if(pendingQuery.payload == null) {
                String identifier = accessor.getIdentifier(loader);
                // Kind 4 is the value also used by prepareEntityNamePayload and beginEntityTrace.
                // The string may be null when none of getIdentifier's three lookups matches.
                pendingQuery.payload = new HibernateData.QueryPayload(contextImpl, identifier, 4, null);
            }
        }
    }

    /**
     * Calls enter on the recorder and must be balanced by endCollectionLoad. Neither step checks
     * isRecording, so the pairing holds even if recording changes in between.
     */
    public void beginCollectionLoad() {
        recorder.enter();
    }

    /**
     * The exit matching beginCollectionLoad's enter.
     */
    public void endCollectionLoad() {
        recorder.exit();
    }

    /**
     * Same first-wins rule and kind as prepareIdentifierPayload. The name comes from
     * getEntityName: a collection role, a select statement path or an entity name, whichever
     * resolves first.
     */
    public void prepareEntityNamePayload(HibernateAccessor accessor, Object loader) {
        if(contextImpl.isRecording()) {
            HibernateData.ThreadState threadData = getThreadState();

            HibernateData.PendingQuery pendingQuery = threadData.pendingQuery;
            // An existing payload, from any preparer, blocks this one. Which name is recorded
            // therefore depends on which callback ran first.
            if(pendingQuery.payload == null) {
                String entityName = accessor.getEntityName(loader);
                pendingQuery.payload = new HibernateData.QueryPayload(contextImpl, entityName, 4, null);
            }
        }
    }

    /**
     * An enter that must be balanced by endCollectionFlush's exit.
     */
    public void beginCollectionFlush() {
        recorder.enter();
    }

    /**
     * The exit matching beginCollectionFlush.
     */
    public void endCollectionFlush() {
        recorder.exit();
    }

    /**
     * Starts tracing a collection call only when at least minimumSize arguments were passed. For
     * example, minimumSize 2 with a single argument starts nothing. arguments must not be null,
     * because size() is called on it before anything else.
     */
    public void beginListCall(int minimumSize, Class<?> implementationClass, HibernateAccessor collectionAccessor, Object collection, List<?> arguments) {
        if(contextImpl.isRecording() && arguments.size() >= minimumSize) {
            HibernateData.ThreadState threadData = getThreadState();
            // CallTracer decides from the thread state whether a call may start. The collection
            // role is looked up only when tracing will actually begin.
            if(CallTracer.isActive(threadData)) {
                String role = collectionAccessor.getCollectionRole(collection);
                // The arguments list is handed to CallTracer, and traceListCall later ends the
                // call with its own list argument.
                CallTracer.begin(threadData, contextImpl, role, collection, implementationClass, arguments);
            }
        }
    }

    /**
     * Ends the call that beginListCall started, against the recorder's current node. There is no
     * recording check here, so CallTracer handles the case where nothing was begun.
     */
    public void traceListCall(Class<?> implementationClass, Object collectionObject, List<?> listParam) {
        CallTracer.endWithArgument(recorder.current(), recorder, collectionObject, implementationClass, listParam);
    }

    /**
     * Ends a call without an argument, passing the collection object and its class to
     * CallTracer.end.
     */
    public void traceCall(Class<?> implementationClass, Object collectionObject) {
        CallTracer.end(recorder.current(), recorder, collectionObject, implementationClass);
    }

    /**
     * Like beginListCall but with no minimum argument count, and with null passed in place of an
     * argument list.
     */
    public void beginCall(Class<?> implementationClass, HibernateAccessor collectionAccessor, Object collection) {
        if(contextImpl.isRecording()) {
            HibernateData.ThreadState threadData = getThreadState();
            if(CallTracer.isActive(threadData)) {
                String role = collectionAccessor.getCollectionRole(collection);
                CallTracer.begin(threadData, contextImpl, role, collection, implementationClass, null);
            }
        }
    }

    /**
     * Uses endWithArgument with a null argument, unlike traceCall, which uses end.
     */
    public void traceIterateCall(Class<?> implementationClass, Object collectionObject) {
        CallTracer.endWithArgument(recorder.current(), recorder, collectionObject, implementationClass, null);
    }

    /**
     * The object passed on is named queryString, but it goes to CallTracer.end like any other
     * object.
     */
    public void traceUpdateCall(Class<?> implementationClass, Object queryString) {
        CallTracer.end(recorder.current(), recorder, queryString, implementationClass);
    }

    /**
     * Begins tracing only when parameterValue is null, so a call that carries a parameter value is
     * not traced. The SQL text is read from statementObject, but privateImpl is the object handed
     * to CallTracer.
     */
    public void beginStatementCall(Class<?> implementationClass, HibernateAccessor statementAccessor, Object privateImpl, Object statementObject, Object parameterValue) {
        if(contextImpl.isRecording() && parameterValue == null) {
            HibernateData.ThreadState threadData = getThreadState();
            if(CallTracer.isActive(threadData)) {
                // Reads the SQL text through getSqlText, whose default falls back to
                // getLegacyQueryString.
                String sql = statementAccessor.getSqlText(statementObject);
                CallTracer.begin(threadData, contextImpl, sql, privateImpl, implementationClass, null);
            }
        }
    }

    /**
     * Ends with a null argument through endWithArgument, matching beginStatementCall and
     * beginCall, which begin with none.
     */
    public void traceExecuteCall(Class<?> implementationClass, Object queryString) {
        CallTracer.endWithArgument(recorder.current(), recorder, queryString, implementationClass, null);
    }

    /**
     * Passes a null object, so only the class identifies the call to CallTracer.
     */
    public void traceClassCall(Class<?> clazz) {
        CallTracer.end(recorder.current(), recorder, null, clazz);
    }

    /**
     * Begins a call whose argument is stringValue. The query text comes from getQueryText, and
     * statementObject is used both as the source of the text and as the traced object.
     */
    public void beginTwoArgCall(Class<?> implClass, HibernateAccessor statementAccessor, Object statementObject, Object stringValue) {
        if(contextImpl.isRecording()) {
            HibernateData.ThreadState threadData = getThreadState();
            if(CallTracer.isActive(threadData)) {
                String query = statementAccessor.getQueryText(statementObject);
                CallTracer.begin(threadData, contextImpl, query, statementObject, implClass, stringValue);
            }
        }
    }

    /**
     * Ends with selectImpl as the object and queryString as the argument, mirroring
     * beginTwoArgCall's object and argument.
     */
    public void traceTwoArgCall(Class<?> implementationClass, Object selectImpl, Object queryString) {
        CallTracer.endWithArgument(recorder.current(), recorder, selectImpl, implementationClass, queryString);
    }

    /**
     * Ends a call with the column as the traced object.
     */
    public void traceFetchCall(Class<?> implementationClass, Object column) {
        CallTracer.end(recorder.current(), recorder, column, implementationClass);
    }

    /**
     * Builds the pending payload from a non-iteration query string. The accessor gets false for
     * iteration.
     */
    public void beginQuery(int kind, HibernateAccessor accessor, Object queryInstance) {
        if(contextImpl.isRecording()) {
            createQueryPayload(accessor, kind, queryInstance, false);
        }
    }

    /**
     * Has no isRecording check of its own, so both callers check before calling. The first-wins
     * rule applies: an already pending payload is kept.
     */
    private void createQueryPayload(HibernateAccessor accessor, int kind, Object queryInstance, boolean isIteration) {
        HibernateData.ThreadState threadData = getThreadState();
        HibernateData.PendingQuery pendingQuery = threadData.pendingQuery;
        if(pendingQuery.payload == null) {
            // HibernateData.fixQueries is a shared static switch passed straight to the accessor,
            // so every thread builds its query strings the same way.
            String query = accessor.getQueryString(queryInstance, isIteration, HibernateData.fixQueries);
            pendingQuery.payload = new HibernateData.QueryPayload(contextImpl, query, kind, null);
        }
    }

    /**
     * Calls enter despite the end in its name. Its exit counterpart is flushEntityTrace2.
     */
    public void endEntityTrace2() {
        recorder.enter();
    }

    /**
     * The exit that balances endEntityTrace2's enter.
     */
    public void flushEntityTrace2() {
        recorder.exit();
    }

    /**
     * Same as beginQuery, except that the accessor is asked for the iteration form of the query
     * string.
     */
    public void beginIteratedQuery(int kind, HibernateAccessor accessor, Object queryInstance) {
        if(contextImpl.isRecording()) {
            createQueryPayload(accessor, kind, queryInstance, true);
        }
    }

    /**
     * Another enter; flushEntityTrace3 supplies the matching exit.
     */
    public void beginEntityTrace2() {
        recorder.enter();
    }

    /**
     * The exit that balances beginEntityTrace2's enter.
     */
    public void flushEntityTrace3() {
        recorder.exit();
    }

    /**
     * Prepares a payload that attachPendingPayload will later hand over to an execution context.
     * The attach flag is set only when this call creates the payload. If one is already pending,
     * attach is left unchanged and that payload is not marked for hand-over.
     */
    public void prepareAttachedQuery(HibernateAccessor accessor, Object queryInstance) {
        if(contextImpl.isRecording()) {
            HibernateData.ThreadState threadData = getThreadState();
            HibernateData.PendingQuery pendingQuery = threadData.pendingQuery;
            if(pendingQuery.payload == null) {
                pendingQuery.attach = true;
                String query = accessor.getQueryString(queryInstance, true, HibernateData.fixQueries);
                // Kind 0, and the query string uses the iteration form, as in beginIteratedQuery.
                pendingQuery.payload = new HibernateData.QueryPayload(contextImpl, query, 0, null);
            }
        }
    }

    /**
     * Clears the attach marker explicitly and then resets the pending query. This ends the attach
     * window opened by prepareAttachedQuery whether or not attachPendingPayload consumed the
     * payload.
     */
    public void endDeferredTrace() {
        HibernateData.ThreadState threadData = getThreadState();
        HibernateData.PendingQuery pendingQuery = threadData.pendingQuery;
        pendingQuery.attach = false;
        pendingQuery.reset();
    }

    /**
     * Builds a new array on every call, so callers can change their copy without affecting later
     * calls. Each entry names a class, a method and its JVM descriptor, a flag value and a handler
     * name. Every entry except autoFlushIfRequired also requires LibraryVersion.HIBERNATE_4. The
     * four DeferredResultSetAccess constructors capture argument 2, which by position in each
     * descriptor is the ExecutionContext, and also mark argument 2 as the callback parameter.
     */
    @Override
    public InterceptionDefinition[] getQueryInterceptions() {
        return new InterceptionDefinition[]{
            new InterceptionDefinition(QUERY_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 34359738624L).handler("query_0").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(QUERY_IMPL_CLASS, "list", "()Ljava/util/List;", 34359738624L).handler("query_0").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(QUERY_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 34359738624L).handler("query_0").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(QUERY_IMPL_CLASS, "executeUpdate", "()I", 34359738624L).handler("query_0").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(CRITERIA_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 34359738624L).handler("criteria").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(CRITERIA_IMPL_CLASS, "list", "()Ljava/util/List;", 34359738624L).handler("criteria").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(SQL_QUERY_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/ScrollableResults;", 34359738624L).handler("query_1").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(SQL_QUERY_IMPL_CLASS, "list", "()Ljava/util/List;", 34359738624L).handler("query_1").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(SQL_QUERY_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 34359738624L).handler("query_1").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(SQL_QUERY_IMPL_CLASS, "executeUpdate", "()I", 34359738624L).handler("query_1").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(COLLECTION_FILTER_IMPL_CLASS, "list", "()Ljava/util/List;", 34359738624L).handler("query_3").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(COLLECTION_FILTER_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 34359738624L).handler("query_3").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(SESSION_IMPL_CLASS, "autoFlushIfRequired", "(Ljava/util/Set;)Z", 16640L).handler("autoFlush"),
            new InterceptionDefinition(ABSTRACT_PRODUCED_QUERY_CLASS, "doScroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 34359738624L).handler("query_0").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(ABSTRACT_PRODUCED_QUERY_CLASS, "doList", "()Ljava/util/List;", 34359738624L).handler("query_0").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(ABSTRACT_PRODUCED_QUERY_CLASS, "iterate", "()Ljava/util/Iterator;", 34359738624L).handler("abstractIterate").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(ABSTRACT_PRODUCED_QUERY_CLASS, "doExecuteUpdate", "()I", 34359738624L).handler("query_0").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(QUERY_COLLECTION_FILTER_IMPL_CLASS, "list", "()Ljava/util/List;", 34359738624L).handler("query_3").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(QUERY_COLLECTION_FILTER_IMPL_CLASS, "iterate", "()Ljava/util/Iterator;", 34359738624L).handler("query_3").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(QUERY_NATIVE_QUERY_IMPL_CLASS, "doScroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 34359738624L).handler("query_1").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(QUERY_NATIVE_QUERY_IMPL_CLASS, "doList", "()Ljava/util/List;", 34359738624L).handler("query_1").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(QUERY_NATIVE_QUERY_IMPL_CLASS, "doExecuteUpdate", "()I", 34359738624L).handler("query_1").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(SQM_QUERY_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 34359755008L).handler("scroll6").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(SQM_QUERY_IMPL_CLASS, "doScroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 34359755008L).handler("scroll6").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(SQM_QUERY_IMPL_CLASS, "doList", "()Ljava/util/List;", 34359738624L).handler("sqm6_0").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(SQM_QUERY_IMPL_CLASS, "doExecuteUpdate", "()I", 34359738624L).handler("sqm6_0").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(PROCEDURE_CALL_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 34359738624L).handler("query6_0").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(PROCEDURE_CALL_IMPL_CLASS, "doScroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 34359738624L).handler("query6_0").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(PROCEDURE_CALL_IMPL_CLASS, "doList", "()Ljava/util/List;", 34359738624L).handler("query6_0").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(PROCEDURE_CALL_IMPL_CLASS, "doExecuteUpdate", "()I", 34359738624L).handler("query6_0").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(SQM_SELECTION_QUERY_IMPL_CLASS, "doScroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 34359738624L).handler("query6_0").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(SQM_SELECTION_QUERY_IMPL_CLASS, "doList", "()Ljava/util/List;", 34359738624L).handler("query6_0").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(SQL_NATIVE_QUERY_IMPL_CLASS, "scroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 34359738624L).handler("query6_1").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(SQL_NATIVE_QUERY_IMPL_CLASS, "doScroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 34359738624L).handler("query6_1").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(SQL_NATIVE_QUERY_IMPL_CLASS, "doList", "()Ljava/util/List;", 34359738624L).handler("query6_1").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(SQL_NATIVE_QUERY_IMPL_CLASS, "doExecuteUpdate", "()I", 34359738624L).handler("query6_1").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(DEFERRED_RESULT_SET_ACCESS_CLASS, "executeQuery", "()V", 34359738624L).handler("deferredQuery").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(DEFERRED_RESULT_SET_ACCESS_CLASS, "<init>", "(Lorg/hibernate/sql/exec/spi/JdbcSelect;Lorg/hibernate/sql/exec/spi/JdbcParameterBindings;Lorg/hibernate/sql/exec/spi/ExecutionContext;Ljava/util/function/Function;)V", 6144L).handler("deferredInit").captureArguments(new int[]{2}).setCallbackParameter(2).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(DEFERRED_RESULT_SET_ACCESS_CLASS, "<init>", "(Lorg/hibernate/sql/exec/spi/JdbcOperationQuerySelect;Lorg/hibernate/sql/exec/spi/JdbcParameterBindings;Lorg/hibernate/sql/exec/spi/ExecutionContext;Ljava/util/function/Function;)V", 6144L).handler("deferredInit").captureArguments(new int[]{2}).setCallbackParameter(2).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(DEFERRED_RESULT_SET_ACCESS_CLASS, "<init>", "(Lorg/hibernate/sql/exec/spi/JdbcOperationQuerySelect;Lorg/hibernate/sql/exec/spi/JdbcParameterBindings;Lorg/hibernate/sql/exec/spi/ExecutionContext;Lorg/hibernate/sql/exec/spi/JdbcSelectExecutor$StatementCreator;I)V", 6144L).handler("deferredInit").captureArguments(new int[]{2}).setCallbackParameter(2).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(DEFERRED_RESULT_SET_ACCESS_CLASS, "<init>", "(Lorg/hibernate/sql/exec/spi/JdbcSelect;Lorg/hibernate/sql/exec/spi/JdbcParameterBindings;Lorg/hibernate/sql/exec/spi/ExecutionContext;Lorg/hibernate/sql/exec/spi/JdbcSelectExecutor$StatementCreator;I)V", 6144L).handler("deferredInit").captureArguments(new int[]{2}).setCallbackParameter(2).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(SQM_BASE_QUERY_IMPL_CLASS, "doScroll", "(Lorg/hibernate/ScrollMode;)Lorg/hibernate/query/spi/ScrollableResultsImplementor;", 34359755008L).handler("scroll6").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(SQM_BASE_QUERY_IMPL_CLASS, "doList", "()Ljava/util/List;", 34359738624L).handler("sqm6_0").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(SQM_BASE_QUERY_IMPL_CLASS, "doExecuteUpdate", "()I", 34359738624L).handler("sqm6_0").requires(LibraryVersion.HIBERNATE_4),
        };
    }

    /**
     * Returns a new array of mutation, batch, flush, collection and loading hooks. Overloads that
     * differ only in descriptor are listed separately, because each entry matches exactly one
     * descriptor. captureArguments takes zero-based parameter positions: PersistentList.add(int,
     * Object) captures 1, the element, not the index.
     */
    @Override
    public InterceptionDefinition[] getEntityInterceptions() {
        // The only definition held in a local before the array is built. It is placed in the array
        // after the other AbstractLoadPlanBasedEntityLoader and TwoPhaseLoad entries.
        InterceptionDefinition loadPlanLoad = new InterceptionDefinition("org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader", "load", "(Ljava/io/Serializable;Ljava/lang/Object;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/LockOptions;Ljava/lang/Boolean;)Ljava/lang/Object;", 34359738624L).handler("loadPlan").requires(LibraryVersion.HIBERNATE_4);
        // Besides the Hibernate classes, java/sql/Statement executeBatch and executeLargeBatch are
        // intercepted with the same "execBatch" handler. The multi-load and array-load entries
        // also wrap the arguments they capture.
        return new InterceptionDefinition[]{
            new InterceptionDefinition("org/hibernate/engine/internal/Cascade", "cascade", "(Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V", 16384L).handler("cascade").captureArguments(new int[] { 1 }),
            new InterceptionDefinition("org/hibernate/engine/internal/Cascade", "cascade", "(Lorg/hibernate/engine/spi/CascadingAction;Lorg/hibernate/engine/internal/CascadePoint;Lorg/hibernate/event/spi/EventSource;Lorg/hibernate/persister/entity/EntityPersister;Ljava/lang/Object;Ljava/lang/Object;)V", 16384L).handler("cascade").captureArguments(new int[] { 4 }),
            new InterceptionDefinition(BATCHING_BATCH_CLASS, "addToBatch", "()V", 34359744512L).handler("addToBatch4").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(BATCHING_BATCH_CLASS, "performExecution", "()V", 16384L).handler("performExecution"),
            new InterceptionDefinition("org.hibernate.engine.jdbc.batch.internal.BatchImpl", "addToBatch", "(Lorg/hibernate/engine/jdbc/mutation/JdbcValueBindings;Lorg/hibernate/engine/jdbc/mutation/TableInclusionChecker;)V", 34359744512L).handler("addToBatchImpl"),
            new InterceptionDefinition("org.hibernate.engine.jdbc.batch.internal.BatchImpl", "performExecution", "()V", 34359738368L).handler("batchImplExecution"),
            new InterceptionDefinition("java/sql/Statement", "executeBatch", "()[I", 34359746880L).handler("execBatch"),
            new InterceptionDefinition("java/sql/Statement", "executeLargeBatch", "()[J", 34359746880L).handler("execBatch"),
            new InterceptionDefinition("org.hibernate.action.internal.CollectionUpdateAction", "execute", "()V", 34359738368L).handler("executeCheck").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org.hibernate.action.internal.CollectionRemoveAction", "execute", "()V", 34359738368L).handler("execute").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org.hibernate.action.internal.CollectionRecreateAction", "execute", "()V", 34359738368L).handler("execute").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org.hibernate.action.internal.EntityUpdateAction", "execute", "()V", 34359738368L).handler("execute").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org.hibernate.action.internal.EntityIdentityInsertAction", "execute", "()V", 34359738368L).handler("execute").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org.hibernate.action.internal.EntityDeleteAction", "execute", "()V", 34359738368L).handler("execute").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org.hibernate.action.internal.EntityInsertAction", "execute", "()V", 34359738368L).handler("execute").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org.hibernate.internal.StatelessSessionImpl", "insert", "(Ljava/lang/String;Ljava/lang/Object;)Ljava/io/Serializable;", 34359738624L).handler("statelessMutation_6").captureArguments(new int[] { 0, 1 }).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org.hibernate.internal.StatelessSessionImpl", "insert", "(Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;", 34359738624L).handler("statelessMutation_6").captureArguments(new int[] { 0, 1 }).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org.hibernate.internal.StatelessSessionImpl", "update", "(Ljava/lang/String;Ljava/lang/Object;)V", 34359738624L).handler("statelessMutation_7").captureArguments(new int[] { 0, 1 }).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org.hibernate.internal.StatelessSessionImpl", "delete", "(Ljava/lang/String;Ljava/lang/Object;)V", 34359738624L).handler("statelessMutation_5").captureArguments(new int[] { 0, 1 }).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org.hibernate.internal.StatelessSessionImpl", "upsert", "(Ljava/lang/String;Ljava/lang/Object;)V", 34359738624L).handler("statelessMutation_7").captureArguments(new int[] { 0, 1 }).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org.hibernate.engine.jdbc.internal.JdbcCoordinatorImpl", "getBatch", "(Lorg/hibernate/engine/jdbc/batch/spi/BatchKey;)Lorg/hibernate/engine/jdbc/batch/spi/Batch;", 6144L).handler("jdbcUsage"),
            new InterceptionDefinition("org.hibernate.engine.jdbc.internal.JdbcCoordinatorImpl", "getBatch", "(Lorg/hibernate/engine/jdbc/batch/spi/BatchKey;Ljava/lang/Integer;Ljava/util/function/Supplier;)Lorg/hibernate/engine/jdbc/batch/spi/Batch;", 6144L).handler("jdbcUsage"),
            new InterceptionDefinition("org.hibernate.engine.jdbc.internal.JdbcCoordinatorImpl", "getStatementPreparer", "()Lorg/hibernate/engine/jdbc/spi/StatementPreparer;", 6144L).handler("jdbcUsage"),
            new InterceptionDefinition("org.hibernate.engine.jdbc.internal.JdbcCoordinatorImpl", "getMutationStatementPreparer", "()Lorg/hibernate/engine/jdbc/spi/MutationStatementPreparer;", 6144L).handler("jdbcUsage"),
            new InterceptionDefinition(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/CollectionRecreateAction;)V", 6144L).handler("addAction").captureArguments(new int[] { 0 }).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/CollectionRemoveAction;)V", 6144L).handler("addAction").captureArguments(new int[] { 0 }).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/CollectionUpdateAction;)V", 6144L).handler("addAction").captureArguments(new int[] { 0 }).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/EntityDeleteAction;)V", 6144L).handler("addAction").captureArguments(new int[] { 0 }).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/EntityIdentityInsertAction;)V", 6144L).handler("addAction").captureArguments(new int[] { 0 }).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/EntityInsertAction;)V", 6144L).handler("addAction").captureArguments(new int[] { 0 }).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(ACTION_QUEUE_CLASS, "addAction", "(Lorg/hibernate/action/internal/EntityUpdateAction;)V", 6144L).handler("addAction").captureArguments(new int[] { 0 }).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org/hibernate/event/internal/DefaultFlushEntityEventListener", "onFlushEntity", "(Lorg/hibernate/event/spi/FlushEntityEvent;)V", 16384L).handler("onFlushEntity").captureArguments(new int[] { 0 }).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org/hibernate/event/internal/AbstractFlushingEventListener", "flushEverythingToExecutions", "(Lorg/hibernate/event/spi/FlushEvent;)V", 16384L).handler("flushEverything"),
            new InterceptionDefinition("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsPersistent", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)Ljava/io/Serializable;", 6144L).handler("entityIs").captureArguments(new int[] { 0 }).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsDetached", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)V", 6144L).handler("entityIs").captureArguments(new int[] { 0 }).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org/hibernate/event/internal/DefaultSaveOrUpdateEventListener", "entityIsPersistent", "(Lorg/hibernate/event/spi/SaveOrUpdateEvent;)Ljava/lang/Object;", 6144L).handler("entityIs").captureArguments(new int[] { 0 }).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(STATEFUL_PERSISTENCE_CONTEXT_CLASS, "addCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/engine/spi/CollectionEntry;Ljava/io/Serializable;)V", 6144L).handler("collectionAdd").captureArguments(new int[] { 0 }),
            new InterceptionDefinition(STATEFUL_PERSISTENCE_CONTEXT_CLASS, "addCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/persister/collection/CollectionPersister;)V", 6144L).handler("collectionAdd").captureArguments(new int[] { 0 }),
            new InterceptionDefinition(STATEFUL_PERSISTENCE_CONTEXT_CLASS, "addCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Lorg/hibernate/engine/spi/CollectionEntry;Ljava/lang/Object;)V", 6144L).handler("collectionAdd").captureArguments(new int[] { 0 }),
            new InterceptionDefinition("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/event/spi/PreLoadEvent;Lorg/hibernate/event/spi/PostLoadEvent;)V", 6144L).handler("initializeEntity").captureArguments(new int[] { 0 }),
            new InterceptionDefinition("org/hibernate/loader/entity/AbstractEntityLoader", "load", "(Lorg/hibernate/engine/spi/SessionImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 34359738624L).handler("load").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(SESSION_IMPL_CLASS, "initializeCollection", "(Lorg/hibernate/collection/spi/PersistentCollection;Z)V", 256L).handler("initializeCollection").captureArguments(new int[] { 0 }).calledMethods(new MethodSignature[] { new MethodSignature("getContextEntityIdentifier", "(Ljava/lang/Object;)Ljava/io/Serializable;") }).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition(HIBERNATE_COLLECTION_INTERNAL_PACKAGE + "PersistentSet", "add", "(Ljava/lang/Object;)Z", 6144L).handler("collectionAdd").captureArguments(new int[] { 0 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_INTERNAL_PACKAGE + "PersistentSet", "addAll", "(Ljava/util/Collection;)Z", 6144L).handler("collectionAddAll").captureArguments(new int[] { 0 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_INTERNAL_PACKAGE + "PersistentMap", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", 6144L).handler("mapPut").captureArguments(new int[] { 0, 1 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_INTERNAL_PACKAGE + "PersistentMap", "putAll", "(Ljava/util/Map;)V", 6144L).handler("mapPutAll").captureArguments(new int[] { 0 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_INTERNAL_PACKAGE + "PersistentList", "add", "(Ljava/lang/Object;)Z", 6144L).handler("collectionAdd").captureArguments(new int[] { 0 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_INTERNAL_PACKAGE + "PersistentList", "add", "(ILjava/lang/Object;)V", 6144L).handler("collectionAdd").captureArguments(new int[] { 1 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_INTERNAL_PACKAGE + "PersistentList", "addAll", "(Ljava/util/Collection;)Z", 6144L).handler("collectionAddAll").captureArguments(new int[] { 0 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_INTERNAL_PACKAGE + "PersistentList", "addAll", "(ILjava/util/Collection;)Z", 6144L).handler("collectionAddAll").captureArguments(new int[] { 1 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_INTERNAL_PACKAGE + "PersistentList", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144L).handler("collectionAdd").captureArguments(new int[] { 1 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_INTERNAL_PACKAGE + "PersistentBag", "add", "(Ljava/lang/Object;)Z", 6144L).handler("collectionAdd").captureArguments(new int[] { 0 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_INTERNAL_PACKAGE + "PersistentBag", "add", "(ILjava/lang/Object;)V", 6144L).handler("collectionAdd").captureArguments(new int[] { 1 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_INTERNAL_PACKAGE + "PersistentBag", "addAll", "(Ljava/util/Collection;)Z", 6144L).handler("collectionAddAll").captureArguments(new int[] { 0 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_INTERNAL_PACKAGE + "PersistentBag", "addAll", "(ILjava/util/Collection;)Z", 6144L).handler("collectionAddAll").captureArguments(new int[] { 1 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_INTERNAL_PACKAGE + "PersistentBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144L).handler("collectionAdd").captureArguments(new int[] { 1 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_INTERNAL_PACKAGE + "PersistentIdentifierBag", "add", "(Ljava/lang/Object;)Z", 6144L).handler("collectionAdd").captureArguments(new int[] { 0 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_INTERNAL_PACKAGE + "PersistentIdentifierBag", "add", "(ILjava/lang/Object;)V", 6144L).handler("collectionAdd").captureArguments(new int[] { 1 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_INTERNAL_PACKAGE + "PersistentIdentifierBag", "addAll", "(Ljava/util/Collection;)Z", 6144L).handler("collectionAddAll").captureArguments(new int[] { 0 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_INTERNAL_PACKAGE + "PersistentIdentifierBag", "addAll", "(ILjava/util/Collection;)Z", 6144L).handler("collectionAddAll").captureArguments(new int[] { 1 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_INTERNAL_PACKAGE + "PersistentIdentifierBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144L).handler("collectionAdd").captureArguments(new int[] { 1 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentSet", "add", "(Ljava/lang/Object;)Z", 6144L).handler("collectionAdd").captureArguments(new int[] { 0 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentSet", "addAll", "(Ljava/util/Collection;)Z", 6144L).handler("collectionAddAll").captureArguments(new int[] { 0 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentMap", "put", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", 6144L).handler("mapPut").captureArguments(new int[] { 0, 1 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentMap", "putAll", "(Ljava/util/Map;)V", 6144L).handler("mapPutAll").captureArguments(new int[] { 0 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentList", "add", "(Ljava/lang/Object;)Z", 6144L).handler("collectionAdd").captureArguments(new int[] { 0 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentList", "add", "(ILjava/lang/Object;)V", 6144L).handler("collectionAdd").captureArguments(new int[] { 1 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentList", "addAll", "(Ljava/util/Collection;)Z", 6144L).handler("collectionAddAll").captureArguments(new int[] { 0 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentList", "addAll", "(ILjava/util/Collection;)Z", 6144L).handler("collectionAddAll").captureArguments(new int[] { 1 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentList", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144L).handler("collectionAdd").captureArguments(new int[] { 1 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentBag", "add", "(Ljava/lang/Object;)Z", 6144L).handler("collectionAdd").captureArguments(new int[] { 0 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentBag", "add", "(ILjava/lang/Object;)V", 6144L).handler("collectionAdd").captureArguments(new int[] { 1 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentBag", "addAll", "(Ljava/util/Collection;)Z", 6144L).handler("collectionAddAll").captureArguments(new int[] { 0 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentBag", "addAll", "(ILjava/util/Collection;)Z", 6144L).handler("collectionAddAll").captureArguments(new int[] { 1 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144L).handler("collectionAdd").captureArguments(new int[] { 1 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentIdentifierBag", "add", "(Ljava/lang/Object;)Z", 6144L).handler("collectionAdd").captureArguments(new int[] { 0 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentIdentifierBag", "add", "(ILjava/lang/Object;)V", 6144L).handler("collectionAdd").captureArguments(new int[] { 1 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentIdentifierBag", "addAll", "(Ljava/util/Collection;)Z", 6144L).handler("collectionAddAll").captureArguments(new int[] { 0 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentIdentifierBag", "addAll", "(ILjava/util/Collection;)Z", 6144L).handler("collectionAddAll").captureArguments(new int[] { 1 }),
            new InterceptionDefinition(HIBERNATE_COLLECTION_SPI_PACKAGE + "PersistentIdentifierBag", "set", "(ILjava/lang/Object;)Ljava/lang/Object;", 6144L).handler("collectionAdd").captureArguments(new int[] { 1 }),
            new InterceptionDefinition("org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader", "load", "(Ljava/io/Serializable;Ljava/lang/Object;Lorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 34359738624L).handler("loadPlan").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SessionImplementor;Lorg/hibernate/event/spi/PreLoadEvent;)V", 6144L).handler("initializeEntity").captureArguments(new int[] { 0 }),
            new InterceptionDefinition("org.hibernate.loader.entity.plan.AbstractLoadPlanBasedEntityLoader", "load", "(Ljava/io/Serializable;Ljava/lang/Object;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 34359738624L).handler("loadPlan").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/event/spi/PreLoadEvent;)V", 6144L).handler("initializeEntity").captureArguments(new int[] { 0 }),
            new InterceptionDefinition("org/hibernate/loader/entity/AbstractEntityLoader", "load", "(Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;)Ljava/lang/Object;", 34359738624L).handler("load").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org/hibernate/engine/internal/TwoPhaseLoad", "initializeEntity", "(Ljava/lang/Object;ZLorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/event/spi/PreLoadEvent;Ljava/lang/Iterable;)V", 6144L).handler("initializeEntity").captureArguments(new int[] { 0 }),
            loadPlanLoad,
            new InterceptionDefinition("org/hibernate/loader/entity/AbstractEntityLoader", "load", "(Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Ljava/lang/Object;Ljava/lang/Object;Ljava/io/Serializable;Lorg/hibernate/LockOptions;Ljava/lang/Boolean;)Ljava/lang/Object;", 34359738624L).handler("load").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org.hibernate.loader.ast.internal.MultiIdEntityLoaderStandard", "loadEntitiesById", "(Ljava/util/List;Lorg/hibernate/LockOptions;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;)Ljava/util/List;", 1163936203008L).handler("multiLoad_2").captureArguments(new int[] { 0 }).wrapArguments(new int[] { 0 }).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org.hibernate.loader.ast.internal.MultiIdEntityLoaderInPredicate", "performRegularMultiLoad", "(Ljava/util/List;Lorg/hibernate/LockOptions;Lorg/hibernate/loader/ast/spi/MultiIdLoadOptions;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;I)Ljava/util/List;", 1163936203008L).handler("multiLoad_2").captureArguments(new int[] { 0 }).wrapArguments(new int[] { 0 }).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org.hibernate.loader.ast.internal.MultiIdEntityLoaderArrayParam", "performOrderedMultiLoad", "([Ljava/lang/Object;Lorg/hibernate/loader/ast/spi/MultiIdLoadOptions;Lorg/hibernate/event/spi/EventSource;)Ljava/util/List;", 1125281498368L).handler("arrayMultiLoad"),
            new InterceptionDefinition("org.hibernate.loader.ast.internal.MultiIdEntityLoaderArrayParam", "performUnorderedMultiLoad", "([Ljava/lang/Object;Lorg/hibernate/loader/ast/spi/MultiIdLoadOptions;Lorg/hibernate/event/spi/EventSource;)Ljava/util/List;", 1125281498368L).handler("arrayMultiLoad"),
            new InterceptionDefinition("org.hibernate.loader.ast.internal.MultiIdEntityLoaderArrayParam", "createTypedArray", "(I)[Ljava/lang/Object;", 38654712064L).handler("arrayMultiStart").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org.hibernate.loader.ast.internal.MultiIdEntityLoaderArrayParam", "loadEntitiesById", "(Ljava/util/List;Lorg/hibernate/LockOptions;Lorg/hibernate/loader/ast/spi/MultiIdLoadOptions;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;)V", 1163936203008L).handler("multiLoad_1").captureArguments(new int[] { 0 }).wrapArguments(new int[] { 0 }).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org.hibernate.loader.ast.internal.LoaderHelper", "loadByArrayParameter", "([Ljava/lang/Object;Lorg/hibernate/sql/ast/tree/select/SelectStatement;Lorg/hibernate/sql/exec/spi/JdbcOperationQuerySelect;Lorg/hibernate/sql/ast/tree/expression/JdbcParameter;Lorg/hibernate/metamodel/mapping/JdbcMapping;Ljava/lang/Object;Ljava/lang/Object;Lorg/hibernate/metamodel/mapping/EntityMappingType;Lorg/hibernate/LockOptions;Ljava/lang/Boolean;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;)Ljava/util/List;", 30064771328L).handler("arrayLoad").captureArguments(new int[] { 0, 1, 7 }).wrapArguments(new int[] { 0 }).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org.hibernate.loader.ast.internal.LoaderHelper", "loadByArrayParameter", "([Ljava/lang/Object;Lorg/hibernate/sql/ast/tree/select/SelectStatement;Lorg/hibernate/sql/exec/internal/JdbcOperationQuerySelect;Lorg/hibernate/sql/ast/tree/expression/JdbcParameter;Lorg/hibernate/metamodel/mapping/JdbcMapping;Ljava/lang/Object;Ljava/lang/Object;Lorg/hibernate/metamodel/mapping/EntityMappingType;Lorg/hibernate/LockOptions;Ljava/lang/Boolean;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;)Ljava/util/List;", 30064771328L).handler("arrayLoad").captureArguments(new int[] { 0, 1, 7 }).wrapArguments(new int[] { 0 }).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org.hibernate.loader.ast.internal.LoaderHelper", "loadByArrayParameter", "([Ljava/lang/Object;Lorg/hibernate/sql/ast/tree/select/SelectStatement;Lorg/hibernate/sql/exec/spi/JdbcSelect;Lorg/hibernate/sql/ast/tree/expression/JdbcParameter;Lorg/hibernate/metamodel/mapping/JdbcMapping;Ljava/lang/Object;Ljava/lang/Object;Lorg/hibernate/metamodel/mapping/EntityMappingType;Lorg/hibernate/LockOptions;Ljava/lang/Boolean;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;)Ljava/util/List;", 30064771328L).handler("arrayLoad").captureArguments(new int[] { 0, 1, 7 }).wrapArguments(new int[] { 0 }).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org.hibernate.loader.ast.spi.CollectionLoader|-org.hibernate.loader.ast.internal.CollectionLoaderNamedQuery", "load",
                "(Ljava/lang/Object;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;)Lorg/hibernate/collection/spi/PersistentCollection;", 1163936727312L).handler("collectionLoad").captureArguments(new int[]{0}).wrapArguments(new int[]{0}).requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org.hibernate.loader.ast.spi.SingleEntityLoader", "load", "(Ljava/lang/Object;Lorg/hibernate/LockOptions;Ljava/lang/Boolean;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;)Ljava/lang/Object;", 34359738640L).handler("loadSingle").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org.hibernate.loader.ast.spi.SingleIdEntityLoader", "load", "(Ljava/lang/Object;Ljava/lang/Object;Lorg/hibernate/LockOptions;Ljava/lang/Boolean;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;)Ljava/lang/Object;", 34359738640L).handler("loadSingle").requires(LibraryVersion.HIBERNATE_4),
            new InterceptionDefinition("org/hibernate/sql/results/graph/entity/AbstractEntityInitializer", "initializeEntity", "(Ljava/lang/Object;Lorg/hibernate/sql/results/jdbc/spi/RowProcessingState;Lorg/hibernate/engine/spi/SharedSessionContractImplementor;Lorg/hibernate/engine/spi/PersistenceContext;)V", 6144L).handler("initializeEntity").captureArguments(new int[]{0}),
            new InterceptionDefinition("org/hibernate/sql/results/graph/entity/AbstractEntityInitializer", "initializeEntity", "(Ljava/lang/Object;Lorg/hibernate/sql/results/jdbc/spi/RowProcessingState;)V", 6144L).handler("initializeEntity").captureArguments(new int[]{0}),
            new InterceptionDefinition("org/hibernate/sql/results/graph/entity/internal/EntityInitializerImpl", "initializeEntityInstance", "(Lorg/hibernate/sql/results/graph/entity/internal/EntityInitializerImpl$EntityInitializerData;)V", 34359744512L).handler("initializeEntityInstance").captureArguments(new int[]{0}).requires(LibraryVersion.HIBERNATE_4),
        };
    }

    /**
     * Resolves the entity from an initializer and its data through the accessor. It passes the
     * entity to the inherited handleResult only when one is found, and a null result skips it.
     */
    public void handleAccessorResult(HibernateAccessor accessor, Object initializer, Object initializerData) throws Throwable {
        Object result = accessor.getResult(initializer, initializerData);
        if(result != null) {
            handleResult(result);
        }
    }

    /**
     * Hands the pending payload to an execution context exactly once. When recording, the context
     * is non-null, attach is set and a payload is pending, it returns the accessor's wrapped
     * context and clears the payload. In every other case it returns executionContext unchanged,
     * so the caller can always use the return value in place of the original.
     */
    public Object attachPendingPayload(HibernateAccessor accessor, Object executionContext) throws Throwable {
        if(contextImpl.isRecording() && executionContext != null) {
            HibernateData.ThreadState threadData = getThreadState();
            HibernateData.PendingQuery pendingQuery = threadData.pendingQuery;
            // Both conditions come from prepareAttachedQuery. A payload left by beginQuery or the
            // other preparers has attach false and is not attached here.
            if(pendingQuery.attach && pendingQuery.payload != null) {
                Object wrapped = accessor.attachPayload(executionContext, pendingQuery.payload);
                // Cleared after a successful attach, so the next preparer on this thread starts
                // fresh and the same payload is not attached to a second context. If attachPayload
                // throws, the payload stays pending.
                pendingQuery.payload = null;
                return wrapped;
            }
        }
        return executionContext;
    }

    /**
     * Recovers a payload that was attached to an execution context earlier. It does so only when
     * nothing is pending and the result-set access yields a WrappedListener carrying a non-null
     * payload. That payload is restarted, marked deferred and made pending with resumed set.
     */
    public void resumeDeferredPayload(HibernateAccessor accessor, Object resultSetAccess) {
        if(contextImpl.isRecording()) {
            HibernateData.ThreadState threadData = getThreadState();

            HibernateData.PendingQuery pendingQuery = threadData.pendingQuery;
            if(pendingQuery.payload == null) {
                Object payloadHolder = accessor.getEntityPayload(resultSetAccess);
                // Any holder that is not a WrappedListener, including null, is ignored. The cast
                // on the next line assumes every payload kept by a WrappedListener is a
                // HibernateData.QueryPayload.
                if(payloadHolder instanceof WrappedListener) {
                    HibernateData.QueryPayload payload = (HibernateData.QueryPayload) ((WrappedListener) payloadHolder).__ejt_getPayload();
                    if(payload != null) {
                        // Timing is initialised again through ProbeHandler before the payload is
                        // marked deferred. This happens only for payloads recovered here.
                        ProbeHandler.initTime(contextImpl, payload);
                        payload.setDeferred();
                        pendingQuery.payload = payload;
                        // The resumed flag is what endDeferredPayload and flushDeferredPayload
                        // check. Without it, neither would act on this payload.
                        pendingQuery.resumed = true;
                    }
                }
            }
        }
    }

    /**
     * Runs only after resumeDeferredPayload succeeded. It clears resumed first, so a second call
     * does nothing, then finishes the deferred payload against the thread's current node.
     */
    public void endDeferredPayload() {
        HibernateData.ThreadState threadData = getThreadState();
        HibernateData.PendingQuery pendingQuery = threadData.pendingQuery;
        if(pendingQuery.resumed) {
            pendingQuery.resumed = false;
            recorder.finishDeferred(threadData.currentNode, pendingQuery);
        }
    }

    /**
     * The discarding counterpart of endDeferredPayload, with the same one-shot guard on resumed.
     */
    public void flushDeferredPayload() {
        HibernateData.ThreadState threadData = getThreadState();
        HibernateData.PendingQuery pendingQuery = threadData.pendingQuery;
        if(pendingQuery.resumed) {
            pendingQuery.resumed = false;
            recorder.dropDeferred(pendingQuery);
        }
    }

    /**
     * Clears the dirty flag before tracing, so that only a markEntityDirty made during this trace
     * can make endEntityTrace commit.
     */
    public void startEntityTrace(HibernateProbeBase.Accessor accessor, Object entity) {
        if(contextImpl.isRecording()) {
            HibernateData.ThreadState threadData = getThreadState();
            threadData.entityDirty = false;
            traceEntity(accessor, entity, threadData);
        }
    }

    /**
     * Commits when the entity was marked dirty and discards otherwise. Unlike endEntityLoad it
     * checks no active marker and leaves entityDirty as it is, so it relies on startEntityTrace
     * clearing that flag next time.
     */
    public void endEntityTrace() {
        HibernateData.ThreadState threadData = getThreadState();
        if(threadData.entityDirty) {
            recorder.commit(threadData);
        } else {
            recorder.discard();
        }
    }

    /**
     * Discards unconditionally, whatever the dirty flag says.
     */
    public void flushEntityTrace() {
        recorder.discard();
    }

    /**
     * Sets the flag that endEntityLoad and endEntityTrace read to choose commit over discard.
     * Calls made while recording is off are ignored.
     */
    public void markEntityDirty() {
        if(contextImpl.isRecording()) {
            getThreadState().entityDirty = true;
        }
    }

    /**
     * Chooses the query kind from the runtime class name of the query object, then delegates to
     * beginIteratedQuery, which checks isRecording again.
     */
    public void traceNativeQuery(HibernateAccessor accessor, Object queryObject) {
        if(contextImpl.isRecording()) {
            // query kind 1 marks native SQL query implementations
            int queryKind = (queryObject == null || !queryObject.getClass().getName().endsWith("NativeQueryImpl")) ? 0 : 1;

            // For example, a query of class org.hibernate.query.sql.internal.NativeQueryImpl gives
            // kind 1. A QuerySqmImpl or a null query gives kind 0.
            beginIteratedQuery(queryKind, accessor, queryObject);
        }
    }

    /**
     * An enter balanced by flushNativeQuery's exit.
     */
    public void endNativeQuery() {
        recorder.enter();
    }

    /**
     * The exit that balances endNativeQuery's enter.
     */
    public void flushNativeQuery() {
        recorder.exit();
    }

    /**
     * Creates a kind-4 payload from the query's string value, but only for a non-null query object
     * and when nothing is pending.
     */
    public void beginEntityTrace(HibernateAccessor accessor, Object queryObject) {
        if(contextImpl.isRecording() && queryObject != null) {
            HibernateData.ThreadState threadData = getThreadState();
            HibernateData.PendingQuery pendingQuery = threadData.pendingQuery;
            if(pendingQuery.payload == null) {
                String query = accessor.getStringValue(queryObject);
                // A null or empty string creates no payload, so the slot stays free for a later
                // preparer rather than being filled with an empty query.
                if(query != null && !query.isEmpty()) {
                    pendingQuery.payload = new HibernateData.QueryPayload(contextImpl, query, 4, null);
                }
            }
        }
    }

    /**
     * An enter balanced by flushQueryString's exit.
     */
    public void endQueryString() {
        recorder.enter();
    }

    /**
     * The exit that balances endQueryString's enter.
     */
    public void flushQueryString() {
        recorder.exit();
    }

    /**
     * Reads Hibernate objects on behalf of the probe. The default methods combine lookups
     * inherited from HibernateProbeBase.Accessor into fallback chains. Implementations must supply
     * the abstract methods, and a null return means "not found" to every caller in this class.
     */
    public interface HibernateAccessor extends HibernateProbeBase.Accessor {
        /**
         * May fail with reflective exceptions. attachPendingPayload declares Throwable and passes
         * them on, leaving the payload pending.
         */
        Object attachPayload(Object executionContext, BasePayloadInfo payload) throws IllegalAccessException, NoSuchFieldException,
                                                                     NoSuchMethodException;
        // Loaders: Hibernate 5's entity and load plan loaders, then Hibernate 6's single entity loaders.
        default String getIdentifier(Object instance) {
            // Each lookup is tried only when the previous one returned null, and the first
            // non-null name wins. If all three miss, the result is null, and
            // prepareIdentifierPayload passes that null to the payload.
            String name = getEntityLoaderName(instance);
            name = name != null ? name : getLoadPlanEntityName(instance);
            return name != null ? name : getSingleEntityLoaderName(instance);
        }
        // The entity of a flush entity event, a flush action or a Hibernate 5 save-or-update event.
        default Object getEntityKey(Object eventObject) {
            // Same null-fallback order as getIdentifier. The result, possibly null, is what
            // recordEntityKey records.
            Object entity = getFlushEntity(eventObject);
            entity = entity != null ? entity : getActionInstance(eventObject);
            return entity != null ? entity : getSaveOrUpdateEntity(eventObject);
        }
        // Collection loaders by role, select statements by path, other loaders by entity.
        default String getEntityName(Object instance) {
            // The first non-null of the three lookups wins. prepareEntityNamePayload names its
            // payload with the result.
            String name = getLoaderCollectionRole(instance);
            name = name != null ? name : getSelectStatementPath(instance);
            return name != null ? name : getLoaderEntityName(instance);
        }
        /**
         * Used by beginListCall and beginCall only after CallTracer reports that tracing is
         * active.
         */
        String getCollectionRole(Object persistentCollection);
        /**
         * By default the same legacy lookup as getSqlText. It feeds beginTwoArgCall.
         */
        default String getQueryText(Object query) {
            return getLegacyQueryString(query);
        }
        /**
         * Feeds beginStatementCall. Overriding it changes only the statement path, not
         * getQueryText.
         */
        default String getSqlText(Object statement) {
            return getLegacyQueryString(statement);
        }
        /**
         * Used by createQueryPayload and prepareAttachedQuery. iteration selects the iterated
         * form, and fixAliases receives HibernateData.fixQueries.
         */
        String getQueryString(Object query, boolean iteration, boolean fixAliases);
        /**
         * Defaults to the criteria string. beginEntityTrace treats null or empty as "no query".
         */
        default String getStringValue(Object query) {
            return getCriteriaString(query);
        }
        /**
         * resumeDeferredPayload uses the result only if it is a WrappedListener. Returning
         * anything else means no payload is resumed.
         */
        Object getEntityPayload(Object deferredResultSetAccess);
        /**
         * A null return makes handleAccessorResult skip handleResult.
         */
        Object getResult(Object entityInitializer, Object initializerData);
        /**
         * Called by beginEntityLoad with the session, entity name and entity it received. The
         * entity may be null.
         */
        String getEntityDescription(Object statelessSession, String entityName, Object entity);
    }
}
