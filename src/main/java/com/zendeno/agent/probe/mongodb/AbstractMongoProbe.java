package com.zendeno.agent.probe.mongodb;

import com.zendeno.agent.ProbeCallee;
import com.zendeno.agent.ThreadLocalProvider;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeRequestData;
import com.zendeno.agent.probe.settings.ProbeSettings;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.TelemetryKind;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.InterceptionGroup;
import com.zendeno.agent.util.reflect.FieldLookup;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * The sync half of the MongoDB probe: the operations of the sync driver (its collection, its find
 * operation and iterables, the aggregate commands on its connection) and of the legacy DBCollection
 * API, each recorded on the calling thread from entry to exit. Also the helpers both halves build
 * their events with: "[collection] operation {filter}", where the filter's values show only with
 * keepPrimitiveData (MongoPrimitiveDataConfig) or full descriptions.
 */
public abstract class AbstractMongoProbe extends ProbeBase
{
	private static final String COLLECTION_CLASS = "com.mongodb.client.internal.MongoCollectionImpl";
	private static final String CONNECTION_CLASS = "com.mongodb.internal.connection.DefaultServerConnection";
	private static final String DB_COLLECTION_CLASS = "com.mongodb.DBCollection";
	private static final String SESSION = "Lcom/mongodb/client/ClientSession;";
	private static final String BSON = "Lorg/bson/conversions/Bson;";
	private static final String COMMAND_HEAD = "(Ljava/lang/String;Lorg/bson/BsonDocument;Lorg/bson/FieldNameValidator;Lcom/mongodb/ReadPreference;Lorg/bson/codecs/Decoder;Lcom/mongodb/internal/connection/OperationContext;";

	private static final int TYPE_READ = 0;
	private static final int TYPE_UPDATE = 2;
	private static final int TYPE_INSERT = 3;
	private static final int TYPE_DELETE = 4;
	private static final int TYPE_COMMAND = 5;

	/**
	 * The callee context of a driver, the copy the driver's class loader sees.
	 */
	protected static final class ContextLookup extends ClassValue<Object>
	{
		private final String className;

		ContextLookup(String className)
		{
			this.className = className;
		}

		@Override
		protected Object computeValue(Class<?> driverClass)
		{
			try
			{
				return Class.forName(className, true, driverClass.getClassLoader()).getField("INSTANCE").get(null);
			}
			catch (ReflectiveOperationException | LinkageError e)
			{
				return null;
			}
		}
	}

	/**
	 * What a handler runs at entry, with the callee context of the intercepted object.
	 */
	protected interface Entry<P, C>
	{
		Object enter(P probe, C context, ProbeCallee.Call call) throws Exception;
	}

	static final ContextLookup SYNC_CONTEXT = new ContextLookup("com.zendeno.agent.callee.context.mongo.MongoSyncLoaderContextImpl");

	protected ProbeMetaData metaData;
	protected boolean recordArguments;
	private volatile boolean keepPrimitiveData;
	private final ThreadLocal<CallState> callStates = ThreadLocalProvider.getInstance().createThreadLocal(CallState::new);

	static
	{
		sync("insert", (p, ctx, c) -> p.onSyncInsert(ctx, c.target(), c.arguments()[0]));
		sync("update", (p, ctx, c) -> p.onSyncOperation(ctx, c.target(),
				Boolean.TRUE.equals(c.arguments()[1]) ? "updateMany" : "updateOne", c.arguments()[0], TYPE_UPDATE));
		sync("replace", (p, ctx, c) -> p.onSyncOperation(ctx, c.target(), "replaceOne", c.arguments()[0], TYPE_UPDATE));
		sync("delete", (p, ctx, c) -> p.onSyncOperation(ctx, c.target(),
				Boolean.TRUE.equals(c.arguments()[1]) ? "deleteMany" : "deleteOne", c.arguments()[0], TYPE_DELETE));
		sync("countDocuments", (p, ctx, c) -> p.onSyncOperation(ctx, c.target(), "countDocuments", c.arguments()[0], TYPE_READ));
		sync("estimatedCount", (p, ctx, c) -> p.onSyncOperation(ctx, c.target(), "estimatedDocumentCount", null, TYPE_READ));
		sync("createIndexes", (p, ctx, c) -> p.onSyncOperation(ctx, c.target(), "createIndexes", null, TYPE_COMMAND));
		sync("bulkWrite", (p, ctx, c) -> p.onSyncBulkWrite(ctx, c.target(), (List) c.arguments()[0]));
		sync("find", (p, ctx, c) -> p.onFindOperation(ctx, c.target()));
		sync("iterable", (p, ctx, c) -> p.onIterable(ctx, c.target()));
		sync("command", (p, ctx, c) -> p.onCommand(ctx, c.arguments()[0]));
		sync("legacyInsert", (p, ctx, c) -> p.onSyncInsert(ctx, ctx.getCollectionName(c.target()), c.arguments()[0]));
		sync("legacyMapReduce", (p, ctx, c) -> p.onSyncOperation(ctx, ctx.getCollectionName(c.target()), "mapReduce",
				ctx.getMapReduceQuery(c.arguments()[0]), TYPE_READ));
		sync("legacyGroup", (p, ctx, c) -> p.onSyncOperation(ctx, ctx.getCollectionName(c.target()), "group",
				ctx.getGroupKeys(c.arguments()[0]), TYPE_READ));
	}

