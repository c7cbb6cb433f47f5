package com.zendeno.agent;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoNamespace;
import com.mongodb.ReadPreference;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.internal.MongoIterableImpl;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.InsertOneOptions;
import com.mongodb.client.model.bulk.ClientBulkWriteOptions;
import com.mongodb.client.model.bulk.ClientNamespacedWriteModel;
import com.mongodb.internal.TimeoutSettings;
import com.mongodb.internal.async.SingleResultCallback;
import com.mongodb.internal.binding.AsyncClusterBinding;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The MongoDB probe as the config creates it, against mongo-java-server, its handlers called as
 * the woven code calls them around the drivers' real objects: the intercepted method's entry and
 * exit, and the generated callback wrapper's onResult; and the MongoDB program run under the agent
 * stand-in, which weaves the probe into the drivers' classes.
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
        server = MongoProgram.server();
        uri = "mongodb://127.0.0.1:" + server.bind().getPort();
        syncClient = MongoClients.create(uri);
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

    @Test
    void keepPrimitiveDataShowsTheFilterValues() throws Exception {
        FindIterable<Document> found = syncClient.getDatabase("db").getCollection("sync").find(Filters.eq("x", 1));
        int mark = context.getEvents().size();
        configure(true);
        try {
            sync("find", ((MongoIterableImpl<?>) found).asReadOperation(), args(), found::first);
        } finally {
            configure(false);
        }
        sync("find", ((MongoIterableImpl<?>) found).asReadOperation(), args(), found::first);
        assertEquals(List.of("Read [sync] find {\"x\": 1}", "Read [sync] find {\"x\": ?}"), eventsSince(mark));
    }

    /**
     * The program under the stand-in with the sample config: each operation of both drivers gives
     * its event and a hotspot of that description, the failed ones with their error and without
     * an open site that would keep the next operation from being recorded.
     */
    @Test
    void programUnderTheStandInPrintsEachOperationWithCollectionAndFilter() throws Exception {
        String printout = ProbeHandlerTest.runUnderStandIn("stubs/agent/mongodb-config.xml", MongoProgram.class, 90);
        List<String> lines = printout.lines().filter(line -> line.startsWith("ZendeNo>   "))
                .map(line -> line.substring(11).replaceFirst("(failed: \\w+: )(?:.*?(E11000|bulkWrite))?.*?(, length 0|: count)", "$1$2$3")).toList();
        List<String> events = lines.stream().filter(line -> line.startsWith("Event ")).map(line -> line.substring(6, line.length() - 10)).toList();
        assertEquals(List.of("Insert: [sync] 1 objects", "Insert: [sync] 2 objects", "Read: [sync] find {\"x\": ?}",
                "Update: [sync] updateOne {\"x\": ?}", "Delete: [sync] deleteMany {\"x\": {\"$gt\": ?}}",
                "Read: [sync] aggregate [{\"$match\": {\"x\": ?}}]", "Read: [sync] countDocuments {\"x\": ?}",
                "Read: [sync] estimatedDocumentCount", "Read: [sync] distinct x {\"y\": {\"$exists\": ?}}", "Command: [sync] createIndexes",
                "Insert: [reactive] 1 objects", "Insert: [reactive] 3 objects", "Read: [reactive] find {\"x\": {\"$gt\": ?}}",
                "Get more: [reactive] ", "Update: [reactive] {\"x\": ?}", "Delete: [reactive] {\"x\": {\"$gt\": ?}}",
                "Read: [reactive] [{\"$match\": {\"x\": ?}}]", "Read: [reactive] count {\"x\": ?}", "Read: [reactive] count {}",
                "Read: [reactive] distinct x {\"y\": {\"$exists\": ?}}", "Command: [reactive] createIndexes",
                "Command: [$cmd] listCollections", "Command: [$cmd] drop", "Command: [unique] createIndexes", "Insert: [unique] 1 objects",
                "Insert: [unique] 1 objects failed: MongoWriteException: E11000",
                "Insert: [unique] 1 objects failed: MongoBulkWriteException: E11000", "Read: [unique] count {}",
                "Insert: [db.sync] bulk write operation 1 requests failed: MongoCommandException: bulkWrite"), events, printout);
        // one timed hotspot per operation, named as its event
        assertEquals(events.stream().map(event -> event.replaceFirst("^[^:]*: ", "")).sorted().toList(), lines.stream()
                .filter(line -> line.matches("Hotspot .*: count 1, total time [1-9]\\d* us")).map(line -> line.substring(8)
                        .replaceFirst(": count 1, .*", "")).sorted().toList(), printout);
        String operations = lines.stream().filter(line -> line.startsWith("Telemetry Operations: ")).findFirst().orElseThrow();
        assertEquals(events.size(), Stream.of(operations.substring(22).split(" ")).mapToInt(Integer::parseInt).sum(), printout);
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
        // a Filters builder and an Aggregates stage are rendered with the driver's codec registry
        Object gt = loader.loadClass("com.mongodb.client.model.Filters").getMethod("gt", String.class, Object.class).invoke(null, "x", 0);
        async3(loader, "queryOpAsync", 3, c, args(gt), cb -> call(c, "count", gt, cb));
        Object set = create(loader, "org.bson.Document", "$set", create(loader, "org.bson.Document", "y", 2));
        async3(loader, "queryOpAsync", 1, c, args(filter), cb -> call(c, "updateOne", filter, set, cb));
        Object find = call(c, "find", filter);
        Object cursor = async3(loader, "batchCursor", -1, find, args(), cb -> call(find, "batchCursor", cb));
        enter("closeCursor", -1, cursor);
        call(cursor, "close");
        Object match = loader.loadClass("com.mongodb.client.model.Aggregates").getMethod("match", loader.loadClass("org.bson.conversions.Bson"))
                .invoke(null, filter);
        Object aggregate = call(c, "aggregate", List.of(match));
        Object batches = async3(loader, "batchCursor", -1, aggregate, args(), cb -> call(aggregate, "batchCursor", cb));
        while (async3(loader, "nextBatch", -1, batches, args(), cb -> call(batches, "next", cb)) != null)
            assertEquals(mark + 4, context.getEvents().size());
        Object distinct = call(c, "distinct", "x", Integer.class);
        enter("closeCursor", -1, async3(loader, "batchCursor", -1, distinct, args(), cb -> call(distinct, "batchCursor", cb)));
        async3(loader, "otherOpAsync_drop", -1, c, args(), cb -> call(c, "drop", cb));

        assertEquals(List.of("Insert [m3] 1 objects", "Read [m3] count {\"x\": {\"$gt\": ?}}", "Update [m3] update {\"x\": ?}",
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
