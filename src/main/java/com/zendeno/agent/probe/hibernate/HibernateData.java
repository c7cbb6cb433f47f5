/*
 * The Hibernate probe's context: it makes the probe with itself as the probe's context, records
 * its payloads, and holds the per-thread state the probe keeps between the intercepted calls.
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.settings.ProbeSettings;
import com.zendeno.agent.probe.structures.PayloadNode;
import com.zendeno.agent.probe.structures.ProbeMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class HibernateData extends ProbeContext {
    /**
     * Query texts taken from Hibernate 6's query trees get their generated alias numbers made
     * stable (alias_1, alias_2, ...), so one query gives one hotspot.
     */
    static final boolean fixQueries = true;

    private final HibernateProbe probe;

    public HibernateData(int probeId, String name, ProbeSettings settings) {
        super(null, probeId, name, settings, false);
        probe = new HibernateProbe(this, true);
    }

    @Override
    public ProbeBase getProbe() {
        return probe;
    }

    @Override
    public ProbeMetaData getMetaData() {
        return probe.getMetaData();
    }

    /**
     * The probe's state on one thread.
     */
    static class ThreadState {
        final StatementState statementState = new StatementState();
        /**
         * The entity operation that runs has used JDBC.
         */
        boolean entityDirty;
        /**
         * The nodes of the entity operations that run, by their entity.
         */
        final Map<Object, PayloadNode> nodesByEntity = new IdentityHashMap<>();
        final EntityLoad entityLoad = new EntityLoad();
        final PendingQuery pendingQuery = new PendingQuery();
        /**
         * The node of the innermost intercepted call that runs; the root when none does.
         */
        PayloadNode currentNode = new PayloadNode(null, null);
    }

    /**
     * Whether a JDBC statement of the thread executes, and whether it is recorded.
     */
    static class StatementState {
        boolean executing;
        boolean recording;

        void set(boolean executing, boolean recording) {
            this.executing = executing;
            this.recording = recording;
        }
    }

    /**
     * The stateless session operation that runs: active from its start to its end; keep: its
     * payload is recorded even if it used no JDBC.
     */
    static class EntityLoad {
        boolean active;
        boolean keep;
        QueryPayload payload;
    }

    /**
     * The payload an intercepted call has prepared and that its work goes to. attach: the
     * payload goes on with the deferred result set the call creates (Hibernate 6 and later),
     * resumed: a deferred payload runs again while the result set executes.
     */
    static class PendingQuery {
        QueryPayload payload;
        boolean attach;
        boolean resumed;

        void reset() {
            payload = null;
            attach = false;
            resumed = false;
        }
    }

    /**
     * A payload of the probe: a query named by its text, or an entity operation named after
     * its entity or collection role. Kinds: 0 HQL or JPQL, 1 native SQL, 2 a call on a
     * persistent collection, 3 collection filter, 4 load, 5 delete, 6 insert, 7 update. A payload
     * of something within another payload (parent), e.g. an entity a query materialised, is named
     * "parent | text". Its time starts when it is made; the payloads recorded within it are its
     * secondary payloads.
     */
    static class QueryPayload extends BasePayloadInfo {
        private static final String[] OPERATIONS = {"load ", "delete ", "insert ", "update "};

        private final List<BasePayloadInfo> secondaryPayloads = new ArrayList<>();
        private boolean deferred;

        QueryPayload(ProbeContext context, String text, int kind, QueryPayload parent) {
            super(ProbeHandler.getZendeNoDescriptor(parent != null ? parent.getDescription() + " | " + text
                    : kind >= 4 && kind < 8 ? OPERATIONS[kind - 4] + text : text));
            ProbeHandler.fillTimingAndId(context, this);
        }

        @Override
        public int getType() {
            return -30;
        }

        Collection<BasePayloadInfo> getSecondaryPayloads() {
            return secondaryPayloads;
        }

        void addSecondaryPayload(BasePayloadInfo payload) {
            secondaryPayloads.add(payload);
        }

        /**
         * The payload runs again when its deferred result set executes.
         */
        void setDeferred() {
            deferred = true;
        }

        boolean isDeferred() {
            return deferred;
        }
    }
}
