/*
 * Base of the Hibernate probe: its interceptions (queries and entity work), its per-thread state
 * and the recorder that builds its payloads. The woven code calls the probe through the handler
 * names of the interceptions (HibernateHandlers) and passes the callee accessor that reads
 * Hibernate's objects by reflection, so the probe never links against Hibernate.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.ThreadLocalProvider;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.PayloadNode;
import com.zendeno.agent.util.InterceptionDefinition;

import java.util.Arrays;

public abstract class HibernateProbeBase extends ProbeBase {
    static {
        HibernateHandlers.register();
    }

    /**
     * The same object as ProbeBase's context, as the probe's own context type.
     */
    protected HibernateData contextImpl;
    protected final Recorder recorder = new Recorder();
    private final ThreadLocal<HibernateData.ThreadState> threadStates =
            ThreadLocalProvider.getInstance().createThreadLocal(HibernateData.ThreadState::new);

    /**
     * online: the agent runs with a front end attached; the probe records the same either way.
     */
    protected HibernateProbeBase(HibernateData contextImpl, boolean online) {
        super(true);
        this.contextImpl = contextImpl;
    }

    public abstract InterceptionDefinition[] getQueryInterceptions();

    public abstract InterceptionDefinition[] getEntityInterceptions();

    @Override
    public InterceptionDefinition[] getInterceptionMethods() {
        InterceptionDefinition[] queries = getQueryInterceptions();
        InterceptionDefinition[] entities = getEntityInterceptions();
        InterceptionDefinition[] all = Arrays.copyOf(queries, queries.length + entities.length);
        System.arraycopy(entities, 0, all, queries.length, entities.length);
        return all;
    }

    protected HibernateData.ThreadState getThreadState() {
        return threadStates.get();
    }

    /**
     * Starts the payload of a flush action (entity insert, update or delete, collection
     * recreate, update or remove), named after its entity or collection role.
     */
    void traceEntity(Accessor accessor, Object action, HibernateData.ThreadState threadState) {
        String name = action.getClass().getSimpleName();
        int kind = name.contains("Delete") || name.contains("Remove") ? 5 : name.contains("Update") ? 7 : 6;
        recorder.beginEntity(threadState, accessor.getActionName(action), kind, recorder.createNode(threadState), false);
    }

    /**
     * An entity that the running query or load has materialised.
     */
    void handleResult(Object result) {
        recorder.recordEntity(getThreadState(), result, null);
    }

    /**
     * Builds the payloads of each thread as a tree of nodes, one per intercepted call that
     * records, and records the payloads into the context when their calls end. A payload
     * recorded within another one is the other's secondary payload.
     */
    protected class Recorder {
        private final Object entityOpener = new Object();

        /**
         * Enters an intercepted call: its node takes the payload the call has prepared, unless an
         * enclosing call owns it. A node without a payload keeps what runs inside it (e.g. a
         * flush) from the enclosing payload.
         */
        void enter() {
            HibernateData.ThreadState threadState = getThreadState();
            PayloadNode node = new PayloadNode(threadState.currentNode, null);
            HibernateData.QueryPayload pending = threadState.pendingQuery.payload;
            if (pending != null && !isOwned(pending)) {
                node.setPayload(pending);
            }
            threadState.currentNode = node;
        }

        /**
         * Exits the call of enter: records its payload if it is still pending, that is, it did not
         * go on with a deferred result set.
         */
        void exit() {
            HibernateData.ThreadState threadState = getThreadState();
            PayloadNode node = threadState.currentNode;
            if (node.getParent() == null || node.getOpener() != null) {
                return;
            }
            threadState.currentNode = node.getParent();
            HibernateData.QueryPayload payload = (HibernateData.QueryPayload) node.getPayload();
            if (payload != null && payload == threadState.pendingQuery.payload && !payload.isDeferred()) {
                threadState.pendingQuery.payload = null;
                record(payload, node.getParent());
            }
        }

        PayloadNode createNode(HibernateData.ThreadState threadState) {
            return new PayloadNode(threadState.currentNode, entityOpener);
        }

        /**
         * Starts the payload of an entity operation in the node made by createNode. load: the
         * operation is the thread's entity load.
         */
        void beginEntity(HibernateData.ThreadState threadState, String description, int kind, PayloadNode node, boolean load) {
            HibernateData.QueryPayload payload = new HibernateData.QueryPayload(contextImpl, description, kind, null);
            node.setPayload(payload);
            threadState.currentNode = node;
            if (load) {
                threadState.entityLoad.payload = payload;
                threadState.entityLoad.keep = false;
            }
        }

        /**
         * Ends the entity operation that runs and records its payload.
         */
        void commit(HibernateData.ThreadState threadState) {
            PayloadNode node = endEntity(threadState);
            if (node != null) {
                record(node.getPayload(), node.getParent());
            }
        }

        /**
         * Ends the entity operation that runs without recording it.
         */
        void discard() {
            endEntity(getThreadState());
        }

        private PayloadNode endEntity(HibernateData.ThreadState threadState) {
            PayloadNode node = threadState.currentNode;
            if (node.getOpener() != entityOpener) {
                return null;
            }
            threadState.currentNode = node.getParent();
            threadState.nodesByEntity.values().removeIf(n -> n == node);
            if (threadState.entityLoad.payload == node.getPayload()) {
                threadState.entityLoad.active = false;
                threadState.entityLoad.payload = null;
            }
            return node;
        }

        PayloadNode current() {
            return getThreadState().currentNode;
        }

        /**
         * Ends the call of the node, a call traced by CallTracer, and records its payload.
         */
        void close(PayloadNode node) {
            HibernateData.ThreadState threadState = getThreadState();
            if (threadState.currentNode == node) {
                threadState.currentNode = node.getParent();
                record(node.getPayload(), node.getParent());
            }
        }

        /**
         * Records the deferred payload that has run again in the current node's call.
         */
        void finishDeferred(PayloadNode current, HibernateData.PendingQuery pendingQuery) {
            HibernateData.QueryPayload payload = pendingQuery.payload;
            pendingQuery.payload = null;
            if (payload != null) {
                record(payload, current);
            }
        }

        void dropDeferred(HibernateData.PendingQuery pendingQuery) {
            pendingQuery.payload = null;
        }

        /**
         * Records an entity that the payload of its own operation, else of the current node,
         * has materialised or touched, as a secondary payload. written: the entity was written
         * (true), read (false) or neither is known (null); an entity written during an entity
         * load keeps the load's payload.
         */
        void recordEntity(HibernateData.ThreadState threadState, Object entity, Boolean written) {
            if (entity == null) {
                return;
            }
            PayloadNode node = threadState.nodesByEntity.getOrDefault(entity, threadState.currentNode);
            if (node.getPayload() instanceof HibernateData.QueryPayload parent) {
                HibernateData.QueryPayload payload = new HibernateData.QueryPayload(contextImpl, entity.getClass().getName(), 4, parent);
                payload.discardTime();
                parent.addSecondaryPayload(payload);
                if (contextImpl.isRecording()) {
                    contextImpl.addPayload(payload);
                }
            }
            if (Boolean.TRUE.equals(written) && threadState.entityLoad.active) {
                threadState.entityLoad.keep = true;
            }
        }

        /**
         * The current node's payload, once recorded, takes no more entities.
         */
        void endIteration(HibernateData.ThreadState threadState) {
            detachRecorded(threadState, threadState.currentNode);
        }

        /**
         * No recorded payload of the thread takes more entities.
         */
        void endExecution(HibernateData.ThreadState threadState) {
            for (PayloadNode node = threadState.currentNode; node != null; node = node.getParent()) {
                detachRecorded(threadState, node);
            }
        }

        private void detachRecorded(HibernateData.ThreadState threadState, PayloadNode node) {
            if (node.getOpener() == null && node.getPayload() != threadState.pendingQuery.payload) {
                node.setPayload(null);
            }
        }

        /**
         * Ends the payload's time and records it, as a secondary payload of the payload of the
         * nearest enclosing node that has another one.
         */
        private void record(BasePayloadInfo payload, PayloadNode enclosingNode) {
            payload.calculateTime(contextImpl);
            if (enclosing(enclosingNode, payload) instanceof HibernateData.QueryPayload parent) {
                parent.addSecondaryPayload(payload);
            }
            if (contextImpl.isRecording()) {
                contextImpl.addPayload(payload);
            }
        }

        private BasePayloadInfo enclosing(PayloadNode node, BasePayloadInfo payload) {
            for (; node != null; node = node.getParent()) {
                if (node.getPayload() != null && node.getPayload() != payload) {
                    return node.getPayload();
                }
            }
            return null;
        }

        private boolean isOwned(BasePayloadInfo payload) {
            for (PayloadNode node = getThreadState().currentNode; node != null; node = node.getParent()) {
                if (node.getPayload() == payload) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Reads Hibernate's objects for the probe; Hibernate4ContextImpl implements it by reflection.
     */
    public interface Accessor {
        String getLoadPlanEntityName(Object loader);
        Object getCurrentStatement(Object batch);
        String getSingleEntityLoaderName(Object loader);
        String getLoaderEntityName(Object collectionLoader);
        String getLoaderCollectionRole(Object collectionLoader);
        String getSelectStatementPath(Object selectStatement);
        String getEntityLoaderName(Object loader);
        Object getFlushEntity(Object flushEntityEvent);
        String getLegacyQueryString(Object query);
        String getCriteriaString(Object criteria);
        String getActionName(Object action);
        Object getSaveOrUpdateEntity(Object saveOrUpdate);
        Object getActionCollection(String phase, Object action);
        Object getActionInstance(Object action);
    }
}
