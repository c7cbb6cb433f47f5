/*
 * Turns MongoDB driver calls into timed events in the call tree. It covers the
 * com.mongodb.async.client classes, the driver's internal async operations and the synchronous
 * client bulk write. getInterceptionMethods names a handler for each intercepted driver method;
 * on* handlers build a MongoEvent, attach it with fillAsync and wrap the driver callback via a
 * CallbackFactory, and end* methods notify the registry. When the wrapped callback runs,
 * enterCallback and onAsyncCallbackEnd compute the async time and either record the event or park
 * it in pendingEvents. Thread-local site stacks and sitesByObject carry an operation's async site
 * on to its cursor, and recordingEpoch discards leftovers from an earlier recording.
 */
package com.zendeno.agent.probe.mongodb;

import com.google.common.collect.MapMaker;
import com.zendeno.agent.Agent;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ThreadLocalProvider;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeSite;
import com.zendeno.agent.probe.TelemetryProvider;
import com.zendeno.agent.probe.callback.CallbackFactory;
import com.zendeno.agent.probe.callback.WrappedListener;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.telemetry.TelemetryData;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.agent.util.InterceptionGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;

public class MongoProbe extends AbstractMongoProbe implements TelemetryProvider
{
	/**
	 * Class names are in slash form. createCollectionDefinitions copies each definition of this
	 * class and of DATABASE_IMPL_CLASS into an overload that takes a client session first.
	 */
	private static final String COLLECTION_IMPL_CLASS = "com/mongodb/async/client/MongoCollectionImpl";
	/**
	 * Callback wrapper class whose onResult(Object, Throwable) is intercepted and routed to the
	 * onResult handler, capturing both arguments.
	 */
	public static final String MONGO3_CALLBACK_CLASS = "com/jprofiler/agent/callee/Mongo3Callback";
	private static final String DATABASE_IMPL_CLASS = "com/mongodb/async/client/MongoDatabaseImpl";
	private static final String EXECUTE_ASYNC_METHOD = "executeAsync";
	/**
	 * Counterpart wrapper whose onResult is routed to onResult4 by createCallbackDefinitions.
	 */
	public static final String MONGO4_CALLBACK_CLASS = "com/jprofiler/agent/callee/Mongo4Callback";

	/**
	 * These codes serve as event types for the description builders and as wrapper types stored in
	 * each WrappedListener. Wrapper types passed as literals elsewhere, such as 5 in
	 * sendEventWithCursor or 1 in onAggregate, select the same branches in onAsyncCallbackEnd.
	 */
	private static final int TYPE_OTHER = 0;
	private static final int TYPE_ASYNC_START = 1;
	private static final int TYPE_ASYNC_END = 2;
	private static final int TYPE_QUERY = 3;
	private static final int TYPE_FINISH = 4;
	private static final int TYPE_COMMAND = 5;
	private static final int TYPE_ASYNC_SITE = 6;
	
	/**
	 * Telemetry sums: the primary counts of recorded events and their summed time. Both are read
	 * and reset by fillTelemetryData and cleared when recording stops.
	 */
	private final LongAdder primaryCount = ThreadLocalProvider.getInstance().createLongAdder();
	private final LongAdder totalTime = ThreadLocalProvider.getInstance().createLongAdder();

	// Incremented whenever recording is switched, so that sites and events from before are ignored
	private volatile long recordingEpoch;

	/**
	 * Events whose callback has run but whose result is still being consumed, keyed by the
	 * returned object or by the owner passed to finishAsyncSite. Guava weak keys compare by
	 * identity and drop an entry once its key is collected, so an abandoned result does not keep
	 * its event alive.
	 */
	private final Map<Object, MongoEvent> pendingEvents = new MapMaker()
			.concurrencyLevel(8).weakKeys().makeMap();
	/**
	 * Maps cursors and their linked objects to the async site of the operation that produced them.
	 * It is filled by onAsyncCallbackEnd and linkCursorSite, read by pushAsyncSite and
	 * pushSyncSite, and cleared when recording stops.
	 */
	private final Map<Object, SiteRef> sitesByObject = new MapMaker().concurrencyLevel(8).weakKeys().makeMap();
	/**
	 * Wrapped operations that onCommandStart or onCommandStartAlt already gave an event, so that
	 * onAsyncCallbackStart does not emit a second one for them.
	 */
	private final Map<Object, Boolean> handledObjects = new MapMaker()
			.concurrencyLevel(8).weakKeys().makeMap();
	// Per-thread stacks of the sites that own the operations started on this thread
	private final ThreadLocal<List<SiteRef>> syncSiteStack = new ThreadLocal<List<SiteRef>>();
	/**
	 * asyncSiteStack is read by captureAsyncSite, sendEventWithCursor and enterCallback.
	 * syncSiteStack is read only by sendEvent, where its top can become the owner of a
	 * TYPE_ASYNC_START event.
	 */
	private final ThreadLocal<List<SiteRef>> asyncSiteStack = new ThreadLocal<List<SiteRef>>();
	
	// An async site together with the recording epoch in which it was created
	private static class SiteRef
	{
		private final ProbeSite site;
		private final long epoch;
		
		private SiteRef(ProbeSite site, long epoch)
			{
				this.site = site;
				this.epoch = epoch;
			}
	}
	
	/**
	 * Data attached by sendEventWithCursor to a type 5 wrapper: the accessor used to find the
	 * object returned by the operation, and the async site that object is to be linked to.
	 */
	private static class CallbackState
	{
		private final CollectionContextProvider context;
		private final SiteRef siteRef;
		
		private CallbackState(CollectionContextProvider context, SiteRef siteRef)
		{
			this.context = context;
			this.siteRef = siteRef;
		}
	}
	
	/**
	 * Event that can be reached from more than one completion path. It remembers its creation
	 * epoch so that completions arriving after a recording switch can be ignored.
	 */
	private class AsyncSite extends MongoEvent
	{
		/**
		 * The field initializer runs during construction, so this is the epoch current when the
		 * event was created.
		 */
		private final long epoch = MongoProbe.this.recordingEpoch;
		/**
		 * Flipped once by compareAndSet in onAsyncCallbackEnd. Only the caller that changes it
		 * from false to true stores the event, so a repeated callback does not record it twice.
		 */
		private final AtomicBoolean completed = new AtomicBoolean();
		
		private AsyncSite(int type, String hashString, String description)
		{
			super(MongoProbe.this.contextImpl, type, hashString, description, MongoProbe.this.metaData);
		}
	}

	/**
	 * Runs once when the class is initialized, before any probe instance exists.
	 */
	static
	{
		MongoHandlers.register();
	}

	public MongoProbe()
	{
		super(true);
	}

	/**
	 * Writes the summed primary counts to data[0] and the mean time per count to data[1],
	 * resetting both adders. For example, a count of 4 and a total of 1000 give 250. With a count
	 * of 0 the mean is set to Long.MIN_VALUE instead of dividing by zero.
	 */
	@Override
	public void fillTelemetryData(TelemetryData dest, long[] data)
	{
		long count = primaryCount.sumThenReset();
		long totalTime = this.totalTime.sumThenReset();

		data[0] = count;
		if (count > 0)
			data[1] = totalTime / count;
		else
			data[1] = Long.MIN_VALUE;
	}

	@Override
	public void setRecording(boolean enabled, boolean recordArguments, boolean translatedArguments)
	{
		// The epoch advances only on a real change, and before the superclass switches the flag.
		// From then on, every SiteRef and AsyncSite made under the old state compares unequal.
		// Setting the same state again leaves pending work valid.
		if (recording != enabled)
			recordingEpoch++;
		super.setRecording(enabled, recordArguments, translatedArguments);
		// On disable the sums start fresh and the site links are dropped, since their epoch is
		// stale anyway.
		if (!enabled)
		{
			primaryCount.reset();
			totalTime.reset();
			sitesByObject.clear();
		}
	}

	/**
	 * Marks the probe's events as deferred and asynchronous, on top of the superclass metadata.
	 */
	@Override
	public ProbeMetaData getMetaData()
	{
		ProbeMetaData result = super.getMetaData();
		result.deferredOperations(true);
		result.async(true);
		return result;
	}

	/**
	 * Concatenates the superclass definitions with the sync bulk write, the async client class and
	 * the internal async operation definitions.
	 */
	@Override
	public InterceptionDefinition[] getInterceptionMethods()
	{
		return combine(super.getInterceptionMethods(),
				createBulkWriteDefinitions(),
				createCollectionDefinitions(),
				createCallbackDefinitions());
	}

	/**
	 * Covers both overloads of the synchronous ClientBulkWriteOperation.execute, with and without
	 * an OperationContext. Both are routed to the clientBulk handler in the MONGO_SYNC group.
	 */
	private InterceptionDefinition[] createBulkWriteDefinitions()
	{
		final long options = 34359763200L;
		return new InterceptionDefinition[] {
				new InterceptionDefinition(
						"com.mongodb.internal.operation.ClientBulkWriteOperation",
						"execute",
						"(Lcom/mongodb/internal/binding/WriteBinding;)Lcom/mongodb/client/model/bulk/ClientBulkWriteResult;",
						options)
						.handler("clientBulk")
						.setGroup(InterceptionGroup.MONGO_SYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.ClientBulkWriteOperation",
						"execute",
						"(Lcom/mongodb/internal/binding/WriteBinding;Lcom/mongodb/internal/connection/OperationContext;)Lcom/mongodb/client/model/bulk/ClientBulkWriteResult;",
						options)
						.handler("clientBulk")
						.setGroup(InterceptionGroup.MONGO_SYNC)
		};
	}
	
