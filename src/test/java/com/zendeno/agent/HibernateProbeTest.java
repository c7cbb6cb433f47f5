package com.zendeno.agent;

import com.zendeno.agent.callee.context.persistence.Hibernate4ContextImpl;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeHandlerTest;
import com.zendeno.agent.probe.callback.WrappedListener;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.hibernate.Cart;
import com.zendeno.agent.probe.hibernate.HibernateExample;
import com.zendeno.agent.probe.hibernate.HibernateProbe;
import com.zendeno.agent.probe.hibernate.Item;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.agent.util.InterceptionDefinition;
import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;
import org.hibernate.Hibernate;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.action.internal.EntityInsertAction;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.event.spi.EventSource;
import org.hibernate.event.spi.FlushEntityEvent;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.query.Query;
import org.hibernate.sql.exec.internal.BaseExecutionContext;
import org.hibernate.sql.exec.spi.ExecutionContext;
import org.hibernate.sql.exec.spi.JdbcOperationQuerySelect;
import org.hibernate.sql.exec.spi.JdbcParameterBindings;
import org.hibernate.sql.results.jdbc.internal.DeferredResultSetAccess;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.Type;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The Hibernate probe as the config creates it, on Hibernate 6.6 and H2: driven through its
 * registered handlers as the woven code calls them around the real operations, and end to end
 * in the example program under the agent stand-in.
 */
class HibernateProbeTest {
    private static final String NAME = "hibernate.HibernateProbe";
    private static final String ITEM = "com.zendeno.agent.probe.hibernate.Item";
    private static final String CART = "com.zendeno.agent.probe.hibernate.Cart";
    private static ProbeContext context;
    private static HibernateProbe probe;
    private static SessionFactory factory;
    private static long cartId;

    @BeforeAll
    static void configure() throws Exception {
        ProbeHandlerTest.loadAgentLibrary();
        ProbeHandler.updateProbeConfig(XMLElement.parse(
                ("<config><probe name=\"" + NAME + "\" recording=\"true\"/></config>").getBytes(UTF_8)));
        context = ProbeHandler.getJavaCollector().getProbeContext(NAME);
        probe = (HibernateProbe) context.getProbe();
        factory = HibernateExample.sessionFactory("unit");
        Cart cart = new Cart("ann");
        factory.inTransaction(session -> {
            List.of("pen", "ink", "pad").forEach(name -> session.persist(new Item(name, name.length())));
            session.persist(cart);
        });
        cartId = cart.id;
    }

    @AfterAll
    static void close() {
        factory.close();
    }

    @Test
    void queriesGiveTimedPayloadsNamedByTheirTextAndDeferredOnesKeepTheirs() throws Exception {
        try (Session session = factory.openSession()) {
            Query<Item> hql = session.createQuery("from Item i where i.price > :price", Item.class).setParameter("price", 1);
            around("sqm6_0", hql, hql::list);
            Query<String> sql = session.createNativeQuery("select name from Item", String.class);
            around("query6_1", sql, sql::list);
            CriteriaBuilder builder = session.getCriteriaBuilder();
            CriteriaQuery<Item> criteria = builder.createQuery(Item.class);
            criteria.where(builder.gt(criteria.from(Item.class).get("price"), 2));
            Query<Item> criteriaQuery = session.createQuery(criteria);
            around("sqm6_0", criteriaQuery, criteriaQuery::list);

            // Hibernate 6 runs a select later, through a DeferredResultSetAccess made with the
            // execution context that the probe wrapped around the query's payload.
            Query<String> deferred = session.createQuery("select i.name from Item i", String.class);
            SharedSessionContractImplementor implementor = (SharedSessionContractImplementor) session;
            enter("sqm6_0", deferred);
            Object wrapper = enter("deferredInit", null, new BaseExecutionContext(implementor));
            assertInstanceOf(WrappedListener.class, wrapper);
            exit("sqm6_0", deferred);
            assertEquals(0, count("select i.name from Item i"));
            DeferredResultSetAccess access = new DeferredResultSetAccess(
                    new JdbcOperationQuerySelect("select name from Item", List.of(), null, Set.of()),
                    JdbcParameterBindings.NO_BINDINGS, (ExecutionContext) wrapper, (executionContext, text) ->
                    implementor.getJdbcCoordinator().getStatementPreparer().prepareQueryStatement(text, false, null), 0);
            around("deferredQuery", access, access::getResultSet);
            access.release();
        }
        for (String text : List.of("from Item i where i.price > :price", "select name from Item",
                "select alias_1 from " + ITEM + " alias_1 where alias_1.price > 2", "select i.name from Item i")) {
            ProbeContext.Hotspot hotspot = context.getHotspots().stream().filter(h -> h.getDescription().equals(text))
                    .findFirst().orElseThrow(() -> new AssertionError(text + " in " + descriptions()));
            assertEquals(1, hotspot.getCount());
            assertTrue(hotspot.getTotalTime() > 0);
        }
    }