	private interface SyncEntry
	{
		void enter(AbstractMongoProbe probe, DatabaseContext context, ProbeCallee.Call call);
	}

	private static void sync(String handlerName, SyncEntry entry)
	{
		register(AbstractMongoProbe.class, handlerName, true, SYNC_CONTEXT, (AbstractMongoProbe p, DatabaseContext ctx, ProbeCallee.Call c) -> {
			entry.enter(p, ctx, c);
			return null;
		}, syncExit(AbstractMongoProbe::endSyncOperation));
	}

	protected AbstractMongoProbe(boolean payload)
	{
		super(payload);
		metaData = getMetaData();
	}

	/**
	 * Registers what the handler name runs on probes of the class: entry with the callee context
	 * of the intercepted object (null without a lookup; the handler is skipped when the driver's
	 * class loader has no context), exit (or null for none). An operation's calls count for the
	 * depth, so the calls it makes inside are not recorded again.
	 */
	@SuppressWarnings("unchecked")
	protected static <P extends AbstractMongoProbe, C> void register(Class<P> probeClass, String handlerName,
			boolean operation, ContextLookup lookup, Entry<P, C> entry, BiConsumer<P, ProbeCallee.Call> exit)
	{
		ProbeCallee.registerHandler(probeClass, handlerName, new ProbeCallee.Handler<P>()
		{
			@Override
			public Object enter(P probe, ProbeCallee.Call call)
			{
				if (operation)
					probe.registry().depth++;
				C context = lookup == null || call.target() == null ? null : (C) lookup.get(call.target().getClass());
				if (lookup != null && context == null)
					return null;
				try
				{
					return entry.enter(probe, context, call);
				}
				catch (Throwable t)
				{
					ProbeHandler.handleThrowable(t);
					return null;
				}
			}

			@Override
			public Object exit(P probe, ProbeCallee.Call call)
			{
				if (exit != null)
					exit.accept(probe, call);
				return null;
			}
		});
	}

	/**
	 * The exit of a sync operation: a throwable marks its event as failed before the hook ends it.
	 */
	protected static <P extends AbstractMongoProbe> BiConsumer<P, ProbeCallee.Call> syncExit(java.util.function.Consumer<P> hook)
	{
		return (probe, call) -> {
			CallState state = probe.registry();
			if (call.throwable() != null && state.event != null && state.isActive())
				state.event.failed(call.throwable());
			hook.accept(probe);
		};
	}

	@Override
	public ProbeMetaData getMetaData()
	{
		ProbeMetaData result = ProbeMetaData.create("MongoDB").payload(true).events(true).telemetry(true);
		result.customTypeNames("Read", "Get more", "Update", "Insert", "Delete", "Command");
		result.startTelemetryGroup("MongoDB Operations");
		result.addCustomTelemetry("Operations", TelemetryKind.COUNT, 0, "mo", true);
		result.addCustomTelemetry("Average Time", TelemetryKind.TIME, 0, "mt", true);
		return result;
	}

	@Override
	public void setConfiguration(ProbeRequestData requestData, ProbeSettings settings, boolean initial)
	{
		super.setConfiguration(requestData, settings, initial);
		keepPrimitiveData = requestData instanceof MongoPrimitiveDataConfig
				&& ((MongoPrimitiveDataConfig) requestData).isKeepPrimitiveData();
	}

