/*
 * The Hibernate probe's handler table: what the woven code runs, per handler name of the probe's
 * interceptions, at entry and exit of the intercepted method. The probe's methods get the
 * callee accessor Hibernate4ContextImpl.INSTANCE. Names of Hibernate 4 and 5 classes and methods
 * that a later Hibernate lacks are never woven there, so their handlers never run.
 *
 * The entities of flush events, saves and queued actions (onFlushEntity, entityIs, addAction) are
 * recorded in the payload that is open, so a query records the entities its auto flush touches.
 *
 * A call that prepares a payload (a query or a load) enters the recorder after preparing it and
 * exits it at its end, which records the payload; the probe's enter/exit pairs do that under
 * their own names. An entity operation or a deferred result set that ends by a throwable is
 * dropped (the probe's flush* methods for them).
 */
package com.zendeno.agent.probe.hibernate;

import com.zendeno.agent.ProbeCallee;
import com.zendeno.agent.ProbeCallee.Call;
import com.zendeno.agent.callee.context.persistence.Hibernate4ContextImpl;
import com.zendeno.agent.probe.ProbeHandler;

import java.util.Collections;
import java.util.List;

final class HibernateHandlers {
    private static final HibernateProbe.HibernateAccessor ACCESSOR = Hibernate4ContextImpl.INSTANCE;

    /**
     * What a handler runs at entry or at exit.
     */
    private interface Step {
        void run(HibernateProbe probe, Call call) throws Throwable;
    }

    private HibernateHandlers() {
    }

