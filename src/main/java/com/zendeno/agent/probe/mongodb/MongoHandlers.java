/*
 * The handler names of MongoProbe's async interceptions and the probe methods they run, with the
 * callee context of the driver generation. Handlers are bound by what the methods read, not by
 * their names: e.g. countDoc43 runs onEstimatedCount, whose body reads the count-documents
 * operation. A handler name ending in _N passes N (Call.index); one ending in _name passes the
 * command name.
 */
package com.zendeno.agent.probe.mongodb;

import com.zendeno.agent.ProbeCallee;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class MongoHandlers
{
	private static final AbstractMongoProbe.ContextLookup ASYNC4_CONTEXT =
			new AbstractMongoProbe.ContextLookup("com.zendeno.agent.callee.context.mongo.Mongo4AsyncLoaderContextImpl");
	private static final AbstractMongoProbe.ContextLookup ASYNC3_CONTEXT =
			new AbstractMongoProbe.ContextLookup("com.zendeno.agent.callee.context.mongo.Mongo3AsyncLoaderContextImpl");

	private MongoHandlers()
	{
	}

	private static Object callback(ProbeCallee.Call call)
	{
		return call.arguments()[call.arguments().length - 1];
	}

	private static void async4(String name, AbstractMongoProbe.Entry<MongoProbe, CollectionContextProvider> entry, Consumer<MongoProbe> end)
	{
		AbstractMongoProbe.register(MongoProbe.class, name, true, ASYNC4_CONTEXT, entry, (p, c) -> end.accept(p));
	}

	private static void async3(String name, AbstractMongoProbe.Entry<MongoProbe, QueryContext> entry, Consumer<MongoProbe> end)
	{
		AbstractMongoProbe.register(MongoProbe.class, name, end != null, ASYNC3_CONTEXT, entry,
				end == null ? null : (p, c) -> end.accept(p));
	}

	private static <C> void hook(String name, AbstractMongoProbe.ContextLookup lookup, AbstractMongoProbe.Entry<MongoProbe, C> entry,
			BiConsumer<MongoProbe, ProbeCallee.Call> exit)
	{
		AbstractMongoProbe.register(MongoProbe.class, name, false, lookup, entry, exit);
	}

	static void register()
	{
		AbstractMongoProbe.register(MongoProbe.class, "clientBulk", true, AbstractMongoProbe.SYNC_CONTEXT,
				(MongoProbe p, DatabaseContext ctx, ProbeCallee.Call c) -> {
					p.onClientBulkWrite(ctx, c.target());
					return null;
				}, AbstractMongoProbe.syncExit(MongoProbe::endClientBulkWrite));

		// Mongo 4/5: the internal operations' executeAsync, the callback as the last argument
		async4("bulkAsync4", (p, ctx, c) -> p.onInsertRequests(ctx, c.target(), callback(c)), MongoProbe::endBulkWrite);
		async4("clientBulkAsync4", (p, ctx, c) -> p.onCreateEvent(ctx, c.target(), callback(c)), MongoProbe::endBulkWrite);
		async4("createIndexes4", (p, ctx, c) -> p.onCreateIndexes(ctx, c.target(), callback(c)), MongoProbe::endCreateIndexes);
		async4("findAndModify4", (p, ctx, c) -> p.onFindOneAndModify(ctx, c.target(), callback(c)), MongoProbe::endFindOneAndModify);
		async4("find4", (p, ctx, c) -> p.onFind(ctx, c.target(), callback(c)), MongoProbe::endFind);
		async4("count4", (p, ctx, c) -> p.onCount(ctx, c.target(), callback(c)), MongoProbe::endCount);
		async4("mapInline4", (p, ctx, c) -> p.onMapReduceEmit(ctx, c.target(), callback(c)), MongoProbe::endMapReduceOp);
		async4("mapCollection4", (p, ctx, c) -> p.onMapReduceCollection(ctx, c.target(), callback(c)), MongoProbe::endMapReduce);
		async4("aggregate4", (p, ctx, c) -> p.onAggregateCollection(ctx, c.target(), callback(c)), MongoProbe::endAggregate);
		async4("aggregateCollection4", (p, ctx, c) -> p.onAggregateIterable(ctx, c.target(), callback(c)), MongoProbe::endAggregate);
		async4("distinct4", (p, ctx, c) -> p.onIndexOperation(ctx, c.target(), callback(c)), MongoProbe::endDistinct);
		async4("commandRead4", (p, ctx, c) -> p.onCommandStartAlt(ctx, c.target(), callback(c)), MongoProbe::endCommandStartAlt);
		async4("commandWrite4", (p, ctx, c) -> p.onCommandStart(ctx, c.target(), callback(c)), MongoProbe::endCommandStart);
		async4("dropIndex4", (p, ctx, c) -> p.onDropIndex(ctx, c.target(), callback(c)), MongoProbe::endDropIndex);
		async4("renameCollection4", (p, ctx, c) -> p.onRenameCollection(ctx, c.target(), callback(c)), MongoProbe::endRenameCollection);
		async4("dropCollection4", (p, ctx, c) -> p.onDropCollection(ctx, c.target(), callback(c)), MongoProbe::endDropCollection);
		async4("countDoc43", (p, ctx, c) -> p.onEstimatedCount(ctx, c.target(), callback(c)), MongoProbe::endCountDocumentsOp);
		async4("countEst43", (p, ctx, c) -> p.onCountDocuments(ctx, c.target(), callback(c)), MongoProbe::endCountEstimate);
		async4("listIndexes4", (p, ctx, c) -> p.onListIndexes(ctx, c.target(), callback(c)), MongoProbe::endRunCommand);
		async4("transaction4", (p, ctx, c) -> p.onTransaction(ctx, c.target(), callback(c)), MongoProbe::endTransaction);
		async4("searchIndex4", (p, ctx, c) -> p.onSearchIndex(ctx, c.target(), callback(c)), MongoProbe::endSearchIndex);
		for (String command : new String[] { "listCollections", "listDatabases" })
			async4("dbOperation4_" + command, (p, ctx, c) -> p.runCommand(command, ctx, c.target(), callback(c)), MongoProbe::endRunCommand);
		for (String command : new String[] { "drop", "createCollection", "createView" })
			AbstractMongoProbe.register(MongoProbe.class, "dbOpAsync_" + command, true, null, (MongoProbe p, Object none, ProbeCallee.Call c) -> {
				Class<?> type = c.target().getClass();
				Object ctx = (type.getName().startsWith("com.mongodb.async.") ? ASYNC3_CONTEXT : ASYNC4_CONTEXT).get(type);
				return ctx == null ? null : p.onCommandString(command, (MongoAccessor) ctx, c.target(), callback(c));
			}, (p, c) -> p.endCommandBuilder());

		hook("retrieveAsync4", ASYNC4_CONTEXT, (MongoProbe p, CollectionContextProvider ctx, ProbeCallee.Call c) ->
				p.onAsyncCallbackStart(ctx, c.arguments()[0], c.arguments()[1]), null);
		hook("cursorGetMore", null, (p, ctx, c) -> {
			p.pushSyncSite(c.target());
			return null;
		}, (p, c) -> p.popSyncSite());
		hook("changeStreamCursor", ASYNC4_CONTEXT, (MongoProbe p, CollectionContextProvider ctx, ProbeCallee.Call c) -> {
			p.linkCursorSite(ctx, c.target());
			return null;
		}, null);
		hook("resumeCursor", null, (p, ctx, c) -> {
			p.pushAsyncSite(c.target());
			return null;
		}, (p, c) -> p.popAsyncSite());
		hook("resumeBinding", ASYNC4_CONTEXT, (MongoProbe p, CollectionContextProvider ctx, ProbeCallee.Call c) ->
				p.captureAsyncSite(ctx, c.arguments()[0]), null);
		hook("onResult4", null, (p, ctx, c) -> {
			p.enterCallback(c.target(), c.arguments()[0], c.arguments()[1]);
			return null;
		}, (p, c) -> p.popAsyncSiteFinal());

		// Mongo 3: the async collection, database, iterable and cursor methods
		async3("queryOpAsync", (p, ctx, c) -> p.onFindOneAndEvent(c.index(), ctx, c.target(), c.arguments()[0], callback(c)), MongoProbe::endCommandStart);
		async3("bulkAsync", (p, ctx, c) -> p.onBulkWriteList(ctx, c.target(), (List) c.arguments()[0], callback(c)), MongoProbe::endBulkWrite);
		async3("insertAsync", (p, ctx, c) -> p.onInsertMany(ctx, c.target(), c.arguments()[0], callback(c)), MongoProbe::endInsert);
		async3("findOneAndDeleteAsync", (p, ctx, c) -> p.onFindOneAndDelete(ctx, c.target(), c.arguments()[0], callback(c)), MongoProbe::endFindOneAndModify);
		async3("findOneAndReplaceAsync", (p, ctx, c) -> p.onFindOneAndReplace(ctx, c.target(), c.arguments()[0], callback(c)), MongoProbe::endFindOneAndReplace);
		async3("findOneAndUpdateAsync", (p, ctx, c) -> p.onFindOneAndUpdate(ctx, c.target(), c.arguments()[0], callback(c)), MongoProbe::endFindOneAndUpdate);
		for (String command : new String[] { "drop", "createIndex", "createIndexes", "dropIndex", "dropIndexes", "renameCollection" })
			async3("otherOpAsync_" + command, (p, ctx, c) -> p.onCommandWithBuilder(command, ctx, c.target(), callback(c)), MongoProbe::endIndexOperation);
		async3("runCommandAsync", (p, ctx, c) -> p.onAggregateCommand(ctx, c.target(), c.arguments()[0], callback(c)), MongoProbe::endCommand);
		async3("batchCursor", (p, ctx, c) -> p.onAggregate(ctx, c.target(), callback(c)), MongoProbe::endDistinct);
		async3("mrToCollection", (p, ctx, c) -> p.onMapReduce(ctx, c.target(), callback(c)), MongoProbe::endMapReduce);
		async3("aggregateToCollection", (p, ctx, c) -> p.onProbeFind(ctx, c.target(), callback(c)), MongoProbe::endFind);
		async3("nextBatch", (p, ctx, c) -> p.onAsyncSiteResult(ctx, c.target(), callback(c)), null);
		async3("tryNextBatch", (p, ctx, c) -> p.onAsyncSiteError(ctx, c.target(), callback(c)), null);
		hook("closeCursor", null, (p, ctx, c) -> {
			p.completeAsyncSite(c.target());
			return null;
		}, null);
		hook("onResult", null, (p, ctx, c) -> {
			p.onAsyncCallbackEnd(c.target(), c.arguments()[0], c.arguments()[1]);
			return null;
		}, null);
	}
}
