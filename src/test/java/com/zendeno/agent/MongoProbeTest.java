package com.zendeno.agent;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoNamespace;
import com.mongodb.MongoWriteException;
import com.mongodb.ReadPreference;
import com.mongodb.client.DistinctIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.internal.MongoIterableImpl;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.InsertOneOptions;
import com.mongodb.client.model.Updates;
import com.mongodb.client.model.bulk.ClientBulkWriteOptions;
import com.mongodb.client.model.bulk.ClientNamespacedWriteModel;
import com.mongodb.event.CommandFailedEvent;
import com.mongodb.event.CommandListener;
import com.mongodb.event.CommandStartedEvent;
import com.mongodb.event.CommandSucceededEvent;
import com.mongodb.internal.TimeoutSettings;
import com.mongodb.internal.async.SingleResultCallback;
import com.mongodb.internal.binding.AsyncClusterBinding;
import com.mongodb.internal.client.model.AggregationLevel;
import com.mongodb.internal.client.model.FindOptions;
import com.mongodb.internal.connection.Cluster;
import com.mongodb.internal.connection.OperationContext;
import com.mongodb.internal.operation.Operations;
import com.mongodb.internal.operation.ReadOperation;
import com.mongodb.internal.operation.WriteOperation;
import com.mongodb.reactivestreams.client.internal.MongoClientImpl;
import com.zendeno.agent.callee.context.mongo.Mongo4AsyncLoaderContextImpl;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeHandlerTest;
import com.zendeno.agent.probe.callback.WrappedListener;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.mongodb.MongoProbe;
import com.zendeno.agent.probe.mongodb.QueryContext;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.bson.BsonDocument;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The MongoDB probe as the config creates it, against mongo-java-server, its handlers called as
 * the woven code calls them around the drivers' real objects: the intercepted method's entry and
 * exit, and the generated callback wrapper's onResult.
 */
class MongoProbeTest {
    private static final String NAME = "mongodb.MongoProbe";
    private static final TimeoutSettings TIMEOUTS = TimeoutSettings.DEFAULT;
    static MongoServer server;
    static String uri;
    static ProbeContext context;
    static MongoProbe probe;
    static MongoClient syncClient;
    static com.mongodb.reactivestreams.client.MongoClient asyncClient;
    static AsyncClusterBinding binding;

    @BeforeAll
    static void start() throws Exception {
        ProbeHandlerTest.loadAgentLibrary();
        configure(false);
        context = ProbeHandler.getJavaCollector().getProbeContext(NAME);
        probe = (MongoProbe) context.getProbe();
        // the 5.x drivers want wire version 8 (MongoDB 4.2)
        server = new MongoServer(new MemoryBackend().version(new MongoVersion() {
            public List<Integer> getVersionArray() {
                return List.of(4, 2, 0);
            }

            public int getWireVersion() {
                return 8;
            }
        }));
        InetSocketAddress address = server.bind();
        uri = "mongodb://127.0.0.1:" + address.getPort();
        // the aggregate commands of the sync connection, as its interception would see them
        syncClient = MongoClients.create(MongoClientSettings.builder().applyConnectionString(new com.mongodb.ConnectionString(uri))
                .addCommandListener(new CommandListener() {
                    public void commandStarted(CommandStartedEvent event) {
                        enter("command", -1, event, event.getCommand());
                    }

                    public void commandSucceeded(CommandSucceededEvent event) {
                        exit("command", null);
                    }

                    public void commandFailed(CommandFailedEvent event) {
                        exit("command", event.getThrowable());
                    }
                }).build());
        asyncClient = com.mongodb.reactivestreams.client.MongoClients.create(uri);
        Method cluster = MongoClientImpl.class.getDeclaredMethod("getCluster");
        cluster.setAccessible(true);
        binding = new AsyncClusterBinding((Cluster) cluster.invoke(asyncClient), ReadPreference.primary());
    }

    @AfterAll
    static void stop() {
        syncClient.close();
        asyncClient.close();
        server.shutdownNow();
    }

    static void configure(boolean keepPrimitiveData) throws Exception {
        ProbeHandler.updateProbeConfig(XMLElement.parse(("<config><probe name=\"" + NAME + "\" recording=\"true\" keepPrimitiveData=\""
                + keepPrimitiveData + "\"/></config>").getBytes(UTF_8)));
    }