    @Test
    void entityLoadsAndStatelessOperationsGivePayloadsNamedAfterTheEntity() throws Exception {
        Map<String, Long> before = counts();
        try (Session session = factory.openSession()) {
            Object loader = persister().getSingleIdLoader();
            around("loadSingle", loader, () -> session.find(Item.class, 1L));
        }
        factory.inStatelessTransaction(session -> {
            Item item = new Item("lid", 8);
            around("statelessMutation_6", session, () -> jdbc(() -> session.insert(item)), null, item);
            around("statelessMutation_7", session, () -> jdbc(() -> { session.update(item); return null; }), null, item);
            around("statelessMutation_5", session, () -> jdbc(() -> { session.delete(item); return null; }), null, item);
        });
        for (String operation : List.of("load ", "insert ", "update ", "delete ")) {
            assertEquals(1, count(operation + ITEM) - before.getOrDefault(operation + ITEM, 0L), operation);
        }
    }

    @Test
    void callsOnMappedCollectionsAndLazyInitialisationAreTracedAgainstTheRole() {
        factory.inTransaction(session -> {
            Cart cart = session.find(Cart.class, cartId);
            around("initializeCollection", session, () -> { Hibernate.initialize(cart.items); return null; }, cart.items);
            Item cap = new Item("cap", 5);
            List<Item> box = List.of(new Item("box", 6));
            around("collectionAdd", cart.items, () -> cart.items.add(cap), cap);
            around("collectionAddAll", cart.items, () -> cart.items.addAll(box), box);
            around("mapPut", cart.notes, () -> cart.notes.put("colour", "red"), "colour", "red");
            // the woven putAll calls put for each entry, and those ends don't end the putAll's trace
            Map<String, String> more = Map.of("size", "small", "shape", "round");
            around("mapPutAll", cart.notes, () -> { more.forEach((key, value) ->
                    around("mapPut", cart.notes, () -> cart.notes.put(key, value), key, value)); return null; }, more);
        });
        assertEquals(3, count(CART + ".items"));
        assertEquals(2, count(CART + ".notes"));
    }

    @Test
    void entitiesThatAFlushInsideAQueryTouchesAreRecordedInTheQuery() {
        try (Session session = factory.openSession()) {
            Item item = session.find(Item.class, 1L);
            Query<Item> query = session.createQuery("from Item i where i.name = 'flush'", Item.class);
            around("sqm6_0", query, () -> around("onFlushEntity", null, () -> null,
                    new FlushEntityEvent((EventSource) session, item, null)));
        }
        assertEquals(1, count("from Item i where i.name = 'flush' | " + ITEM), descriptions());
    }

    @Test
    void aliasesAreNumberedInOrderAndTheSixthDistinctOneIsUnnumbered() {
        try (Session session = factory.openSession()) {
            CriteriaQuery<Cart> criteria = session.getCriteriaBuilder().createQuery(Cart.class);
            Root<Cart> cart = criteria.from(Cart.class);
            for (int i = 0; i < 5; i++) {
                cart.join("items");
            }
            around("sqm6_0", session.createQuery(criteria), () -> null);
        }
        assertEquals(1, count("select alias_1 from " + CART + " alias_1 join alias_1.items alias_2 join alias_1.items alias_3"
                + " join alias_1.items alias_4 join alias_1.items alias_5 join alias_1.items alias_?"), descriptions());
    }

    @Test
    void entityPayloadKeptOnlyWhenJdbcRanOrItHasSecondaryPayloads() {
        try (Session session = factory.openSession()) {
            Item item = new Item("tag", 1);
            AbstractEntityPersister persister = persister();
            EntityInsertAction action = new EntityInsertAction(1000L, persister.getValues(item), item, null,
                    persister, false, (EventSource) session);
            long inserts = count("insert " + ITEM);
            around("execute", action, () -> null);
            assertEquals(inserts, count("insert " + ITEM));
            around("execute", action, () -> jdbc(() -> null));
            assertEquals(inserts + 1, count("insert " + ITEM));

            around("statelessMutation_6", session, () -> null, "Dropped", item);
            assertEquals(0, count("insert Dropped"));
            around("statelessMutation_6", session, () -> around("loadSingle", persister.getSingleIdLoader(), () -> null),
                    "Kept", item);
            assertEquals(1, count("insert Kept"));
        }
    }