	/**
	 * Synchronous path: rather than wrapping a callback, it stores the event on the current call
	 * state for endClientBulkWrite to finish. Without an active call state nothing happens.
	 */
	public void onClientBulkWrite(MongoBaseAccessor context, Object operation)
	{
		CallState site = currentCallState();
		if (site == null || !site.isActive())
			return;
		
		String description = describeBulkWrite(context, operation);
		// The short text groups events by namespace and the long one adds the request count, for
		// example '[shop.orders] bulk write operation 3 requests'.
		MongoEvent event = new MongoEvent(contextImpl, TYPE_QUERY, description, description + " " + context.getRequestCount(operation) + " requests", metaData);
		site.event = event;
		
		ProbeHandler.fillTimingAndId(contextImpl, event);
	}
	
	/**
	 * Finishes the sync operation begun in onClientBulkWrite. The async handlers' end methods call
	 * notifyProbe instead.
	 */
	public void endClientBulkWrite()
	{
		endSyncOperation();
	}

	/**
	 * Builds '[namespace] bulk write operation'. String concatenation turns a null namespace into
	 * '[null]'.
	 */
	private String describeBulkWrite(NamespaceAccessor context, Object operation)
	{
		Object namespace = context.getOperationNamespace(operation);
		return "[" + namespace + "] " + "bulk write operation";
	}