    @SuppressWarnings("unchecked")
    static ProbeCallee.Handler<ProbeBase> handler(String name) {
        return (ProbeCallee.Handler<ProbeBase>) ProbeCallee.getHandler(MongoProbe.class, name);
    }

    static Object enter(String name, int index, Object target, Object... arguments) {
        return handler(name).enter(probe, new ProbeCallee.Call(target, arguments, null, null, index));
    }

    static void exit(String name, Throwable throwable) {
        handler(name).exit(probe, new ProbeCallee.Call(null, new Object[0], null, throwable, -1));
    }

    /**
     * A sync driver call inside the intercepted method's entry and exit.
     */
    static <T> T sync(String name, Object target, Object[] arguments, Supplier<T> call) {
        enter(name, -1, target, arguments);
        try {
            T result = call.get();
            exit(name, null);
            return result;
        } catch (RuntimeException e) {
            exit(name, e);
            throw e;
        }
    }

    static Object[] args(Object... arguments) {
        return arguments;
    }

    /**
     * Runs an internal operation as the async API does, with the callback the handler gives back;
     * the wrapper's onResult runs the onResult4 handler.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object async(String name, Object target, Object operation) throws Exception {
        CompletableFuture<Object> done = new CompletableFuture<>();
        Object[] wrapper = new Object[1];
        SingleResultCallback<Object> callback = (result, t) -> {
            if (wrapper[0] instanceof WrappedListener) {
                enter("onResult4", -1, wrapper[0], result, t);
                exit("onResult4", null);
            }
            if (t != null)
                done.completeExceptionally(t);
            else
                done.complete(result);
        };
        Object replaced = enter(name, -1, target, callback);
        wrapper[0] = replaced != null ? replaced : callback;
        OperationContext operationContext = OperationContext.simpleOperationContext(TIMEOUTS, null,
                ((MongoClientImpl) asyncClient).getClientExecutor());
        if (operation instanceof WriteOperation write)
            write.executeAsync(binding, operationContext, (SingleResultCallback) wrapper[0]);
        else
            ((ReadOperation) operation).executeAsync(binding, operationContext, (SingleResultCallback) wrapper[0]);
        exit(name, null);
        return done.get(10, TimeUnit.SECONDS);
    }

    static Operations<Document> operations(String collection) {
        return new Operations<>(new MongoNamespace("db", collection), Document.class, ReadPreference.primary(),
                MongoClientSettings.getDefaultCodecRegistry(), false, null, TIMEOUTS);
    }

    static List<String> eventsSince(int mark) {
        List<String> events = new ArrayList<>();
        for (var event : context.getEvents().subList(mark, context.getEvents().size()))
            events.add(event.getTypeName() + " " + event.getDescription());
        return events;
    }

    static ProbeContext.Hotspot hotspot(String description) {
        return context.getHotspots().stream().filter(h -> h.getDescription().equals(description)).findFirst().orElseThrow();
    }

    @Test
    void syncDriverOperationsGiveEventsHotspotsAndTelemetry() throws Exception {
        MongoCollection<Document> c = syncClient.getDatabase("db").getCollection("sync");
        context.sampleTelemetry();
        int mark = context.getEvents().size();
        sync("insert", c, args(new Document("x", 1)), () -> c.insertOne(new Document("x", 1)));
        List<Document> two = List.of(new Document("x", 2), new Document("x", 3));
        sync("insert", c, args(two), () -> c.insertMany(two));
        FindIterable<Document> found = c.find(Filters.eq("x", 1));
        sync("find", ((MongoIterableImpl<?>) found).asReadOperation(), args(), found::first);
        sync("update", c, args(Filters.eq("x", 2), false), () -> c.updateOne(Filters.eq("x", 2), Updates.set("y", 1)));
        sync("delete", c, args(Filters.gt("x", 2), true), () -> c.deleteMany(Filters.gt("x", 2)));
        c.aggregate(List.of(Aggregates.match(Filters.eq("x", 1)))).first();
        sync("countDocuments", c, args(Filters.eq("x", 1)), () -> c.countDocuments(Filters.eq("x", 1)));
        sync("estimatedCount", c, args(), c::estimatedDocumentCount);
        DistinctIterable<Integer> distinct = c.distinct("x", Filters.exists("y"), Integer.class);
        sync("iterable", distinct, args(), distinct::first);
        sync("createIndexes", c, args(), () -> c.createIndex(Indexes.ascending("y")));
        context.sampleTelemetry();

        assertEquals(List.of("Insert [sync] 1 objects", "Insert [sync] 2 objects", "Read [sync] find {\"x\": ?}",
                "Update [sync] updateOne {\"x\": ?}", "Delete [sync] deleteMany {\"x\": {\"$gt\": ?}}",
                "Read [sync] aggregate [{\"$match\": {\"x\": ?}}]", "Read [sync] countDocuments {\"x\": ?}",
                "Read [sync] estimatedDocumentCount", "Read [sync] distinct x {\"y\": {\"$exists\": ?}}",
                "Command [sync] createIndexes"), eventsSince(mark));
        assertEquals(1, hotspot("[sync] find {\"x\": ?}").getCount());
        assertTrue(hotspot("[sync] find {\"x\": ?}").getTotalTime() > 0);
        assertEquals(List.of("Operations", "Average Time"), context.getTelemetryData().getNames());
        long[] sample = context.getTelemetryData().getSamples().getLast();
        assertEquals(10, sample[0]);
        assertTrue(sample[1] > 0);

        configure(true);
        try {
            sync("find", ((MongoIterableImpl<?>) found).asReadOperation(), args(), found::first);
        } finally {
            configure(false);
        }
        assertEquals("Read [sync] find {\"x\": 1}", eventsSince(context.getEvents().size() - 1).getFirst());
    }

    @Test
    void asyncOperationsAreTimedToTheirWrappedCallback() throws Exception {
        Operations<Document> ops = operations("async");
        int mark = context.getEvents().size();
        var insert = ops.insertOne(new Document("x", 1), new InsertOneOptions());
        async("bulkAsync4", insert, insert);
        var find = ops.find(Filters.eq("x", 1), Document.class, new FindOptions());
        async("find4", find, find);
        var update = ops.updateOne(Filters.eq("x", 1), Updates.set("y", 2), new com.mongodb.client.model.UpdateOptions());
        async("bulkAsync4", update, update);
        var delete = ops.deleteMany(Filters.gt("x", 5), new com.mongodb.client.model.DeleteOptions());
        async("bulkAsync4", delete, delete);
        var aggregate = ops.aggregate(List.of(Aggregates.match(Filters.eq("x", 1))), Document.class, null, null, null, null,
                null, null, null, null, AggregationLevel.COLLECTION);
        var wrapped = aggregate.getClass().getDeclaredField("wrapped");
        wrapped.setAccessible(true);
        async("aggregate4", wrapped.get(aggregate), aggregate);
        // bound by body: countDoc43 reads the count-documents operation, countEst43 the estimated one
        var countDocuments = ops.countDocuments(Filters.eq("x", 1), new com.mongodb.client.model.CountOptions());
        async("countDoc43", countDocuments, countDocuments);
        var estimated = ops.estimatedDocumentCount(new com.mongodb.client.model.EstimatedDocumentCountOptions());
        async("countEst43", estimated, estimated);
        var distinct = ops.distinct("y", Filters.exists("y"), Integer.class, null, null, null, null);
        async("distinct4", distinct, distinct);
        var createIndexes = ops.createIndexes(List.of(new com.mongodb.client.model.IndexModel(Indexes.ascending("y"))),
                new com.mongodb.client.model.CreateIndexOptions());
        async("createIndexes4", createIndexes, createIndexes);

        assertEquals(List.of("Insert [async] 1 objects", "Read [async] find {\"x\": ?}", "Update [async] {\"x\": ?}",
                "Delete [async] {\"x\": {\"$gt\": ?}}", "Read [async] [{\"$match\": {\"x\": ?}}]", "Read [async] count {\"x\": ?}",
                "Read [async] count {}", "Read [async] distinct y {\"y\": {\"$exists\": ?}}", "Command [async] createIndexes"),
                eventsSince(mark));
        assertTrue(hotspot("[async] find {\"x\": ?}").getTotalTime() > 0);
    }

    @Test
    void failingOperationsGiveTheirEventWithTheErrorAndLeaveNoSiteOpen() throws Exception {
        MongoCollection<Document> c = syncClient.getDatabase("db").getCollection("fail");
        c.createIndex(Indexes.ascending("k"), new IndexOptions().unique(true));
        c.insertOne(new Document("k", 1));
        int mark = context.getEvents().size();
        assertThrows(MongoWriteException.class,
                () -> sync("insert", c, args(new Document("k", 1)), () -> c.insertOne(new Document("k", 1))));
        sync("estimatedCount", c, args(), c::estimatedDocumentCount);
        var insert = operations("fail").insertOne(new Document("k", 1), new InsertOneOptions());
        ExecutionException failed = assertThrows(ExecutionException.class, () -> async("bulkAsync4", insert, insert));
        var count = operations("fail").estimatedDocumentCount(new com.mongodb.client.model.EstimatedDocumentCountOptions());
        async("countEst43", count, count);

        List<String> events = eventsSince(mark);
        assertEquals(4, events.size(), events.toString());
        assertTrue(events.get(0).startsWith("Insert [fail] 1 objects failed: MongoWriteException: ")
                && events.get(0).contains("E11000"), events.get(0));
        assertEquals("Read [fail] estimatedDocumentCount", events.get(1));
        assertEquals("Insert [fail] 1 objects failed: " + failed.getCause().getClass().getSimpleName() + ": "
                + failed.getCause().getMessage(), events.get(2));
        assertEquals("Read [fail] count {}", events.get(3));
    }

    @Test
    void cursorsLinkTheirGetMoresAndResumesToTheSiteThatOpenedThem() throws Exception {
        Operations<Document> ops = operations("cursor");
        for (int i = 0; i < 5; i++) {
            var insert = ops.insertOne(new Document("i", i), new InsertOneOptions());
            async("bulkAsync4", insert, insert);
        }
        var find = ops.find(new Document(), Document.class, new FindOptions().batchSize(2));
        Object cursor = Mongo4AsyncLoaderContextImpl.INSTANCE.getLinkedObject(async("find4", find, find));
        SingleResultCallback<Object> none = (r, t) -> { };

        int mark = context.getEvents().size();
        enter("cursorGetMore", -1, cursor);
        Object getMore = enter("retrieveAsync4", -1, cursor,
                new BsonDocument("getMore", new BsonInt64(1)).append("collection", new BsonString("cursor")), none);
        enter("onResult4", -1, getMore, null, null);
        ((SingleResultCallback<?>) getMore).onResult(null, null);
        exit("onResult4", null);
        exit("cursorGetMore", null);
        assertEquals(List.of("Get more [cursor] "), eventsSince(mark));
        // a getMore of the client bulk write's results belongs to no collection
        assertSame(none, enter("retrieveAsync4", -1, cursor,
                new BsonDocument("getMore", new BsonInt64(1)).append("collection", new BsonString("$cmd.bulkWrite")), none));

        enter("resumeCursor", -1, cursor);
        assertInstanceOf(WrappedListener.class, enter("resumeBinding", -1, binding, none));
        exit("resumeCursor", null);
        // after a new start of recording the cursor's site is gone: its resume is not linked
        Agent.setProbeRecording(NAME, false, false, null, false);
        Agent.setProbeRecording(NAME, true, false, null, true);
        enter("resumeCursor", -1, cursor);
        assertSame(none, enter("resumeBinding", -1, binding, none));
        exit("resumeCursor", null);
    }

    @Test
    void clientBulkWriteNamesAtMostFourNamespacesIn512Characters() {
        Operations<Document> ops = new Operations<>(Document.class, ReadPreference.primary(),
                MongoClientSettings.getDefaultCodecRegistry(), false, null, TIMEOUTS);
        List<ClientNamespacedWriteModel> six = new ArrayList<>();
        for (int i = 0; i < 6; i++)
            six.add(ClientNamespacedWriteModel.insertOne(new MongoNamespace("db", "c" + i), new Document()));
        String longName = "l".repeat(300);
        List<ClientNamespacedWriteModel> wide = List.of(
                ClientNamespacedWriteModel.insertOne(new MongoNamespace("db", longName), new Document()),
                ClientNamespacedWriteModel.insertOne(new MongoNamespace("db", longName + "2"), new Document()));
        int mark = context.getEvents().size();
        for (List<ClientNamespacedWriteModel> models : List.of(six, wide)) {
            Object operation = ops.clientBulkWriteOperation(models, ClientBulkWriteOptions.clientBulkWriteOptions());
            assertThrows(RuntimeException.class, () -> sync("clientBulk", operation, args(), () -> syncClient.bulkWrite(models)));
        }
        List<String> events = eventsSince(mark);
        assertTrue(events.get(0).startsWith("Insert [db.c0, db.c1, db.c2, db.c3, ...] bulk write operation 6 requests failed: "),
                events.get(0));
        assertTrue(events.get(1).startsWith("Insert [db." + longName + ", ...] bulk write operation 2 requests"), events.get(1));
    }

    /**
     * A class loader that takes the driver under target/mongo3/dir, and its own copy of the
     * callee contexts, before the test's class path; it shares the agent's other classes.
     */
    static ClassLoader driverLoader(String dir) throws Exception {
        File target = new File(ProbeHandler.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
        List<URL> urls = new ArrayList<>();
        for (File jar : new File(target, "mongo3/" + dir).listFiles())
            urls.add(jar.toURI().toURL());
        urls.add(new File(target, "classes").toURI().toURL());
        return new URLClassLoader(urls.toArray(new URL[0]), MongoProbeTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("com.mongodb.") && !name.startsWith("org.bson.")
                        && !name.startsWith("com.zendeno.agent.callee.context.mongo."))
                    return super.loadClass(name, resolve);
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        };
    }