    @Test
    void hibernate5NamesAreIgnoredAndHibernate6OnesResolved() {
        List<String> missing = Stream.of(probe.getInterceptionMethods()).filter(d -> !exists(d))
                .map(InterceptionDefinition::getHandler).distinct().toList();
        assertTrue(missing.containsAll(List.of("criteria", "entityIs", "initializeEntity", "load", "loadPlan",
                "performExecution", "query_0", "query_1", "query_3")), missing.toString());
        assertTrue(Stream.of(probe.getInterceptionMethods()).map(InterceptionDefinition::getHandler)
                .allMatch(name -> ProbeCallee.getHandler(HibernateProbe.class, name.replaceFirst("_\\d$", "")) != null));
        Hibernate4ContextImpl accessor = Hibernate4ContextImpl.INSTANCE;
        Object loader = persister().getSingleIdLoader();
        assertNull(accessor.getEntityLoaderName(loader));
        assertNull(accessor.getLoadPlanEntityName(loader));
        assertNull(accessor.getCurrentStatement(loader));
        assertEquals(ITEM, accessor.getIdentifier(loader));
        try (Session session = factory.openSession()) {
            Item item = new Item("tag", 1);
            assertSame(item, accessor.getEntityKey(new FlushEntityEvent((EventSource) session, item, null)));
        }
    }

    @Test
    void exampleUnderTheStandInPrintsQueryEntityAndCollectionHotspots() throws Exception {
        String printout = ProbeHandlerTest.runUnderStandIn("stubs/agent/hibernate-config.xml", HibernateExample.class, 120);
        // the Hibernate 5 names of the interceptions are passed over without an error
        assertFalse(printout.contains("Error in probe") || printout.contains("failed"), printout);
        Map<String, String> counts = printout.lines().filter(line -> line.startsWith("ZendeNo>   Hotspot "))
                .collect(Collectors.toMap(line -> line.replaceAll("^ZendeNo>   Hotspot |: count .*", ""),
                        line -> line.replaceAll(".*: count |, total time .*", "")));
        String criteria = "select alias_1 from " + ITEM + " alias_1 where alias_1.price < 3";
        assertEquals(Map.ofEntries(Map.entry("from Item i where i.price > :price", "1"),
                Map.entry("from Item i where i.price > :price | " + ITEM, "2"),
                Map.entry("select name from Item order by name", "1"),
                Map.entry(criteria, "1"), Map.entry(criteria + " | " + ITEM, "3"),
                Map.entry("insert " + CART, "1"), Map.entry("insert " + ITEM, "7"), Map.entry("update " + ITEM, "2"),
                Map.entry("delete " + ITEM, "2"), Map.entry("insert " + CART + ".items", "1"),
                Map.entry("update " + CART + ".items", "1"), Map.entry("update " + CART + ".notes", "1"),
                Map.entry("load " + CART, "1"), Map.entry("load " + CART + " | " + CART, "1"),
                Map.entry("load " + CART + ".items", "1"), Map.entry("load " + CART + ".notes", "1"),
                Map.entry(CART + ".items", "3"), Map.entry(CART + ".notes", "2")), counts, printout);
    }

    private static boolean exists(InterceptionDefinition definition) {
        try {
            return Stream.of(Class.forName(definition.getClassName().split("\\|")[0].replace('/', '.')).getDeclaredMethods())
                    .anyMatch(m -> m.getName().equals(definition.getMethodName())
                            && Type.getMethodDescriptor(m).equals(definition.getSignature()))
                    || definition.getMethodName().equals("<init>");
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private interface Operation {
        Object run() throws Exception;
    }

    /**
     * Runs the handler's entry with the target and captured arguments, the operation, and its exit.
     */
    private static Object around(String handler, Object target, Operation operation, Object... arguments) {
        enter(handler, target, arguments);
        try {
            return operation.run();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            exit(handler, target, arguments);
        }
    }

    private static Object enter(String handler, Object target, Object... arguments) {
        return handler(handler).enter(probe, new ProbeCallee.Call(target, arguments, null, null, index(handler)));
    }

    private static void exit(String handler, Object target, Object... arguments) {
        handler(handler).exit(probe, new ProbeCallee.Call(target, arguments, null, null, index(handler)));
    }

    @SuppressWarnings("unchecked")
    private static ProbeCallee.Handler<HibernateProbe> handler(String handler) {
        return (ProbeCallee.Handler<HibernateProbe>) ProbeCallee.getHandler(HibernateProbe.class, handler.replaceFirst("_\\d$", ""));
    }

    private static int index(String handler) {
        return handler.matches(".*_\\d") ? handler.charAt(handler.length() - 1) - '0' : -1;
    }

    private static Object jdbc(Operation operation) throws Exception {
        enter("jdbcUsage", null);
        return operation.run();
    }

    private static long count(String description) {
        return context.getHotspots().stream().filter(h -> h.getDescription().equals(description))
                .collect(Collectors.summingLong(ProbeContext.Hotspot::getCount));
    }

    private static Map<String, Long> counts() {
        return context.getHotspots().stream().collect(Collectors.toMap(ProbeContext.Hotspot::getDescription,
                ProbeContext.Hotspot::getCount));
    }

    private static String descriptions() {
        return context.getHotspots().stream().map(ProbeContext.Hotspot::getDescription).toList().toString();
    }

    private static AbstractEntityPersister persister() {
        return (AbstractEntityPersister) ((SessionFactoryImplementor) factory).getMappingMetamodel().getEntityDescriptor(Item.class);
    }
}