	/**
	 * Definitions for the com.mongodb.async.client classes and the async batch cursor. Each one
	 * names a handler, the argument indices to capture and the index of the SingleResultCallback
	 * parameter, which emitAsync's wrapper replaces.
	 */
	private InterceptionDefinition[] createCollectionDefinitions()
	{
		final String cursorName = "com/mongodb/async/AsyncBatchCursor";
		final int[] zero = new int[] { 0 };
		final int[] one = new int[] { 1 };
		final int[] two = new int[] { 2 };
		// zeroCallback captures the filter at 0 and the callback at 2. selectorCallback captures
		// the filter at 0 and the callback at 3, matching the overloads that have an extra
		// parameter before the options.
		final int[] zeroCallback = new int[] { 0, 2 };
		final int[] selectorCallback = new int[] { 0, 3 };
		final long options = 34359763200L;
		InterceptionDefinition[] definitions = new InterceptionDefinition[] {
				new InterceptionDefinition(
						MONGO3_CALLBACK_CLASS,
						"onResult",
						"(Ljava/lang/Object;Ljava/lang/Throwable;)V",
						34359744512L)
						.handler("onResult")
						.captureArguments(new int[] { 0, 1 }),

				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"count",
						"(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/CountOptions;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(zeroCallback)
						.handler("queryOpAsync_3")
						.setCallbackParameter(2)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"bulkWrite",
						"(Ljava/util/List;Lcom/mongodb/client/model/BulkWriteOptions;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(zeroCallback)
						.handler("bulkAsync")
						.setCallbackParameter(2)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"insertOne",
						"(Ljava/lang/Object;Lcom/mongodb/client/model/InsertOneOptions;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(zeroCallback)
						.handler("insertAsync")
						.setCallbackParameter(2)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"insertMany",
						"(Ljava/util/List;Lcom/mongodb/client/model/InsertManyOptions;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(zeroCallback)
						.handler("insertAsync")
						.setCallbackParameter(2)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"deleteOne",
						"(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(zeroCallback)
						.handler("queryOpAsync_2")
						.setCallbackParameter(2)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"deleteMany",
						"(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(zeroCallback)
						.handler("queryOpAsync_2")
						.setCallbackParameter(2)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"replaceOne",
						"(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(selectorCallback)
						.handler("queryOpAsync_1")
						.setCallbackParameter(3)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"replaceOne",
						"(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/ReplaceOptions;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(selectorCallback)
						.handler("queryOpAsync_1")
						.setCallbackParameter(3)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"updateOne",
						"(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(selectorCallback)
						.handler("queryOpAsync_1")
						.setCallbackParameter(3)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"updateOne",
						"(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(selectorCallback)
						.handler("queryOpAsync_1")
						.setCallbackParameter(3)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"updateMany",
						"(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(selectorCallback)
						.handler("queryOpAsync_1")
						.setCallbackParameter(3)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"updateMany",
						"(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/UpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(selectorCallback)
						.handler("queryOpAsync_1")
						.setCallbackParameter(3)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"findOneAndDelete",
						"(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndDeleteOptions;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(zeroCallback)
						.handler("findOneAndDeleteAsync")
						.setCallbackParameter(2)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"findOneAndReplace",
						"(Lorg/bson/conversions/Bson;Ljava/lang/Object;Lcom/mongodb/client/model/FindOneAndReplaceOptions;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(selectorCallback)
						.handler("findOneAndReplaceAsync")
						.setCallbackParameter(3)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"findOneAndUpdate",
						"(Lorg/bson/conversions/Bson;Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/FindOneAndUpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(selectorCallback)
						.handler("findOneAndUpdateAsync")
						.setCallbackParameter(3)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"findOneAndUpdate",
						"(Lorg/bson/conversions/Bson;Ljava/util/List;Lcom/mongodb/client/model/FindOneAndUpdateOptions;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(selectorCallback)
						.handler("findOneAndUpdateAsync")
						.setCallbackParameter(3)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"drop",
						"(Lcom/mongodb/async/SingleResultCallback;)V",
						options).captureArguments(zero)
						.handler("otherOpAsync_drop")
						.setCallbackParameter(0)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"createIndex",
						"(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/IndexOptions;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(two)
						.handler("otherOpAsync_createIndex")
						.setCallbackParameter(2)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"createIndexes",
						"(Ljava/util/List;Lcom/mongodb/async/SingleResultCallback;)V",
						options).captureArguments(one)
						.handler("otherOpAsync_createIndexes")
						.setCallbackParameter(1)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"createIndexes",
						"(Ljava/util/List;Lcom/mongodb/client/model/CreateIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(two)
						.handler("otherOpAsync_createIndexes")
						.setCallbackParameter(2)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"dropIndex",
						"(Ljava/lang/String;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(one)
						.handler("otherOpAsync_dropIndex")
						.setCallbackParameter(1)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"dropIndex",
						"(Ljava/lang/String;Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(two)
						.handler("otherOpAsync_dropIndex")
						.setCallbackParameter(2)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"dropIndex",
						"(Lorg/bson/conversions/Bson;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(one)
						.handler("otherOpAsync_dropIndex")
						.setCallbackParameter(1)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"dropIndex",
						"(Lorg/bson/conversions/Bson;Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(two)
						.handler("otherOpAsync_dropIndex")
						.setCallbackParameter(2)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"dropIndexes",
						"(Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(zero)
						.handler("otherOpAsync_dropIndexes")
						.setCallbackParameter(0)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"dropIndexes",
						"(Lcom/mongodb/client/model/DropIndexOptions;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(one)
						.handler("otherOpAsync_dropIndexes")
						.setCallbackParameter(1)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						COLLECTION_IMPL_CLASS,
						"renameCollection",
						"(Lcom/mongodb/MongoNamespace;Lcom/mongodb/client/model/RenameCollectionOptions;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(two)
						.handler("otherOpAsync_renameCollection")
						.setCallbackParameter(2)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						DATABASE_IMPL_CLASS,
						"drop",
						"(Lcom/mongodb/async/SingleResultCallback;)V",
						options).captureArguments(zero)
						.handler("dbOpAsync_drop")
						.setCallbackParameter(0)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						DATABASE_IMPL_CLASS,
						"createCollection",
						"(Ljava/lang/String;Lcom/mongodb/client/model/CreateCollectionOptions;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(two)
						.handler("dbOpAsync_createCollection")
						.setCallbackParameter(2)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						DATABASE_IMPL_CLASS,
						"createCollection",
						"(Ljava/lang/String;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(one)
						.handler("dbOpAsync_createCollection")
						.setCallbackParameter(1)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						DATABASE_IMPL_CLASS,
						"createView",
						"(Ljava/lang/String;Ljava/lang/String;Ljava/util/List;Lcom/mongodb/client/model/CreateViewOptions;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(new int[] { 4 })
						.handler("dbOpAsync_createView")
						.setCallbackParameter(4)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						DATABASE_IMPL_CLASS,
						"runCommand",
						"(Lorg/bson/conversions/Bson;Lcom/mongodb/ReadPreference;Ljava/lang/Class;Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(selectorCallback)
						.handler("runCommandAsync")
						.setCallbackParameter(3)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						"com/mongodb/async/client/MongoIterableImpl",
						"batchCursor",
						"(Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(zero)
						.handler("batchCursor")
						.setCallbackParameter(0)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						"com/mongodb/async/client/MapReduceIterableImpl",
						"toCollection",
						"(Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(zero)
						.handler("mrToCollection")
						.setCallbackParameter(0)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						"com/mongodb/async/client/AggregateIterableImpl",
						"toCollection",
						"(Lcom/mongodb/async/SingleResultCallback;)V",
						options)
						.captureArguments(zero)
						.handler("aggregateToCollection")
						.setCallbackParameter(0)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						cursorName,
						"next",
						"(Lcom/mongodb/async/SingleResultCallback;)V",
						34359744528L)
						.handler("nextBatch")
						.captureArguments(zero)
						.setCallbackParameter(0)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(
						cursorName,
						"tryNext",
						"(Lcom/mongodb/async/SingleResultCallback;)V",
						34359744528L)
						.handler("tryNextBatch")
						.captureArguments(zero)
						.setCallbackParameter(0)
						.setGroup(InterceptionGroup.MONGO_3_ASYNC),
				new InterceptionDefinition(cursorName,
						"close",
						"()V",
						34359744528L)
						.handler("closeCursor") };
		// Adds two session copies of each definition for the database or collection implementation
		// class. The callback, iterable and cursor definitions are not copied.
		List<InterceptionDefinition> result = new ArrayList<InterceptionDefinition>(
				Arrays.asList(definitions));
		// One set of copies per session class name, so overloads taking either session parameter
		// type are matched.
		result.addAll(cloneDefinitionsForSession(definitions,
				"com/mongodb/session/ClientSession", DATABASE_IMPL_CLASS,
				COLLECTION_IMPL_CLASS));
		result.addAll(cloneDefinitionsForSession(definitions,
				"com/mongodb/async/client/ClientSession", DATABASE_IMPL_CLASS,
				COLLECTION_IMPL_CLASS));

		return result.toArray(new InterceptionDefinition[0]);
	}

	// Copies the definitions for the overloads that take a client session as first parameter
	private Collection<? extends InterceptionDefinition> cloneDefinitionsForSession(
			InterceptionDefinition[] definitions, String sessionClassName,
			String databaseImplClass, String collectionImplClass)
	{
		List<InterceptionDefinition> result = new ArrayList<InterceptionDefinition>();
		for (InterceptionDefinition definition : definitions)
		{
			// Filters by class name, so definitions of other classes produce no copy.
			if (definition.getClassName().equals(databaseImplClass)
					|| definition.getClassName().equals(collectionImplClass))
			{
				InterceptionDefinition newDefinition = definition.copy();
				// Inserts the session type as the new first parameter by replacing the leading '('
				// of the descriptor. For example, '(Lcom/mongodb/async/SingleResultCallback;)V'
				// becomes
				// '(Lcom/mongodb/session/ClientSession;Lcom/mongodb/async/SingleResultCallback;)V'.
				newDefinition.setSignature("(L" + sessionClassName + ";"
						+ newDefinition.getSignature().substring(1));
				// Every original parameter moves one place right, so a callback index of 2 becomes
				// 3. An index of -1 or below is kept.
				if (newDefinition.getCallbackParameter() > -1)
					newDefinition.setCallbackParameter(newDefinition.getCallbackParameter() + 1);
				// Captured and tracked indices shift the same way, so {0, 2} becomes {1, 3}.
				newDefinition.captureArguments(shiftIndices(newDefinition.getCapturedArguments()));
				newDefinition.setTrackedParameters(shiftIndices(newDefinition.getTrackedParameters()));
				result.add(newDefinition);
			}
		}
		return result;
	}

	/**
	 * Combines the onResult hook of the second wrapper class with internal operation definitions
	 * for two signature shapes. With an OperationContext the callback is parameter 2; without one
	 * it is parameter 1. The command, cursor and change stream definitions follow.
	 */
	private InterceptionDefinition[] createCallbackDefinitions()
	{
		return combine(new InterceptionDefinition[] { new InterceptionDefinition(
				MONGO4_CALLBACK_CLASS,
				"onResult",
				"(Ljava/lang/Object;Ljava/lang/Throwable;)V",
				34359763200L)
				.handler("onResult4")
				.captureArguments(new int[] { 0, 1 }) },
				createOperationDefinitions("(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V",
						"(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/connection/OperationContext;Lcom/mongodb/internal/async/SingleResultCallback;)V", 2),
				createOperationDefinitions(
						"(Lcom/mongodb/internal/binding/AsyncWriteBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V",
						"(Lcom/mongodb/internal/binding/AsyncReadBinding;Lcom/mongodb/internal/async/SingleResultCallback;)V", 1),
				combine(createCommandDefinitions(), createCursorDefinitions(),
						createChangeStreamDefinitions()));
	}

	/**
	 * retryOperation is given a null signature. Each of the four getReadConnectionSource overloads
	 * gets the index of its own callback parameter: 0, 2, 1 and 3.
	 */
	private InterceptionDefinition[] createChangeStreamDefinitions()
	{
		String signatureTail = "Lcom/mongodb/internal/async/SingleResultCallback;)V";
		return new InterceptionDefinition[] {
				new InterceptionDefinition(
						"com.mongodb.internal.operation.AsyncChangeStreamBatchCursor",
						"retryOperation",
						null,
						34359763200L)
						.handler("resumeCursor"),
				createResumeBindingDefinition("(" + signatureTail, 0),
				createResumeBindingDefinition("(ILcom/mongodb/ReadPreference;" + signatureTail, 2),
				createResumeBindingDefinition("(Lcom/mongodb/internal/connection/OperationContext;" + signatureTail, 1),
				createResumeBindingDefinition("(ILcom/mongodb/ReadPreference;Lcom/mongodb/internal/connection/OperationContext;"
						+ signatureTail, 3)
		};
	}

	/**
	 * param serves both as the captured argument and as the callback parameter. For example,
	 * '(ILcom/mongodb/ReadPreference;Lcom/mongodb/internal/async/SingleResultCallback;)V' holds
	 * the int at 0, the read preference at 1 and the callback at 2.
	 */
	private InterceptionDefinition createResumeBindingDefinition(
			String signature, int param)
	{
		return new InterceptionDefinition(
				"com.mongodb.internal.binding.AsyncReadBinding",
				"getReadConnectionSource",
				signature,
				14352L)
				.handler("resumeBinding")
				.captureArguments(new int[] { param })
				.setCallbackParameter(param)
				.setGroup(InterceptionGroup.MONGO_4_ASYNC);
	}
	
	/**
	 * The owner of the cursor is looked up only while recording. A null result is still pushed
	 * when the stack is in use, so the following popAsyncSite stays paired.
	 */
	public void pushAsyncSite(Object cursor)
	{
		SiteRef ownerSite = recording ? sitesByObject.get(cursor) : null;
		pushSite(asyncSiteStack, ownerSite);
	}
	
	public void popAsyncSite()
	{
		popSite(asyncSiteStack);
	}
	
	/**
	 * Wraps the callback as TYPE_ASYNC_SITE, with the current owner site as data and no event.
	 * When the callback runs, enterCallback pushes that site again, so operations started inside
	 * it join the same site. Null callbacks, already wrapped callbacks and sites from an earlier
	 * epoch are returned unchanged.
	 */
	public Object captureAsyncSite(CollectionContextProvider context, Object callback) throws IllegalAccessException, NoSuchFieldException, NoSuchMethodException
	{
		SiteRef ownerSite = peekSite(asyncSiteStack);
		if (recording && ownerSite != null && ownerSite.epoch == recordingEpoch && callback != null && !(callback instanceof WrappedListener))
			return emitAsync(callback, context, null, ownerSite, TYPE_ASYNC_SITE);
		return callback;
	}

	/**
	 * getMore entry points of the internal async cursors, three of them given with a null
	 * signature. The getMore ones go to cursorGetMore, and the change stream's resumeableOperation
	 * goes to changeStreamCursor.
	 */
	private InterceptionDefinition[] createCursorDefinitions()
	{
		final long options = 34359763200L;
		return new InterceptionDefinition[] {
				new InterceptionDefinition(
						"com.mongodb.internal.operation.AsyncQueryBatchCursor",
						"getMore",
						"(Lcom/mongodb/internal/connection/AsyncConnection;Lcom/mongodb/ServerCursor;Lcom/mongodb/internal/async/SingleResultCallback;Z)V",
						options)
						.handler("cursorGetMore"),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.AsyncQueryBatchCursor",
						"getMore",
						"(Lcom/mongodb/internal/connection/AsyncConnection;Lcom/mongodb/ServerCursor;Lcom/mongodb/internal/async/SingleResultCallback;)V",
						options)
						.handler("cursorGetMore"),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.AsyncCommandBatchCursor",
						"getMoreLoop",
						"(Lcom/mongodb/internal/connection/AsyncConnection;Lcom/mongodb/ServerCursor;Lcom/mongodb/internal/async/SingleResultCallback;)V",
						options)
						.handler("cursorGetMore"),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.AsyncCommandBatchCursor",
						"executeGetMoreCommand",
						null,
						options)
						.handler("cursorGetMore"),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.AsyncCommandCursor",
						"executeGetMoreCommand",
						null,
						options)
						.handler("cursorGetMore"),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.AsyncChangeStreamBatchCursor",
						"resumeableOperation",
						null,
						34359752704L)
						.handler("changeStreamCursor")
						.setGroup(InterceptionGroup.MONGO_4_ASYNC) };
	}
	
	/**
	 * Shares one owner site between a cursor and the object its accessor links it to, taking the
	 * site from whichever of the two already has one. Nothing is linked when not recording, when
	 * there is no linked object, or when the site is from an earlier epoch.
	 */
	public void linkCursorSite(CollectionContextProvider context, Object cursor)
	{
		if (!recording)
			return;
		Object wrappedCursor = context.getLinkedObject(cursor);
		if (wrappedCursor == null)
			return;
		SiteRef ownerSite = sitesByObject.get(cursor);
		if (ownerSite == null)
			ownerSite = sitesByObject.get(wrappedCursor);
		// Both keys are written, so that later lookups by either object find the same site.
		if (ownerSite != null && ownerSite.epoch == recordingEpoch)
		{
			sitesByObject.put(cursor, ownerSite);
			sitesByObject.put(wrappedCursor, ownerSite);
		}
	}
	
	/**
	 * Sync counterpart of pushAsyncSite. It has to be paired with popSyncSite on the same thread.
	 */
	public void pushSyncSite(Object operation)
	{
		SiteRef ownerSite = recording ? sitesByObject.get(operation) : null;
		pushSite(syncSiteStack, ownerSite);
	}
	
	public void popSyncSite()
	{
		popSite(syncSiteStack);
	}
	
	// Once a stack exists, every push is recorded so that pushes and pops stay balanced
	private void pushSite(ThreadLocal<List<SiteRef>> target, SiteRef ownerSite)
	{
		List<SiteRef> stack = target.get();
		// An empty stack only starts when recording is on and the owner is known. Otherwise the
		// push is skipped, and the matching pop finds nothing to remove.
		if (stack == null || stack.isEmpty())
		{
			if (!recording || ownerSite == null)
				return;
			if (stack == null)
			{
				// Each thread creates its list on first use and keeps it after it empties.
				stack = new ArrayList<SiteRef>(2);
				target.set(stack);
			}
		}
		// Once the stack is in use this can add null; peekSite then reports no owner for that
		// level.
		stack.add(ownerSite);
	}
	
	/**
	 * Does nothing on a missing or empty stack, which matches a push that pushSite skipped.
	 */
	private static void popSite(ThreadLocal<List<SiteRef>> target)
	{
		List<SiteRef> stack = target.get();
		if (stack != null && !stack.isEmpty())
			stack.remove(stack.size() - 1);
	}
	
	/**
	 * Returns the innermost owner, which is null when a null entry is on top.
	 */
	private static SiteRef peekSite(ThreadLocal<List<SiteRef>> target)
	{
		List<SiteRef> stack = target.get();
		return stack == null || stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	/**
	 * Overloads of DefaultServerConnection.commandAsync, with the callback index counted from the
	 * parameters. The head holds five parameters (0 to 4) and one session or context type is 5.
	 * The tail's boolean, payload and validator are 6 to 8, putting the callback at 9. Adding
	 * ServerApi and then RequestContext moves it to 10 and 11. The last shape has the head,
	 * OperationContext, boolean and MessageSequences, giving 8.
	 */
	private InterceptionDefinition[] createCommandDefinitions()
	{
		String signatureHead = "(Ljava/lang/String;Lorg/bson/BsonDocument;Lorg/bson/FieldNameValidator;Lcom/mongodb/ReadPreference;Lorg/bson/codecs/Decoder;";
		String signatureTail = "ZLcom/mongodb/internal/connection/SplittablePayload;Lorg/bson/FieldNameValidator;";
		return new InterceptionDefinition[] {
				createCommandAsyncDefinition(signatureHead
						+ "Lcom/mongodb/internal/session/SessionContext;"
						+ signatureTail, 9),
				createCommandAsyncDefinition(signatureHead
						+ "Lcom/mongodb/internal/session/SessionContext;Lcom/mongodb/ServerApi;"
						+ signatureTail, 10),
				createCommandAsyncDefinition(signatureHead
						+ "Lcom/mongodb/internal/session/SessionContext;Lcom/mongodb/ServerApi;Lcom/mongodb/RequestContext;"
						+ signatureTail, 11),
				createCommandAsyncDefinition(signatureHead
						+ "Lcom/mongodb/internal/binding/BindingContext;"
						+ signatureTail, 9),
				createCommandAsyncDefinition(signatureHead
						+ "Lcom/mongodb/internal/connection/OperationContext;"
						+ signatureTail, 9),
				createCommandAsyncDefinition(signatureHead
						+ "Lcom/mongodb/internal/connection/OperationContext;ZLcom/mongodb/internal/connection/MessageSequences;", 8) };
	}

	/**
	 * Completes the signature with the callback type and a void return. It captures argument 1,
	 * the command document, together with the callback, and routes to retrieveAsync4.
	 */
	private InterceptionDefinition createCommandAsyncDefinition(
			String signature, int callbackParam)
	{
		return new InterceptionDefinition(
				"com.mongodb.internal.connection.DefaultServerConnection",
				"commandAsync",
				signature + "Lcom/mongodb/internal/async/SingleResultCallback;)V",
				14336L)
				.captureArguments(new int[] { 1, callbackParam })
				.handler("retrieveAsync4")
				.setCallbackParameter(callbackParam)
				.setGroup(InterceptionGroup.MONGO_4_ASYNC);
	}

	/**
	 * executeAsync of each internal operation class. Write-binding operations use
	 * selectorSignature and read-binding ones use readSignature; AggregateToCollectionOperation is
	 * listed under both. Only the callback argument is captured.
	 */
	private InterceptionDefinition[] createOperationDefinitions(
			String selectorSignature, String readSignature, int callbackParam)
	{
		final long options = 34359763200L;
		final int[] callbackArgument = new int[] { callbackParam };
		return new InterceptionDefinition[] {
				new InterceptionDefinition(
						"com.mongodb.internal.operation.DropDatabaseOperation",
						EXECUTE_ASYNC_METHOD,
						selectorSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("dbOpAsync_drop")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.CreateViewOperation",
						EXECUTE_ASYNC_METHOD,
						selectorSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("dbOpAsync_createView")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.CreateCollectionOperation",
						EXECUTE_ASYNC_METHOD,
						selectorSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("dbOpAsync_createCollection")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.MixedBulkWriteOperation",
						EXECUTE_ASYNC_METHOD,
						selectorSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("bulkAsync4")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.ClientBulkWriteOperation",
						EXECUTE_ASYNC_METHOD,
						selectorSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("clientBulkAsync4")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.CreateIndexesOperation",
						EXECUTE_ASYNC_METHOD,
						selectorSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("createIndexes4")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.BaseFindAndModifyOperation",
						EXECUTE_ASYNC_METHOD,
						selectorSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("findAndModify4")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.FindOperation",
						EXECUTE_ASYNC_METHOD,
						readSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("find4")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.CountOperation",
						EXECUTE_ASYNC_METHOD,
						readSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("count4")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.MapReduceWithInlineResultsOperation",
						EXECUTE_ASYNC_METHOD,
						readSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("mapInline4")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.MapReduceToCollectionOperation",
						EXECUTE_ASYNC_METHOD,
						selectorSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("mapCollection4")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.AggregateOperationImpl",
						EXECUTE_ASYNC_METHOD,
						readSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("aggregate4")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.AggregateToCollectionOperation",
						EXECUTE_ASYNC_METHOD,
						selectorSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("aggregateCollection4")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.AggregateToCollectionOperation",
						EXECUTE_ASYNC_METHOD,
						readSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("aggregateCollection4")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.DistinctOperation",
						EXECUTE_ASYNC_METHOD,
						readSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("distinct4")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.CommandReadOperation",
						EXECUTE_ASYNC_METHOD,
						readSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("commandRead4")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.CommandWriteOperation",
						EXECUTE_ASYNC_METHOD,
						selectorSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("commandWrite4")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.DropIndexOperation",
						EXECUTE_ASYNC_METHOD,
						selectorSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("dropIndex4")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.RenameCollectionOperation",
						EXECUTE_ASYNC_METHOD,
						selectorSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("renameCollection4")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.DropCollectionOperation",
						EXECUTE_ASYNC_METHOD,
						selectorSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("dropCollection4")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.CountDocumentsOperation",
						EXECUTE_ASYNC_METHOD,
						readSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("countDoc43")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.EstimatedDocumentCountOperation",
						EXECUTE_ASYNC_METHOD,
						readSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("countEst43")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.ListIndexesOperation",
						EXECUTE_ASYNC_METHOD,
						readSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("listIndexes4")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.ListCollectionsOperation",
						EXECUTE_ASYNC_METHOD,
						readSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("dbOperation4_listCollections")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.ListDatabasesOperation",
						EXECUTE_ASYNC_METHOD,
						readSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("dbOperation4_listDatabases")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.TransactionOperation",
						EXECUTE_ASYNC_METHOD,
						selectorSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("transaction4")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC),
				new InterceptionDefinition(
						"com.mongodb.internal.operation.AbstractWriteSearchIndexOperation",
						EXECUTE_ASYNC_METHOD,
						selectorSignature,
						options)
						.captureArguments(callbackArgument)
						.handler("searchIndex4")
						.setCallbackParameter(callbackParam)
						.setGroup(InterceptionGroup.MONGO_4_ASYNC) };
	}

	/**
	 * Emits a TYPE_ASYNC_START event for an operation that yields a cursor, owned by the innermost
	 * sync site. The callback is left alone when there is no call state, no callback, or the
	 * callback is already wrapped.
	 */
	public Object onAsyncCallbackStart(CollectionContextProvider context,
			Object operation, Object callback) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		CallState site = currentCallState();
		if (site == null || callback == null || callback instanceof WrappedListener)
			return callback;
		String statement = context.getCursorNamespace(operation);
		// An operation whose accessor reports no cursor namespace gets no event. Neither does one
		// already marked by onCommandStart or onCommandStartAlt, which would otherwise be counted
		// twice.
		if (statement == null || handledObjects.containsKey(operation))
			return callback;
		return sendEvent(site, context, statement, "", TYPE_ASYNC_START,
				callback);
	}

	/**
	 * The listIndexes result is a cursor, so the event goes through sendCommandEvent and shares an
	 * async site with the cursor's later fetches.
	 */
	public Object onListIndexes(CollectionContextProvider context,
			Object operation, Object callback) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		return sendCommandEvent(site, context, context.getListIndexesNamespace(operation),
				"listIndexes", callback);
	}

	/**
	 * Tells the registry that the intercepted method has returned. Each end method from here down
	 * does only this.
	 */
	public void flushPendingSites()
	{
		notifyProbe();
	}

	/**
	 * listCollections and listDatabases return cursors and so go through sendCommandEvent under a
	 * shared async site. Any other command becomes a TYPE_COMMAND event; its sync owner site is
	 * ignored, because sendEventWithSite uses an owner only for TYPE_ASYNC_START.
	 */
	public Object runCommand(String type, CollectionContextProvider context,
			Object operation, Object callback) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		if (type.equals("listCollections") || type.equals("listDatabases"))
			return sendCommandEvent(site, context, "$cmd", type, callback);
		return sendEvent(site, context, "$cmd", type, TYPE_COMMAND, callback);
	}

	public void endRunCommand()
	{
		notifyProbe();
	}

	public Object onTransaction(CollectionContextProvider context,
			Object operation, Object callback) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		// The command is chosen by the operation's simple class name. Any class other than
		// CommitTransactionOperation counts as abortTransaction. So does a null operation, though
		// requireSite then returns the callback without an event.
		String command = operation != null
				&& operation.getClass().getSimpleName()
						.equals("CommitTransactionOperation") ? "commitTransaction"
				: "abortTransaction";
		return runCommand(command, context, operation, callback);
	}

	public void endTransaction()
	{
		notifyProbe();
	}

	public Object onSearchIndex(CollectionContextProvider context,
			Object operation, Object callback) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		String className = operation.getClass().getSimpleName();
		// Maps the simple class name to the command text. Classes other than the create and drop
		// search index operations are reported as updateSearchIndex.
		String command = className.equals("CreateSearchIndexesOperation") ? "createSearchIndexes"
				: className.equals("DropSearchIndexOperation") ? "dropSearchIndex"
						: "updateSearchIndex";
		return sendEvent(site, context, context.getSearchIndexNamespace(operation),
				command, TYPE_COMMAND, callback);
	}

	public void endSearchIndex()
	{
		notifyProbe();
	}

	/**
	 * Takes the innermost sync owner site, which sendEventWithSite uses only for TYPE_ASYNC_START
	 * events.
	 */
	private Object sendEvent(CallState site, CollectionContextProvider context,
			String namespace, String description, int type, Object callback)
			throws IllegalAccessException, NoSuchFieldException,
			NoSuchMethodException
	{
		SiteRef ownerSite = peekSite(syncSiteStack);
		return sendEventWithSite(site, context, namespace, description, type,
				callback, ownerSite);
	}

	/**
	 * Builds one string from the metadata prefix for the type (or nothing without metadata), the
	 * namespace and the description, and uses it as both texts of an AsyncSite. Wrapping as
	 * TYPE_FINISH makes onAsyncCallbackEnd store the event at most once.
	 */
	private Object sendEventWithSite(CallState site, CollectionContextProvider context,
			String namespace, String description, int type, Object callback,
			SiteRef ownerSite) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		StringBuilder siteString = hasEventMeta() ? new StringBuilder(
				metaData.getEventMetaData().getPrefix(type))
				: new StringBuilder();
		appendNamespace(context, namespace, siteString);
		siteString.append(description);
		String siteDescription = siteString.toString();
		AsyncSite event = new AsyncSite(type, siteDescription,
				siteDescription);
		// A cursor-starting event joins its owner site and is timestamped only while that site
		// belongs to the current epoch. Any other event, or an owner left over from an earlier
		// recording, is attached on its own.
		if (type == TYPE_ASYNC_START && ownerSite != null && ownerSite.epoch == recordingEpoch)
		{
			site.callTree.fillAsync(ownerSite.site, event, 4096);
			event.setTimeStampMicro(Agent.getCounter());
		}
		else
			site.callTree.fillAsync(event, 4096);
		return emitAsync(callback, context, event, null, TYPE_FINISH);
	}

	/**
	 * Same text as sendEventWithSite with the TYPE_COMMAND prefix, but placed under an async site
	 * so that the returned cursor can be linked to it.
	 */
	private Object sendCommandEvent(CallState site, CollectionContextProvider context,
			String namespace, String siteDescription, Object callback)
			throws IllegalAccessException, NoSuchFieldException,
			NoSuchMethodException
	{
		StringBuilder siteString = hasEventMeta() ? new StringBuilder(
				metaData.getEventMetaData().getPrefix(TYPE_COMMAND))
				: new StringBuilder();
		appendNamespace(context, namespace, siteString);
		siteString.append(siteDescription);
		String fullDescription = siteString.toString();
		return sendEventWithCursor(site, context, new AsyncSite(TYPE_COMMAND, fullDescription, fullDescription), callback);
	}

	/**
	 * Reuses the innermost async owner if it is from the current epoch; otherwise it opens a new
	 * async site in the call tree. The event is attached under that site and timestamped. The
	 * callback is wrapped as type 5 with a CallbackState, so that on success onAsyncCallbackEnd
	 * links the returned object to the site and later getMore calls land there.
	 */
	private Object sendEventWithCursor(CallState site, CollectionContextProvider context,
			MongoEvent event, Object callback) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		SiteRef ownerSite = peekSite(asyncSiteStack);
		if (ownerSite == null || ownerSite.epoch != recordingEpoch)
		{
			ownerSite = new SiteRef(site.callTree.createAsyncSite(false, true,
					4096), recordingEpoch);
		}
		site.callTree.fillAsync(ownerSite.site, event, 4096);
		event.setTimeStampMicro(Agent.getCounter());
		return emitAsync(callback, context, event,
				new CallbackState(context, ownerSite), 5);
	}

	/**
	 * Builds a TYPE_OTHER event for the namespace and query and sends it through
	 * sendEventWithCursor. The description passed in has no arguments; createSiteForEvent adds the
	 * argument form when recordArguments is set.
	 */
	private Object sendDerivedEvent(CallState site,
			CollectionContextProvider context, Object namespace,
			String siteDescription, Object query, Object callback)
			throws IllegalAccessException, NoSuchFieldException,
			NoSuchMethodException
	{
		return sendEventWithCursor(site, context, createSiteForEvent(context, namespace,
				siteDescription, query, TYPE_OTHER,
				buildDescription(context, namespace,
						siteDescription, query,
						TYPE_OTHER, false)), callback);
	}

	/**
	 * Returns null or empty input unchanged; otherwise it returns a new array with each index plus
	 * one, so {0, 3} becomes {1, 4}.
	 */
	private int[] shiftIndices(int[] indices)
	{
		if (indices == null || indices.length == 0)
			return indices;
		int[] result = new int[indices.length];
		for (int i = 0; i < result.length; i++)
			result[i] = indices[i] + 1;
		return result;
	}

	/**
	 * Stores the event parked under this key by a type 1 wrapper. Removing it first means it is
	 * recorded at most once. Nothing happens when not recording or when nothing is parked.
	 */
	public void completeAsyncSite(Object callback)
	{
		if (!recording)
			return;
		MongoEvent event = pendingEvents.remove(callback);
		if (event != null)
			storeSite(registry(), event);
	}

	/**
	 * The result and error paths differ only in the wrapper type, 2 or 3, handed to
	 * finishAsyncSite.
	 */
	public Object onAsyncSiteResult(MongoAccessor context, Object owner,
			Object listener) throws NoSuchFieldException,
			IllegalAccessException, NoSuchMethodException
	{
		return finishAsyncSite(context, owner, listener, 2);
	}

	public Object onAsyncSiteError(MongoAccessor context, Object owner, Object listener)
			throws NoSuchFieldException, IllegalAccessException,
			NoSuchMethodException
	{
		return finishAsyncSite(context, owner, listener, 3);
	}

	/**
	 * Reads the parked event for the owner without removing it, restarts its async time and wraps
	 * the listener with the owner as data. A type 2 completion can later remove and store the
	 * event under that owner.
	 */
	private Object finishAsyncSite(MongoAccessor context, Object owner,
			Object listener, int siteType) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		if (!recording)
			return listener;
		MongoEvent event = pendingEvents.get(owner);
		if (event == null)
			return listener;
		ZendeNoThreadManager.restartAsyncTime(event);
		return emitAsync(listener, context, event, owner, siteType);
	}

	/**
	 * A missing filter becomes an empty string so the description still builds. The type 0 wrapper
	 * stores the event as soon as the callback runs.
	 */
	public Object onMapReduce(MongoAccessor context, Object operation, Object callback)
			throws NoSuchFieldException, IllegalAccessException,
			NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		String namespace = context.getMapReduceNamespace(operation);
		if (namespace == null)
			return callback;
		Object query = context.getMapReduceFilter(operation);
		String description = "mapReduce";
		if (query == null)
			query = "";
		MongoEvent event = createSiteForEvent(context, namespace, description,
				query, TYPE_OTHER, buildDescription(
						context, namespace, description,
						query, TYPE_OTHER, false));
		site.callTree.fillAsync(event, 4096);
		return emitAsync(callback, context, event, null, 0);
	}

	public void endMapReduce()
	{
		notifyProbe();
	}

	/**
	 * Builds an aggregate event and wraps the callback as type 0. An operation with no aggregate
	 * namespace is left unwrapped.
	 */
	public Object onProbeFind(QueryContext context, Object operation,
			Object callback) throws NoSuchFieldException,
			IllegalAccessException, NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		MongoEvent event = aggregateSite(context, operation);
		if (event == null)
			return callback;
		site.callTree.fillAsync(event, 4096);
		return emitAsync(callback, context, event, null, 0);
	}

	public void endFind()
	{
		notifyProbe();
	}

	/**
	 * Returns null when the accessor finds no aggregate namespace. A null pipeline becomes an
	 * empty string.
	 */
	private MongoEvent aggregateSite(QueryContext context, Object operation)
	{
		String namespace = context.getAggregateNamespace(operation);
		if (namespace == null)
			return null;
		Object selector = context.getAggregatePipeline(operation);
		String description = "";
		if (selector == null)
			selector = "";
		return createSiteForEvent(context, namespace, description,
				selector, TYPE_OTHER, buildDescription(context,
						namespace, description, selector, TYPE_OTHER,
						false));
	}

	/**
	 * Wraps as type 1. When the callback runs, the event is parked in pendingEvents under the
	 * object it returned instead of being stored, until completeAsyncSite or a type 2 completion
	 * stores it.
	 */
	public Object onAggregate(QueryContext context, Object operation,
			Object callback) throws NoSuchFieldException,
			IllegalAccessException, NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		MongoEvent event = iterableSite(context, operation);
		if (event == null)
			return callback;
		site.callTree.fillAsync(event, 4096);
		return emitAsync(callback, context, event, null, 1);
	}

	public void endDistinct()
	{
		notifyProbe();
	}

	/**
	 * Picks the accessor calls by the runtime class name's suffix: find, aggregate, map-reduce or
	 * distinct. Any other class keeps a null namespace and yields null. Distinct adds the field
	 * name, as in 'distinct name', or just 'distinct' when the name is null.
	 */
	private MongoEvent iterableSite(QueryContext context, Object operation)
	{
		String className = operation.getClass().getName();
		String namespace = null;
		Object query = null;
		String description = "";
		if (className.endsWith("FindIterableImpl"))
		{
			namespace = context.getFindNamespace(operation);
			query = context.getFindFilter(operation);
			description = "find";
		}
		else if (className.endsWith("AggregateIterableImpl"))
		{
			namespace = context.getAggregateNamespace(operation);
			query = context.getAggregatePipeline(operation);
			description = "";
		}
		else if (className.endsWith("MapReduceIterableImpl"))
		{
			namespace = context.getMapReduceNamespace(operation);
			query = context.getMapReduceFilter(operation);
			description = "mapReduce";
		}
		else if (className.endsWith("DistinctIterableImpl"))
		{
			namespace = context.getDistinctNamespace(operation);
			query = context.getDistinctFilter(operation);
			String keyDescription = context.getDistinctFieldName(operation);
			if (keyDescription != null)
				description = "distinct " + keyDescription;
			else
				description = "distinct";
		}
		
		// A null query becomes an empty string before the description is built.
		if (namespace != null)
		{
			if (query == null)
				query = "";
			return createSiteForEvent(context, namespace, description,
					query, TYPE_OTHER, buildDescription(context,
							namespace, description, query,
							TYPE_OTHER, false));
		}
		return null;
	}

	/**
	 * Command-style aggregate in the $cmd namespace. Without an operationSite the callback comes
	 * back unwrapped.
	 */
	public Object onAggregateCommand(MongoAccessor context, Object operation,
			Object operationSite, Object callback)
			throws NoSuchFieldException, IllegalAccessException,
			NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null || operationSite == null)
			return callback;
		return sendFindOneAndEvent(site, context, "$cmd", "",
				operationSite, TYPE_COMMAND, callback);
	}

	public void endCommand()
	{
		notifyProbe();
	}

	public Object onCommandString(String command, MongoAccessor context,
			Object operation, Object callback) throws NoSuchFieldException,
			IllegalAccessException, NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		StringBuilder builder = hasEventMeta() ? new StringBuilder(
				metaData.getEventMetaData().getPrefix(TYPE_COMMAND))
				: new StringBuilder();
		// Writes the fixed '[$cmd] ' namespace text instead of asking the accessor, unlike
		// onCommandWithBuilder.
		builder.append("[$cmd] ");
		return emitCommandEvent(context, command, callback, site,
				builder);
	}

	public void endCommandBuilder()
	{
		notifyProbe();
	}

	public Object onCommandWithBuilder(String command, MongoAccessor context,
			Object operation, Object callback) throws NoSuchFieldException,
			IllegalAccessException, NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		StringBuilder prefix = hasEventMeta() ? new StringBuilder(
				metaData.getEventMetaData().getPrefix(TYPE_COMMAND))
				: new StringBuilder();
		appendNamespace(context, operation, prefix);
		return emitCommandEvent(context, command, callback, site,
				prefix);
	}

	/**
	 * Appends the command to the prefix and uses the result as both texts of a plain MongoEvent
	 * rather than an AsyncSite. It is wrapped as type 0, so it is stored when the callback runs.
	 */
	private Object emitCommandEvent(MongoAccessor context, String command,
			Object callback, CallState site, StringBuilder prefix)
			throws IllegalAccessException, NoSuchFieldException,
			NoSuchMethodException
	{
		prefix.append(command);
		String siteDescription = prefix.toString();
		MongoEvent event = new MongoEvent(contextImpl, TYPE_COMMAND, siteDescription,
				siteDescription, metaData);
		site.callTree.fillAsync(event, 4096);
		return emitAsync(callback, context, event, null, 0);
	}

	public void endIndexOperation()
	{
		notifyProbe();
	}

	/**
	 * The literal 2 here and 4 in onFindOneAndDelete are event types passed to the description
	 * builders. onFindOneAndEvent takes both name and type from queryOpName and queryOpType
	 * instead.
	 */
	public Object onFindOneAndUpdate(MongoAccessor context, Object operation,
			Object operationSite, Object callback)
			throws NoSuchFieldException, IllegalAccessException,
			NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		return sendFindOneAndEvent(site, context, operation,
				"findOneAndUpdate", operationSite, 2,
				callback);
	}

	public void endDropIndex()
	{
		notifyProbe();
	}

	public Object onFindOneAndReplace(MongoAccessor context, Object operation,
			Object operationSite, Object callback)
			throws NoSuchFieldException, IllegalAccessException,
			NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		return sendFindOneAndEvent(site, context, operation,
				"findOneAndReplace", operationSite,
				2, callback);
	}

	public void endRenameCollection()
	{
		notifyProbe();
	}

	public Object onFindOneAndDelete(MongoAccessor context, Object operation,
			Object operationSite, Object callback)
			throws NoSuchFieldException, IllegalAccessException,
			NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		return sendFindOneAndEvent(site, context, operation,
				"findOneAndDelete", operationSite, 4,
				callback);
	}

	public void endDropCollection()
	{
		notifyProbe();
	}

	public Object onFindOneAndEvent(int type, MongoAccessor context,
			Object operation, Object operationSite, Object callback)
			throws NoSuchFieldException, IllegalAccessException,
			NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		return sendFindOneAndEvent(site, context, operation,
				queryOpName(type), operationSite,
				queryOpType(type), callback);
	}

	public void endCommandStart()
	{
		notifyProbe();
	}

	/**
	 * Shared path of most handlers: builds the event texts from namespace, description and query,
	 * attaches the event to the call tree and wraps the callback as type 0.
	 */
	private Object sendFindOneAndEvent(CallState site, MongoAccessor context,
			Object operation, String description, Object operationSite,
			int type, Object callback) throws NoSuchFieldException,
			IllegalAccessException, NoSuchMethodException
	{
		MongoEvent event = createSiteForEvent(context, operation, description,
				operationSite, type, buildDescription(context,
						operation, description, operationSite, type,
						false));
		site.callTree.fillAsync(event, 4096);
		return emitAsync(callback, context, event, null, 0);
	}

	/**
	 * Bulk write event as a TYPE_QUERY AsyncSite, with the same texts as onClientBulkWrite. It is
	 * wrapped as TYPE_FINISH, so it is stored once when the callback runs.
	 */
	public Object onCreateEvent(CollectionContextProvider context,
			Object operation, Object callback) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		String description = describeBulkWrite(context, operation);
		AsyncSite event = new AsyncSite(TYPE_QUERY, description, description + " "
				+ context.getRequestCount(operation) + " requests");
		site.callTree.fillAsync(event, 4096);
		return emitAsync(callback, context, event, null, TYPE_FINISH);
	}

	public void endCommandStartAlt()
	{
		notifyProbe();
	}

	/**
	 * Classifies the write by the accessor's write type. INSERT counts the documents; BULK_WRITE
	 * keeps TYPE_QUERY with a bulk text; DELETE uses type 4 and any other value type 2. Only a
	 * single delete or update request supplies its filter. For example, a DELETE with one request
	 * uses that request's delete filter, while one with three keeps ''.
	 */
	public Object onInsertRequests(CollectionContextProvider context,
			Object operation, Object callback) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		String namespace = context.getBulkNamespace(operation);
		List requests = context.getWriteRequests(operation);
		String writeType = context.getWriteType(requests);
		Object selector = "";
		int type = TYPE_QUERY;
		boolean insert = writeType.equals("INSERT");
		if (!insert && !writeType.equals("BULK_WRITE"))
		{
			if (writeType.equals("DELETE"))
			{
				type = 4;
				if (requests.size() == 1)
					selector = context.getDeleteFilter(requests.get(0));
			}
			else
			{
				type = 2;
				if (requests.size() == 1)
					selector = context.getUpdateFilter(requests.get(0));
			}
		}
		
		MongoEvent event;
		if (insert)
			event = createSiteFromObject(requests, site,
					newOperationBuilder(namespace, type));
		else if (type == TYPE_QUERY)
		{
			StringBuilder builder = newOperationBuilder(namespace, type);
			builder.append("bulk write operation");
			event = createBulkEvent(requests, builder);
		}
		else
		{
			event = createSiteForEvent(context, namespace, null,
					selector, type, buildDescription(context,
							namespace, null, selector,
							type, false));
		}
		site.callTree.fillAsync(event, 4096);
		return emitAsync(callback, context, event, null, 0);
	}

	/**
	 * Starts the text with the metadata prefix for the type, if any, followed by '[namespace] '.
	 */
	private StringBuilder newOperationBuilder(
			String namespace, int type)
	{
		StringBuilder builder = hasEventMeta() ? new StringBuilder(
				metaData.getEventMetaData().getPrefix(type))
				: new StringBuilder();

		return builder.append('[').append(namespace).append("] ");
	}

	public void endCommandTransaction()
	{
		notifyProbe();
	}

	/**
	 * Index creation has no filter, so an empty string is passed as the query and TYPE_COMMAND as
	 * the type.
	 */
	public Object onCreateIndexes(CollectionContextProvider context,
			Object operation, Object callback) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		Object namespace = context.getCreateIndexesNamespace(operation);
		callback = sendFindOneAndEvent(site, context, namespace,
				"createIndexes", "", TYPE_COMMAND, callback);
		return callback;
	}

	public void endMapReduceOp()
	{
		notifyProbe();
	}

	/**
	 * The find filter and namespace go through sendDerivedEvent, so the find cursor shares an
	 * async site with its later fetches.
	 */
	public Object onFind(CollectionContextProvider context,
			Object operation, Object callback) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		Object query = context.getFindOperationFilter(operation);
		Object namespace = context.getFindOperationNamespace(operation);
		return sendDerivedEvent(site, context, namespace, "find",
				query, callback);
	}

	public void endAggregate()
	{
		notifyProbe();
	}

	/**
	 * Inline map-reduce returns a cursor and, like onFind, goes through sendDerivedEvent.
	 */
	public Object onMapReduceEmit(CollectionContextProvider context,
			Object operation, Object callback) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		Object arg = context.getInlineMapReduceFilter(operation);
		Object namespace = context.getInlineMapReduceNamespace(operation);
		return sendDerivedEvent(site, context, namespace, "mapReduce",
				arg, callback);
	}

	public void endDropIndexes()
	{
		notifyProbe();
	}

	/**
	 * Map-reduce into a collection takes the plain path through sendFindOneAndEvent with type 0,
	 * with no shared async site.
	 */
	public Object onMapReduceCollection(CollectionContextProvider context,
			Object operation, Object callback) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		Object selector = context.getMapReduceOutputFilter(operation);
		Object namespace = context.getMapReduceOutputNamespace(operation);
		return sendFindOneAndEvent(site, context, namespace, "mapReduce",
				selector, 0, callback);
	}

	public void endCreateIndexes()
	{
		notifyProbe();
	}

	/**
	 * Aggregate with a pipeline, sent through sendDerivedEvent with an empty description.
	 */
	public Object onAggregateCollection(CollectionContextProvider context,
			Object operation, Object callback) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		Object arg = context.getAggregateOperationPipeline(operation);
		Object namespace = context.getAggregateOperationNamespace(operation);
		return sendDerivedEvent(site, context, namespace, "",
				arg, callback);
	}

	public void endRenameOp()
	{
		notifyProbe();
	}

	/**
	 * Aggregate writing to a collection: a plain type 0 event with no shared async site.
	 */
	public Object onAggregateIterable(CollectionContextProvider context,
			Object operation, Object callback) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		Object arg = context.getAggregateOutputPipeline(operation);
		Object namespace = context.getAggregateOutputNamespace(operation);
		return sendFindOneAndEvent(site, context, namespace, "",
				arg, 0, callback);
	}

	public void endDropOp()
	{
		notifyProbe();
	}

	/**
	 * Uses the distinct accessors and distinctDescription for the text and, like find, goes
	 * through sendDerivedEvent.
	 */
	public Object onIndexOperation(CollectionContextProvider context,
			Object operation, Object callback)
			throws IllegalAccessException, NoSuchFieldException,
			NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		Object arg = context.getDistinctOperationFilter(operation);
		Object namespace = context.getDistinctOperationNamespace(operation);
		String fieldName = context.getDistinctOperationFieldName(operation);
		String operationDescription = distinctDescription(fieldName);
		return sendDerivedEvent(site, context, namespace,
				operationDescription, arg, callback);
	}

	public void endFindOneAndUpdate()
	{
		notifyProbe();
	}

	/**
	 * Like the rename and drop handlers below, it passes an empty query and TYPE_COMMAND, with
	 * only the namespace and command name in the text.
	 */
	public Object onDropIndex(CollectionContextProvider context,
			Object operation, Object callback) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		Object namespace = context.getDropIndexNamespace(operation);
		return sendFindOneAndEvent(site, context, namespace, "dropIndex",
				"", TYPE_COMMAND, callback);
	}

	public void endCountOp()
	{
		notifyProbe();
	}

	public Object onRenameCollection(CollectionContextProvider context,
			Object operation, Object callback)
			throws IllegalAccessException, NoSuchFieldException,
			NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		Object namespace = context.getRenameCollectionNamespace(operation);
		return sendFindOneAndEvent(site, context, namespace,
				"renameCollection", "", TYPE_COMMAND, callback);
	}

	public void endCountDocumentsOp()
	{
		notifyProbe();
	}

	public Object onDropCollection(CollectionContextProvider context,
			Object operation, Object callback)
			throws IllegalAccessException, NoSuchFieldException,
			NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		Object namespace = context.getDropCollectionNamespace(operation);
		return sendFindOneAndEvent(site, context, namespace, "drop",
				"", TYPE_COMMAND, callback);
	}

	public void endFindOneAndReplace()
	{
		notifyProbe();
	}

	/**
	 * If the wrapped operation yields a cursor, it is marked in handledObjects and sent as
	 * TYPE_ASYNC_START with no owner site. Otherwise it becomes a TYPE_COMMAND event in $cmd, with
	 * the wrapped operation as the query.
	 */
	public Object onCommandStart(CollectionContextProvider context,
			Object operation, Object callback) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		Object arg = context.getWrappedOperation(operation);
		String statement = context.getCursorNamespace(arg);
		if (statement == null)
		{
			callback = sendFindOneAndEvent(site, context, "$cmd",
					null, arg, TYPE_COMMAND, callback);
		}
		else
		{
			// Marking before sending keeps onAsyncCallbackStart from emitting a second event for
			// the same wrapped operation.
			handledObjects.put(arg, Boolean.TRUE);
			callback = sendEventWithSite(site, context, statement, "",
					TYPE_ASYNC_START, callback, null);
		}
		return callback;
	}

	public void endFindOneAndModifyOp()
	{
		notifyProbe();
	}

	/**
	 * Same as onCommandStart, but it unwraps through the read-operation accessor.
	 */
	public Object onCommandStartAlt(CollectionContextProvider context,
			Object operation, Object callback) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		Object arg = context.getWrappedReadOperation(operation);
		String statement = context.getCursorNamespace(arg);
		if (statement == null)
		{
			callback = sendFindOneAndEvent(site, context, "$cmd",
					null, arg, TYPE_COMMAND, callback);
		}
		else
		{
			handledObjects.put(arg, Boolean.TRUE);
			callback = sendEventWithSite(site, context, statement, "",
					TYPE_ASYNC_START, callback, null);
		}
		return callback;
	}

	public void endCount()
	{
		notifyProbe();
	}

	/**
	 * The count handlers differ only in their accessor calls; each uses the count description and
	 * TYPE_OTHER.
	 */
	public Object onCount(CollectionContextProvider context,
			Object operation, Object callback) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		Object filter = context.getCountFilter(operation);
		Object namespace = context.getCountNamespace(operation);
		return sendFindOneAndEvent(site, context, namespace, "count", filter,
				TYPE_OTHER, callback);
	}

	public void endEstimatedCount()
	{
		notifyProbe();
	}

	public Object onEstimatedCount(CollectionContextProvider context,
			Object operation, Object callback) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		Object filter = context.getCountDocumentsFilter(operation);
		Object namespace = context.getCountDocumentsNamespace(operation);
		return sendFindOneAndEvent(site, context, namespace, "count", filter,
				TYPE_OTHER, callback);
	}

	public void endCountEstimate()
	{
		notifyProbe();
	}

	public Object onCountDocuments(CollectionContextProvider context,
			Object operation, Object callback) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		Object namespace = context.getEstimatedCountNamespace(operation);
		// No filter is read here; the literal '{}' is used as the query text.
		return sendFindOneAndEvent(site, context, namespace, "count", "{}",
				TYPE_OTHER, callback);
	}

	public void endFindOneAndModify()
	{
		notifyProbe();
	}

	/**
	 * Without a name from the accessor no event is sent. The name picks the filter accessor and
	 * the type: delete uses 4, while replace and update keep 2.
	 */
	public Object onFindOneAndModify(CollectionContextProvider context,
			Object operation, Object callback) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		CallState site = requireSite(operation, callback);
		if (site == null)
			return callback;
		Object filter;
		String name = context.getFindAndModifyName(operation);
		if (name == null)
			return callback;

		int type = 2;
		if (name == "findOneAndDelete")
		{
			type = 4;
			filter = context.getFindAndDeleteFilter(operation);
		}
		else if (name == "findOneAndReplace")
		{
			filter = context.getFindAndReplaceFilter(operation);
		}
		else
		{
			filter = context.getFindAndUpdateFilter(operation);
		}
		Object namespace = context.getFindAndModifyNamespace(operation);
		return sendFindOneAndEvent(site, context, namespace, name, filter,
				type, callback);
	}

	public void endBulkWrite()
	{
		notifyProbe();
	}

	public Object onBulkWriteList(MongoAccessor context, Object namespace,
			List requests, Object callback) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		// There is no operation object here, so requireSite checks the namespace argument for null
		// instead.
		CallState site = requireSite(namespace, callback);
		if (site == null)
			return callback;
		StringBuilder eventMessageDescription = hasEventMeta() ? new StringBuilder(
				metaData.getEventMetaData().getPrefix(TYPE_QUERY))
				: new StringBuilder();
		appendNamespace(context, namespace,
				eventMessageDescription);
		eventMessageDescription.append("bulk write operation");
		MongoEvent event = createBulkEvent(requests,
				eventMessageDescription);
		site.callTree.fillAsync(event, 4096);
		return emitAsync(callback, context, event, null, 0);
	}

	public void endInsert()
	{
		notifyProbe();
	}

	/**
	 * The first text is prefix and namespace; createSiteFromObject adds the document count to the
	 * second.
	 */
	public Object onInsertMany(MongoAccessor context, Object namespace,
			Object requests, Object callback) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		CallState site = requireSite(namespace, callback);
		if (site == null)
			return callback;
		StringBuilder builder = hasEventMeta() ? new StringBuilder(
				metaData.getEventMetaData().getPrefix(TYPE_QUERY))
				: new StringBuilder();
		appendNamespace(context, namespace, builder);
		MongoEvent event = createSiteFromObject(requests, site, builder);
		site.callTree.fillAsync(event, 4096);
		return emitAsync(callback, context, event, null, 0);
	}

	public void endEmit()
	{
		notifyProbe();
	}

	// Wraps the callback so that the event is completed when the callback is invoked
	private static Object emitAsync(Object callback,
			MongoAccessor context, MongoEvent event,
			Object data, int type) throws IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException
	{
		// Without a factory the original callback is returned, so no wrapper exists to complete
		// the event.
		CallbackFactory factory = context.getCallbackFactory();
		if (factory != null)
			return factory.create(callback, event, data,
					type);
		return callback;
	}

	/**
	 * Called when a wrapped callback starts. It pushes an owner site so that popAsyncSiteFinal
	 * pops a matching level: for TYPE_ASYNC_SITE wrappers the site captured by captureAsyncSite,
	 * otherwise the current top again. For the other wrapper types it then completes the event.
	 */
	public void enterCallback(Object callbackObject, Object operation, Object error)
	{
		WrappedListener wrapped = (WrappedListener) callbackObject;
		SiteRef ownerSite = wrapped.__ejt_getType() == TYPE_ASYNC_SITE ? (SiteRef) wrapped.__ejt_getData() : peekSite(asyncSiteStack);
		pushSite(asyncSiteStack, ownerSite);
		if (wrapped.__ejt_getType() != TYPE_ASYNC_SITE)
			onAsyncCallbackEnd(callbackObject, operation, error);
	}
	
	/**
	 * Pops the level pushed by enterCallback, on the same thread, after the callback body.
	 */
	public void popAsyncSiteFinal()
	{
		popSite(asyncSiteStack);
	}

	/**
	 * Completes a wrapped callback's event according to its wrapper type. Without a current call
	 * state nothing is recorded. An error argument that is a Throwable marks the event failed
	 * before any branch.
	 */
	public void onAsyncCallbackEnd(Object callbackObject, Object operation, Object error)
	{
		CallState tls = currentCallState();
		if (tls == null || callbackObject == null)
			return;
		WrappedListener callback = (WrappedListener) callbackObject;
		MongoEvent event = (MongoEvent) callback.__ejt_getPayload();
		if (event != null && error instanceof Throwable)
			event.failed((Throwable) error);
		if (callback.__ejt_getType() == 5)
		{
			CallbackState state = (CallbackState) callback.__ejt_getData();
			SiteRef ownerSite = state.siteRef;
			// A stale owner site or a stale event means the recording switched since the operation
			// started, so nothing is stored.
			if (ownerSite.epoch != recordingEpoch || (event instanceof AsyncSite && ((AsyncSite) event).epoch != recordingEpoch))
				return;
			if (event instanceof AsyncSite && !((AsyncSite) event).completed.compareAndSet(false, true))
				return;
			// Only a successful operation with a real site links the object its accessor finds for
			// the result to the site, so pushAsyncSite finds that site on later fetches.
			if (error == null && ownerSite.site != null)
			{
				Object cursor = state.context.getLinkedObject(operation);
				if (cursor != null)
					sitesByObject.put(cursor, ownerSite);
			}
			// The async time is computed before storeSite, whose recordSite reads the event's
			// time.
			ZendeNoThreadManager.calculateAsyncTime(event);
			storeSite(tls, event);
			return;
		}
		// In this class, TYPE_FINISH payloads come from sendEventWithSite or onCreateEvent and are
		// AsyncSite events. The epoch and completed checks stop stale or repeated invocations from
		// recording.
		if (callback.__ejt_getType() == TYPE_FINISH)
		{
			AsyncSite siteEvent = (AsyncSite) event;
			if (siteEvent.epoch == recordingEpoch && siteEvent.completed.compareAndSet(false, true))
			{
				ZendeNoThreadManager.calculateAsyncTime(siteEvent);
				storeSite(tls, siteEvent);
			}
			return;
		}
		if (event == null)
			return;
		ZendeNoThreadManager.calculateAsyncTime(event);
		switch (callback.__ejt_getType())
		{
			case TYPE_OTHER:
				storeSite(tls, event);
				return;
			// Parks the event under the returned object. A null result leaves the event
			// unrecorded.
			case TYPE_ASYNC_START:
				if (operation != null)
					pendingEvents.put(operation, event);
				return;
			// Only the invocation with a null result removes and stores the event that
			// finishAsyncSite parked under the owner. Calls with a non-null result leave it
			// parked.
			case TYPE_ASYNC_END:
			{
				if (operation != null)
					return;
				MongoEvent query = pendingEvents.remove(callback
						.__ejt_getData());
				if (query != null)
					storeSite(tls, query);
				return;
			}
		}
	}

	/**
	 * Records the event before releasing it, since recordSite still reads it.
	 */
	protected void storeSite(CallState tls, MongoEvent event)
	{
		recordSite(tls, event);
		contextImpl.releaseEvent(event);
	}

	private void notifyProbe()
	{
		registry().complete(this);
	}

	/**
	 * Guard shared by the async handlers. It returns null, meaning leave the callback alone, when
	 * there is no active call state or no operation. It also returns null when the callback is
	 * already a WrappedListener, which stops nested intercepted methods from wrapping the same
	 * callback twice.
	 */
	private CallState requireSite(Object operation, Object callback)
	{
		CallState site = currentCallState();
		if (site == null || !site.isActive() || operation == null
				|| callback instanceof WrappedListener)
			return null;
		return site;
	}

	/**
	 * Turns a finished MongoEvent into a call tree event with the event's description. It adds the
	 * event's time and primary count to the sums read by fillTelemetryData.
	 */
	@Override
	protected void recordSite(CallState tls, MongoEvent site)
	{
		ProbeEvent event = contextImpl.createEvent(tls.callTree, site,
				site.getGroupKey(), null);
		event.setDescription(contextImpl, site.getDescription());
		contextImpl.addEvent(tls.callTree, event);
		long timeToFirstResult = site.getTime(4);
		totalTime.add(timeToFirstResult);
		primaryCount.add(site.getPrimaryCount());
	}

	@Override
	protected void completeSite(CallState tls, MongoEvent site)
	{
		contextImpl.completeEvent(tls.callTree, site);
	}

	/**
	 * With TYPE_OTHER the first text gets ' other operations' appended, and the second text gets
	 * the hash when one is given. For example, '[db.c] find' with hash '{x: 1}' gives '[db.c] find
	 * other operations' and '[db.c] find{x: 1}'. The event is also stored on the call state.
	 */
	@Override
	protected MongoEvent createSite(CallState tls, Object hash,
			StringBuilder description, int type)
	{
		String eventDescription;
		if (type == TYPE_OTHER)
			eventDescription = description.toString()
					+ " other operations";
		else
			eventDescription = description.toString();
		String siteDescription;
		if (hash != null)
			description.append(hash);
		siteDescription = description.toString();
		MongoEvent event = new MongoEvent(contextImpl, type,
				eventDescription, siteDescription, metaData);
		tls.event = event;
		return event;
	}

	/**
	 * The first text is the prefix alone and the second adds the object count. For example, prefix
	 * '[db.c] ' and a list of 3 give '[db.c] 3 objects'. The event is also stored on the call
	 * state.
	 */
	@Override
	protected MongoEvent createSiteFromObject(Object documents,
			CallState tls, StringBuilder prefix)
	{
		String eventMessageDescription = prefix.toString();
		prefix.append(countRequests(documents)).append(
				" objects");
		MongoEvent site = new MongoEvent(contextImpl, TYPE_QUERY,
				eventMessageDescription, prefix.toString(), metaData);
		tls.event = site;
		return site;
	}

	/**
	 * null counts as 0, a List as its size, and any other object as 1.
	 */
	private int countRequests(Object requests)
	{
		if (requests != null)
		{
			if (requests instanceof List)
				return ((List) requests).size();
			return 1;
		}
		return 0;
	}

	/**
	 * Same as createSiteForEvent, but it also stores the event on the call state.
	 */
	@Override
	protected MongoEvent createSiteWithEvent(CallState tls, MongoAccessor context,
			Object namespace, String operation, Object query,
			int type, String description)
	{
		MongoEvent result = createSiteForEvent(context, namespace, operation,
				query, type, description);
		tls.event = result;
		return result;
	}

	/**
	 * The first text is the description passed in, built without arguments. When recordArguments
	 * is set, the second is rebuilt by buildDescription with its last flag true; otherwise both
	 * texts are equal.
	 */
	private MongoEvent createSiteForEvent(MongoAccessor context, Object namespace,
			String operation, Object query, int type,
			String description)
	{
		String eventDescription;
		if (recordArguments)
			eventDescription = buildDescription(context, namespace, operation,
					query, type, true);
		else
			eventDescription = description;
		return new MongoEvent(contextImpl, type, description,
				eventDescription, metaData);
	}

	@Override
	protected MongoEvent createBulkSite(List requests, CallState tls,
			StringBuilder description)
	{
		MongoEvent site = createBulkEvent(requests, description);
		tls.event = site;
		return site;
	}

	/**
	 * The first text stops before the count, and the second adds ' N requests', for example
	 * '[db.c] bulk write operation 3 requests'. A null list counts as 0.
	 */
	private MongoEvent createBulkEvent(List requests,
			StringBuilder description)
	{
		String siteDescription = description.toString();
		description.append(' ');
		description.append(requests == null ? 0 : requests.size()).append(" requests");
		return new MongoEvent(contextImpl, TYPE_QUERY, siteDescription,
				description.toString(), metaData);
	}
}