	@Override
	public void setRecording(boolean enabled, boolean recordArguments, boolean translatedArguments)
	{
		this.recordArguments = recordArguments;
		super.setRecording(enabled, recordArguments, translatedArguments);
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods()
	{
		return new InterceptionDefinition[] {
				syncDefinition(COLLECTION_CLASS, "executeInsertOne", "(" + SESSION + "Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;)Lcom/mongodb/client/result/InsertOneResult;", "insert", 1),
				syncDefinition(COLLECTION_CLASS, "executeInsertMany", "(" + SESSION + "Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;)Lcom/mongodb/client/result/InsertManyResult;", "insert", 1),
				syncDefinition(COLLECTION_CLASS, "executeUpdate", "(" + SESSION + BSON + BSON + "Lcom/mongodb/client/model/UpdateOptions;Z)Lcom/mongodb/client/result/UpdateResult;", "update", 1, 4),
				syncDefinition(COLLECTION_CLASS, "executeUpdate", "(" + SESSION + BSON + "Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;Z)Lcom/mongodb/client/result/UpdateResult;", "update", 1, 4),
				syncDefinition(COLLECTION_CLASS, "executeReplaceOne", "(" + SESSION + BSON + "Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;)Lcom/mongodb/client/result/UpdateResult;", "replace", 1),
				syncDefinition(COLLECTION_CLASS, "executeDelete", "(" + SESSION + BSON + "Lcom/mongodb/client/model/DeleteOptions;Z)Lcom/mongodb/client/result/DeleteResult;", "delete", 1, 3),
				syncDefinition(COLLECTION_CLASS, "executeCount", "(" + SESSION + BSON + "Lcom/mongodb/client/model/CountOptions;)J", "countDocuments", 1),
				syncDefinition(COLLECTION_CLASS, "estimatedDocumentCount", "(Lcom/mongodb/client/model/EstimatedDocumentCountOptions;)J", "estimatedCount"),
				syncDefinition(COLLECTION_CLASS, "executeCreateIndexes", "(" + SESSION + "Ljava/util/List;Lcom/mongodb/client/model/CreateIndexOptions;)Ljava/util/List;", "createIndexes"),
				syncDefinition(COLLECTION_CLASS, "executeBulkWrite", "(" + SESSION + "Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;)Lcom/mongodb/bulk/BulkWriteResult;", "bulkWrite", 1),
				syncDefinition("com.mongodb.internal.operation.FindOperation", "execute", "(Lcom/mongodb/internal/binding/ReadBinding;Lcom/mongodb/internal/connection/OperationContext;)Lcom/mongodb/internal/operation/BatchCursor;", "find"),
				syncDefinition("com.mongodb.client.internal.MongoIterableImpl", "execute", "()Lcom/mongodb/internal/operation/BatchCursor;", "iterable"),
				syncDefinition(CONNECTION_CLASS, "command", COMMAND_HEAD + ")Ljava/lang/Object;", "command", 1),
				syncDefinition(CONNECTION_CLASS, "command", COMMAND_HEAD + "ZLcom/mongodb/internal/connection/MessageSequences;)Ljava/lang/Object;", "command", 1),
				syncDefinition(DB_COLLECTION_CLASS, "insert", "(Ljava/util/List;Lcom/mongodb/InsertOptions;)Lcom/mongodb/WriteResult;", "legacyInsert", 0),
				syncDefinition(DB_COLLECTION_CLASS, "mapReduce", "(Lcom/mongodb/MapReduceCommand;)Lcom/mongodb/MapReduceOutput;", "legacyMapReduce", 0),
				syncDefinition(DB_COLLECTION_CLASS, "group", "(Lcom/mongodb/GroupCommand;Lcom/mongodb/ReadPreference;)Lcom/mongodb/DBObject;", "legacyGroup", 0)
		};
	}

	private static InterceptionDefinition syncDefinition(String className, String methodName, String signature,
			String handlerName, int... capturedArguments)
	{
		return new InterceptionDefinition(className, methodName, signature, 34359763200L)
				.handler(handlerName)
				.captureArguments(capturedArguments)
				.setGroup(InterceptionGroup.MONGO_SYNC);
	}

	protected static InterceptionDefinition[] combine(InterceptionDefinition[]... definitions)
	{
		List<InterceptionDefinition> result = new ArrayList<InterceptionDefinition>();
		for (InterceptionDefinition[] part : definitions)
			result.addAll(Arrays.asList(part));
		return result.toArray(new InterceptionDefinition[0]);
	}

	/**
	 * The thread's state while recording, else null.
	 */
	protected CallState currentCallState()
	{
		return recording ? callStates.get() : null;
	}

	/**
	 * The thread's state.
	 */
	protected CallState registry()
	{
		return callStates.get();
	}

	protected boolean hasEventMeta()
	{
		return metaData != null && metaData.getEventMetaData() != null;
	}

	public void onSyncOperation(MongoAccessor context, Object namespace, String operation, Object filter, int type)
	{
		CallState state = currentCallState();
		if (state == null || !state.isActive())
			return;
		if (filter == null)
			filter = "";
		ProbeHandler.fillTimingAndId(contextImpl, createSiteWithEvent(state, context, namespace, operation, filter, type,
				buildDescription(context, namespace, operation, filter, type, false)));
	}

	public void onSyncInsert(MongoAccessor context, Object namespace, Object documents)
	{
		CallState state = currentCallState();
		if (state == null || !state.isActive())
			return;
		StringBuilder prefix = newBuilder(TYPE_INSERT);
		appendNamespace(context, namespace, prefix);
		ProbeHandler.fillTimingAndId(contextImpl, createSiteFromObject(documents, state, prefix));
	}

	public void onSyncBulkWrite(MongoAccessor context, Object collection, List requests)
	{
		CallState state = currentCallState();
		if (state == null || !state.isActive())
			return;
		StringBuilder description = newBuilder(TYPE_INSERT);
		appendNamespace(context, collection, description);
		description.append("bulk write operation");
		ProbeHandler.fillTimingAndId(contextImpl, createBulkSite(requests, state, description));
	}

	public void onFindOperation(DatabaseContext context, Object operation)
	{
		onSyncOperation(context, context.getFindNamespace(operation), "find", context.getFindFilter(operation), TYPE_READ);
	}

	/**
	 * A sync distinct or map-reduce iterable runs; the other iterables are recorded by their
	 * operations.
	 */
	public void onIterable(DatabaseContext context, Object iterable)
	{
		String className = iterable.getClass().getName();
		if (className.endsWith("DistinctIterableImpl"))
			onSyncOperation(context, context.getDistinctCollectionName(iterable),
					distinctDescription(context.getDistinctFieldName(iterable)), context.getDistinctFilter(iterable), TYPE_READ);
		else if (className.endsWith("MapReduceIterableImpl"))
			onSyncOperation(context, context.getMapReduceNamespace(iterable), "mapReduce",
					context.getMapReduceFilter(iterable), TYPE_READ);
	}

	/**
	 * A command on a sync connection: aggregates are recorded with their pipeline, the other
	 * commands by the operations that send them.
	 */
	public void onCommand(DatabaseContext context, Object command)
	{
		String namespace = context.getAggregateCollection(command);
		if (namespace != null)
			onSyncOperation(context, namespace, "aggregate", ((Map) command).get("pipeline"), TYPE_READ);
	}

	/**
	 * Ends the thread's sync operation: its payload and its event are recorded.
	 */
	protected void endSyncOperation()
	{
		CallState state = registry();
		MongoEvent event = state.event;
		if (event != null && state.isActive())
		{
			completeSite(state, event);
			recordSite(state, event);
		}
		state.complete(this);
	}

	protected void appendNamespace(MongoAccessor context, Object namespace, StringBuilder builder)
	{
		String name;
		if (namespace instanceof String || namespace == null)
			name = (String) namespace;
		else if (context instanceof DatabaseContext && ((DatabaseContext) context).isMongoCollection(namespace))
			name = ((DatabaseContext) context).getCollectionNamespace(namespace);
		else if (context instanceof CollectionContextProvider && ((CollectionContextProvider) context).isCollectionInstance(namespace))
			name = ((CollectionContextProvider) context).getAsyncCollectionName(namespace);
		else
			name = context.getNamespaceString(namespace);
		builder.append('[').append(name).append("] ");
	}

	/**
	 * "[collection] description {query}". The query's values show when full or with
	 * keepPrimitiveData, else each stands as ?.
	 */
	protected String buildDescription(MongoAccessor context, Object namespace, String description, Object query,
			int type, boolean full)
	{
		StringBuilder builder = newBuilder(type);
		appendNamespace(context, namespace, builder);
		if (description != null)
			builder.append(description);
		int length = builder.length();
		appendQuery(query, full || keepPrimitiveData, builder);
		if (builder.length() > length && description != null && !description.isEmpty())
			builder.insert(length, ' ');
		return builder.toString();
	}

	private StringBuilder newBuilder(int type)
	{
		return hasEventMeta() ? new StringBuilder(metaData.getEventMetaData().getPrefix(type)) : new StringBuilder();
	}

	private static void appendQuery(Object query, boolean values, StringBuilder builder)
	{
		if (query == null)
			return;
		if (query instanceof String)
			builder.append(query);
		else if (query instanceof Map)
		{
			builder.append('{');
			for (Iterator<Map.Entry> entries = ((Map) query).entrySet().iterator(); entries.hasNext(); )
			{
				Map.Entry entry = entries.next();
				builder.append('"').append(entry.getKey()).append("\": ");
				appendValue(entry.getValue(), values, builder);
				if (entries.hasNext())
					builder.append(", ");
			}
			builder.append('}');
		}
		else if (query instanceof List)
		{
			builder.append('[');
			for (Iterator elements = ((List) query).iterator(); elements.hasNext(); )
			{
				appendValue(elements.next(), values, builder);
				if (elements.hasNext())
					builder.append(", ");
			}
			builder.append(']');
		}
		else
		{
			Object document = toDocument(query);
			if (document != null)
				appendQuery(document, values, builder);
			else
				builder.append(query);
		}
	}

	private static void appendValue(Object value, boolean values, StringBuilder builder)
	{
		if (value instanceof Map || value instanceof List || toDocument(value) != null)
			appendQuery(value, values, builder);
		else if (!values)
			builder.append('?');
		else
		{
			Object plain = value;
			if (value != null && value.getClass().getName().startsWith("org.bson.Bson"))
			{
				try
				{
					Method getValue = FieldLookup.lookupMethod(value.getClass(), "getValue").value;
					if (getValue != null)
						plain = getValue.invoke(value);
				}
				catch (ReflectiveOperationException | RuntimeException e)
				{
					plain = value;
				}
			}
			if (plain instanceof String)
				builder.append('"').append(plain).append('"');
			else
				builder.append(plain);
		}
	}

	/**
	 * The BsonDocument of a driver's Bson object (a filter or pipeline stage), or null for other
	 * values.
	 */
	private static Object toDocument(Object value)
	{
		if (value == null || value instanceof Map || value instanceof List)
			return null;
		for (Class<?> type : value.getClass().getInterfaces())
		{
			if (type.getName().equals("org.bson.conversions.Bson"))
			{
				try
				{
					Method method = FieldLookup.lookupMethod(value.getClass(), "toBsonDocument").value;
					if (method != null)
						return method.invoke(value);
					// bson 3.x renders only with a codec registry: the driver's default one
					ClassLoader loader = value.getClass().getClassLoader();
					method = FieldLookup.lookupMethod(value.getClass(), "toBsonDocument", Class.class,
							Class.forName("org.bson.codecs.configuration.CodecRegistry", false, loader)).value;
					Object registry = Class.forName("com.mongodb.MongoClientSettings", true, loader)
							.getMethod("getDefaultCodecRegistry").invoke(null);
					return method != null ? method.invoke(value, Class.forName("org.bson.BsonDocument", false, loader), registry) : null;
				}
				catch (ReflectiveOperationException | RuntimeException e)
				{
					return null;
				}
			}
		}
		return null;
	}

	protected String distinctDescription(String fieldName)
	{
		return fieldName != null ? "distinct " + fieldName : "distinct";
	}

	/**
	 * The operation and type of the Mongo 3 async collection methods of handler queryOpAsync_N:
	 * 1 updates and replaces, 2 deletes, 3 counts.
	 */
	protected String queryOpName(int kind)
	{
		return kind == 1 ? "update" : kind == 2 ? "delete" : "count";
	}

	protected int queryOpType(int kind)
	{
		return kind == 1 ? TYPE_UPDATE : kind == 2 ? TYPE_DELETE : TYPE_READ;
	}

	/**
	 * Records the operation's event, and counts it for the telemetry.
	 */
	protected abstract void recordSite(CallState tls, MongoEvent site);

	/**
	 * Ends the time of the operation's payload and records it.
	 */
	protected abstract void completeSite(CallState tls, MongoEvent site);

	/**
	 * The thread's operation of the given type, described by description and hash.
	 */
	protected abstract MongoEvent createSite(CallState tls, Object hash, StringBuilder description, int type);

	/**
	 * The thread's insert of the documents, a list or one document.
	 */
	protected abstract MongoEvent createSiteFromObject(Object documents, CallState tls, StringBuilder prefix);

	/**
	 * The thread's operation on the namespace with the query, described by description.
	 */
	protected abstract MongoEvent createSiteWithEvent(CallState tls, MongoAccessor context, Object namespace,
			String operation, Object query, int type, String description);

	/**
	 * The thread's bulk write of the requests.
	 */
	protected abstract MongoEvent createBulkSite(List requests, CallState tls, StringBuilder description);
}