    static void register() {
        // queries: Hibernate 5 (query_N: N is the kind), then Hibernate 6 and later
        handler("query", (p, c) -> { p.beginQuery(c.index(), ACCESSOR, c.target()); p.beginEntityTrace2(); },
                (p, c) -> p.flushEntityTrace3());
        handler("abstractIterate", (p, c) -> { p.beginIteratedQuery(0, ACCESSOR, c.target()); p.beginEntityTrace2(); },
                (p, c) -> p.flushEntityTrace3());
        handler("criteria", (p, c) -> { p.beginEntityTrace(ACCESSOR, c.target()); p.endQueryString(); },
                (p, c) -> p.flushQueryString());
        Step endAttachedQuery = (p, c) -> { p.flushEntityTrace2(); p.endDeferredTrace(); };
        handler("sqm6", (p, c) -> { p.prepareAttachedQuery(ACCESSOR, c.target()); p.endEntityTrace2(); }, endAttachedQuery);
        handler("scroll6", (p, c) -> { p.prepareAttachedQuery(ACCESSOR, c.target()); p.endEntityTrace2(); }, endAttachedQuery);
        handler("query6", (p, c) -> { p.traceNativeQuery(ACCESSOR, c.target()); p.endNativeQuery(); },
                (p, c) -> p.flushNativeQuery());
        ProbeCallee.registerHandler(HibernateProbe.class, "deferredInit", new ProbeCallee.Handler<>() {
            @Override
            public Object enter(HibernateProbe probe, Call call) {
                try {
                    return probe.attachPendingPayload(ACCESSOR, call.arguments()[0]);
                } catch (Throwable e) {
                    ProbeHandler.handleThrowable(e);
                    return null;
                }
            }
        });
        handler("deferredQuery", (p, c) -> p.resumeDeferredPayload(ACCESSOR, c.target()),
                (p, c) -> { if (c.throwable() == null) p.endDeferredPayload(); else p.flushDeferredPayload(); });
        handler("initializeEntityInstance", (p, c) -> p.handleAccessorResult(ACCESSOR, c.target(), c.arguments()[0]), null);
        handler("autoFlush", (p, c) -> p.beginCollectionFlush(), (p, c) -> p.endCollectionFlush());
        handler("flushEverything", (p, c) -> p.beginCollectionFlush(), (p, c) -> p.endCollectionFlush());
        handler("onFlushEntity", (p, c) -> p.recordEntityKey(ACCESSOR, c.arguments()[0]), null);
        handler("entityIs", (p, c) -> p.recordEntityKey(ACCESSOR, c.arguments()[0]), null);
        handler("addAction", (p, c) -> p.recordEntityKey(ACCESSOR, c.arguments()[0]), null);
        handler("cascade", (p, c) -> p.onQueryFlush(c.arguments()[0]), null);
        handler("initializeEntity", (p, c) -> p.onQueryResult(c.arguments()[0]), null);

        // loads, named after the entity or collection role
        Step endLoad = (p, c) -> p.endCollectionLoad();
        handler("loadSingle", (p, c) -> { p.prepareIdentifierPayload(ACCESSOR, c.target()); p.beginCollectionLoad(); }, endLoad);
        handler("load", (p, c) -> { p.prepareIdentifierPayload(ACCESSOR, c.target()); p.beginCollectionLoad(); }, endLoad);
        handler("loadPlan", (p, c) -> { p.prepareIdentifierPayload(ACCESSOR, c.target()); p.beginCollectionLoad(); }, endLoad);
        handler("collectionLoad", (p, c) -> { p.prepareEntityNamePayload(ACCESSOR, c.target()); p.beginCollectionLoad(); }, endLoad);
        handler("multiLoad", (p, c) -> { p.prepareEntityNamePayload(ACCESSOR, c.target()); p.beginCollectionLoad(); }, endLoad);
        handler("arrayMultiLoad", (p, c) -> { p.prepareEntityNamePayload(ACCESSOR, c.target()); p.beginCollectionLoad(); }, endLoad);
        handler("arrayLoad", (p, c) -> { p.prepareEntityNamePayload(ACCESSOR, c.arguments()[1]); p.beginCollectionLoad(); }, endLoad);
        handler("arrayMultiStart", (p, c) -> p.endQueryExecution(), null);

        // entity work: flush actions, stateless session operations (N is the kind), JDBC use
        Step endEntity = (p, c) -> { if (c.throwable() == null) p.endEntityTrace(); else p.flushEntityTrace(); };
        handler("execute", (p, c) -> p.startEntityTrace(ACCESSOR, c.target()), endEntity);
        handler("executeCheck", (p, c) -> p.startEntityTrace(ACCESSOR, c.target()), endEntity);
        handler("statelessMutation", (p, c) -> p.beginEntityLoad(c.index(), ACCESSOR, c.target(), (String) c.arguments()[0], c.arguments()[1]),
                (p, c) -> { if (c.throwable() == null) p.endEntityLoad(); else p.flushEntityLoad(); });
        handler("jdbcUsage", (p, c) -> p.markEntityDirty(), null);
        handler("performExecution", (p, c) -> p.beginBatchExecution(), (p, c) -> p.endBatchExecution());
        handler("batchImplExecution", (p, c) -> p.beginBatchExecution(), (p, c) -> p.endBatchExecution());
        handler("execBatch", (p, c) -> p.beginStatementExecution(), (p, c) -> p.endStatementExecution());
        handler("addToBatch4", (p, c) -> p.endQueryIteration(), null);
        handler("addToBatchImpl", (p, c) -> p.endQueryIteration(), null);

        // calls on persistent collections, traced against the collection role; a call's end compares
        // its last argument (what it adds), so the puts of PersistentMap.putAll don't end its trace
        Step beginCall = (p, c) -> p.beginListCall(1, c.target().getClass(), ACCESSOR, c.target(), lastArgument(c));
        Step endCall = (p, c) -> p.traceListCall(c.target().getClass(), c.target(), lastArgument(c));
        handler("collectionAdd", beginCall, endCall);
        handler("collectionAddAll", beginCall, endCall);
        handler("mapPut", beginCall, endCall);
        handler("mapPutAll", beginCall, endCall);
        handler("initializeCollection", (p, c) -> p.beginCall(c.target().getClass(), ACCESSOR, c.arguments()[0]),
                (p, c) -> p.traceClassCall(c.target().getClass()));
    }

    private static List<Object> lastArgument(Call call) {
        return Collections.singletonList(call.arguments()[call.arguments().length - 1]);
    }

    private static void handler(String name, Step enter, Step exit) {
        ProbeCallee.registerHandler(HibernateProbe.class, name, new ProbeCallee.Handler<>() {
            @Override
            public Object enter(HibernateProbe probe, Call call) {
                run(enter, probe, call);
                return null;
            }

            @Override
            public Object exit(HibernateProbe probe, Call call) {
                run(exit, probe, call);
                return null;
            }
        });
    }

    private static void run(Step step, HibernateProbe probe, Call call) {
        if (step != null) {
            try {
                step.run(probe, call);
            } catch (Throwable e) {
                ProbeHandler.handleThrowable(e);
            }
        }
    }
}
