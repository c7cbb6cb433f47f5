package com.zendeno.agent;

import com.mongodb.MongoNamespace;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Aggregates;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Updates;
import com.mongodb.client.model.bulk.ClientNamespacedWriteModel;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.MongoVersion;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.bson.Document;
import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The MongoDB program: against mongo-java-server on loopback, the sync driver runs on collection
 * "sync" and the reactive driver on collection "reactive": inserts, a find with a filter (the
 * reactive one in batches of 2, so its cursor gets more), an update, a delete, an aggregate, both
 * counts, a distinct and an index; the reactive driver also lists the collections and drops
 * database "scratch". Then an insert of a duplicate key on a unique index fails (collection
 * "unique", both drivers), the reactive driver counts that collection, and the sync client's bulk
 * write fails, a command the server lacks.
 * Run it under the agent stand-in with the MongoDB probe enabled (README).
 */
public class MongoProgram {
    public static void main(String[] args) throws Exception {
        MongoServer server = server();
        String uri = "mongodb://127.0.0.1:" + server.bind().getPort();
        try (MongoClient client = MongoClients.create(uri);
             com.mongodb.reactivestreams.client.MongoClient reactive =
                     com.mongodb.reactivestreams.client.MongoClients.create(uri)) {
            MongoCollection<Document> c = client.getDatabase("db").getCollection("sync");
            c.insertOne(new Document("x", 1));
            c.insertMany(List.of(new Document("x", 2), new Document("x", 3)));
            c.find(Filters.eq("x", 1)).first();
            c.updateOne(Filters.eq("x", 2), Updates.set("y", 1));
            c.deleteMany(Filters.gt("x", 2));
            c.aggregate(List.of(Aggregates.match(Filters.eq("x", 1)))).first();
            c.countDocuments(Filters.eq("x", 1));
            c.estimatedDocumentCount();
            c.distinct("x", Filters.exists("y"), Integer.class).first();
            c.createIndex(Indexes.ascending("y"));

            com.mongodb.reactivestreams.client.MongoCollection<Document> r =
                    reactive.getDatabase("db").getCollection("reactive");
            await(r.insertOne(new Document("x", 1)));
            await(r.insertMany(List.of(new Document("x", 2), new Document("x", 3), new Document("x", 4))));
            System.out.println("reactive find: " + await(r.find(Filters.gt("x", 0)).batchSize(2)).size() + " documents");
            await(r.updateOne(Filters.eq("x", 2), Updates.set("y", 1)));
            await(r.deleteMany(Filters.gt("x", 3)));
            await(r.aggregate(List.of(Aggregates.match(Filters.eq("x", 1)))));
            await(r.countDocuments(Filters.eq("x", 1)));
            await(r.estimatedDocumentCount());
            await(r.distinct("x", Filters.exists("y"), Integer.class));
            await(r.createIndex(Indexes.ascending("y")));
            await(reactive.getDatabase("db").listCollectionNames());
            await(reactive.getDatabase("scratch").drop());

            MongoCollection<Document> unique = client.getDatabase("db").getCollection("unique");
            unique.createIndex(Indexes.ascending("k"), new IndexOptions().unique(true));
            unique.insertOne(new Document("k", 1));
            try {
                unique.insertOne(new Document("k", 1));
            } catch (RuntimeException e) {
                System.out.println("sync duplicate key: " + e.getMessage());
            }
            com.mongodb.reactivestreams.client.MongoCollection<Document> reactiveUnique =
                    reactive.getDatabase("db").getCollection("unique");
            try {
                await(reactiveUnique.insertOne(new Document("k", 1)));
            } catch (RuntimeException e) {
                System.out.println("reactive duplicate key: " + e.getMessage());
            }
            // recorded as usual after the failures
            await(reactiveUnique.estimatedDocumentCount());
            // the client bulk write command (MongoDB 8) is one the server lacks
            try {
                client.bulkWrite(List.of(ClientNamespacedWriteModel.insertOne(new MongoNamespace("db", "sync"),
                        new Document("x", 5))));
            } catch (RuntimeException e) {
                System.out.println("client bulk write: " + e.getMessage());
            }
        } finally {
            server.shutdownNow();
        }
    }

    /**
     * An in-process server with a memory backend that reports MongoDB 4.2 (wire version 8), which
     * the 5.x drivers want; not yet bound.
     */
    static MongoServer server() {
        return new MongoServer(new MemoryBackend().version(new MongoVersion() {
            public List<Integer> getVersionArray() {
                return List.of(4, 2, 0);
            }

            public int getWireVersion() {
                return 8;
            }
        }));
    }

    /**
     * The elements the publisher gives, once it completes; its error is thrown.
     */
    static <T> List<T> await(Publisher<T> publisher) throws Exception {
        List<T> elements = new ArrayList<>();
        CompletableFuture<List<T>> done = new CompletableFuture<>();
        publisher.subscribe(new Subscriber<T>() {
            public void onSubscribe(Subscription subscription) {
                subscription.request(Long.MAX_VALUE);
            }

            public void onNext(T element) {
                elements.add(element);
            }

            public void onError(Throwable t) {
                done.completeExceptionally(t);
            }

            public void onComplete() {
                done.complete(elements);
            }
        });
        try {
            return done.get(10, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : e;
        }
    }
}