    /**
     * Calls the public method of that name whose parameters take the arguments.
     */
    static Object call(Object target, String name, Object... arguments) {
        for (Method method : target.getClass().getMethods()) {
            Class<?>[] types = method.getParameterTypes();
            boolean fits = method.getName().equals(name) && types.length == arguments.length;
            for (int i = 0; fits && i < types.length; i++)
                fits = arguments[i] == null || types[i].isInstance(arguments[i]);
            if (fits) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target, arguments);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    static Object create(ClassLoader loader, String className, Object... arguments) throws Exception {
        for (var constructor : loader.loadClass(className).getConstructors())
            if (constructor.getParameterCount() == arguments.length)
                try {
                    return constructor.newInstance(arguments);
                } catch (IllegalArgumentException e) {
                    // another constructor
                }
        throw new IllegalArgumentException(className);
    }

    /**
     * A Mongo 3 async call with its callback: the handler's entry gets the captured arguments and
     * the callback, the driver gets the callback the handler gives back, and the Mongo3Callback
     * wrapper's onResult runs the onResult handler.
     */
    static Object async3(ClassLoader loader, String name, int index, Object target, Object[] captured,
                         java.util.function.Consumer<Object> run) throws Exception {
        CompletableFuture<Object> done = new CompletableFuture<>();
        Object[] wrapper = new Object[1];
        Object callback = Proxy.newProxyInstance(loader, new Class<?>[] {loader.loadClass("com.mongodb.async.SingleResultCallback")},
                (proxy, method, a) -> {
                    if (!method.getName().equals("onResult"))
                        return method.getName().equals("equals") ? proxy == a[0] : method.getName().equals("hashCode") ? 0 : "callback";
                    if (wrapper[0] instanceof WrappedListener)
                        enter("onResult", -1, wrapper[0], a[0], a[1]);
                    if (a[1] != null)
                        done.completeExceptionally((Throwable) a[1]);
                    else
                        done.complete(a[0]);
                    return null;
                });
        Object[] arguments = java.util.Arrays.copyOf(captured, captured.length + 1);
        arguments[captured.length] = callback;
        Object replaced = enter(name, index, target, arguments);
        wrapper[0] = replaced != null ? replaced : callback;
        run.accept(wrapper[0]);
        exit(name, null);
        return done.get(10, TimeUnit.SECONDS);
    }

    @Test
    void mongo3AsyncDriverInItsOwnClassLoader() throws Exception {
        ClassLoader loader = driverLoader("async");
        Object client = call(loader.loadClass("com.mongodb.async.client.MongoClients").getMethod("create", String.class)
                .invoke(null, uri), "getDatabase", "db");
        Object c = call(client, "getCollection", "m3");
        Object doc = create(loader, "org.bson.Document", "x", 1);
        Object filter = create(loader, "org.bson.Document", "x", 1);
        int mark = context.getEvents().size();
        async3(loader, "insertAsync", -1, c, args(doc), cb -> call(c, "insertOne", doc, cb));
        async3(loader, "queryOpAsync", 3, c, args(filter), cb -> call(c, "count", filter, cb));
        Object set = create(loader, "org.bson.Document", "$set", create(loader, "org.bson.Document", "y", 2));
        async3(loader, "queryOpAsync", 1, c, args(filter), cb -> call(c, "updateOne", filter, set, cb));
        Object find = call(c, "find", filter);
        Object cursor = async3(loader, "batchCursor", -1, find, args(), cb -> call(find, "batchCursor", cb));
        enter("closeCursor", -1, cursor);
        call(cursor, "close");
        Object aggregate = call(c, "aggregate", List.of(create(loader, "org.bson.Document", "$match", filter)));
        Object batches = async3(loader, "batchCursor", -1, aggregate, args(), cb -> call(aggregate, "batchCursor", cb));
        while (async3(loader, "nextBatch", -1, batches, args(), cb -> call(batches, "next", cb)) != null)
            assertEquals(mark + 4, context.getEvents().size());
        Object distinct = call(c, "distinct", "x", Integer.class);
        enter("closeCursor", -1, async3(loader, "batchCursor", -1, distinct, args(), cb -> call(distinct, "batchCursor", cb)));
        async3(loader, "otherOpAsync_drop", -1, c, args(), cb -> call(c, "drop", cb));

        assertEquals(List.of("Insert [m3] 1 objects", "Read [m3] count {\"x\": ?}", "Update [m3] update {\"x\": ?}",
                "Read [m3] find {\"x\": ?}", "Read [m3] [{\"$match\": {\"x\": ?}}]", "Read [m3] distinct x {}", "Command [m3] drop"),
                eventsSince(mark));
        // mapReduce is a command the server lacks: the reader on the driver's own iterable
        Object mapReduce = call(call(c, "mapReduce", "function() {}", "function(k, v) {}"), "filter", filter);
        QueryContext reader = (QueryContext) loader.loadClass("com.zendeno.agent.callee.context.mongo.Mongo3AsyncLoaderContextImpl")
                .getField("INSTANCE").get(null);
        assertEquals("m3", reader.getMapReduceNamespace(mapReduce));
        assertSame(filter, reader.getMapReduceFilter(mapReduce));
    }

    @Test
    void legacyReadersServeTheSyncHandlers() throws Exception {
        ClassLoader loader = driverLoader("legacy");
        Object db = call(create(loader, "com.mongodb.MongoClient", "127.0.0.1", server.getLocalAddress().getPort()), "getDB", "db");
        Object c = call(db, "getCollection", "legacy");
        Object query = create(loader, "com.mongodb.BasicDBObject", "x", 1);
        List<Object> documents = List.of(create(loader, "com.mongodb.BasicDBObject", "x", 1));
        int mark = context.getEvents().size();
        Object options = create(loader, "com.mongodb.InsertOptions");
        sync("legacyInsert", c, args(documents), () -> call(c, "insert", documents, options));
        Object output = loader.loadClass("com.mongodb.MapReduceCommand$OutputType").getField("INLINE").get(null);
        Object mapReduce = create(loader, "com.mongodb.MapReduceCommand", c, "function() {}", "function(k, v) {}", null, output, query);
        Object group = create(loader, "com.mongodb.GroupCommand", c, query, null, create(loader, "com.mongodb.BasicDBObject"),
                "function(d, r) {}", null);
        // mapReduce and group are commands the server lacks: their events carry the error
        assertThrows(RuntimeException.class, () -> sync("legacyMapReduce", c, args(mapReduce), () -> call(c, "mapReduce", mapReduce)));
        assertThrows(RuntimeException.class, () -> sync("legacyGroup", c, args(group), () -> call(c, "group", group, null)));

        List<String> events = eventsSince(mark);
        assertEquals("Insert [legacy] 1 objects", events.get(0));
        assertTrue(events.get(1).startsWith("Read [legacy] mapReduce {\"x\": ?} failed: "), events.get(1));
        assertTrue(events.get(2).startsWith("Read [legacy] group {\"x\": ?} failed: "), events.get(2));
    }
}
