/*
 * Builds an index that links each instance of a matching class (an accessor) to the objects
 * reachable through a collection that one of its fields leads to. build takes each class from the
 * profile and picks the first ReferenceKind whose matchRule accepts it. applyRule then follows
 * that rule's field path from every instance, walks the collection's references with the
 * ReferenceWalker and appends the resulting child ids. Per-entry data lives in parallel IntLists
 * indexed by entry number, while all children share one flat list addressed by a start and a
 * count. A counter shared by every walk drives progress reports, and the index owns its lists
 * until close.
 */
package com.zendeno.core.e.index;

import com.zendeno.agent.collections.primitive.IntCollection;
import com.zendeno.agent.collections.primitive.IntCollectionBase;
import com.zendeno.agent.collections.primitive.IntIterator;
import com.zendeno.core.heap.ProfileData;
import com.zendeno.core.heap.StringResolver;
import com.zendeno.core.heapgraph.ReferenceWalker.EdgeSink;
import com.zendeno.core.heap.index.IndexEntry;
import com.zendeno.core.heap.index.IndexVisitor;
import com.zendeno.core.heap.util.ints.IntList;
import com.zendeno.core.model.AttributeValues;
import com.zendeno.core.model.ClassField;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.util.collections.LongLongMap;
import com.zendeno.core.util.collections.ResourceScope;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Entry i is read from entryIndex, childStart, childCount, kindOrdinals and nameIds at position i;
 * applyRule appends to all five together, so they keep equal sizes.
 */
public class AttributeIndex implements AutoCloseable {
    private final IntList entryIndex;
    private final IntList childStart;
    private final IntList childCount;
    /**
     * Flat child storage: entry i owns the slice that starts at childStart[i] and holds
     * childCount[i] values.
     */
    private final IntList childIndex;
    private final IntList kindOrdinals;
    /**
     * String object id used by nameOf, or -1 when the kind has no name path or the path could not
     * be followed.
     */
    private final IntList nameIds;
    /**
     * Counts visited classes, instances and references across one build, so tick can report at
     * fixed intervals.
     */
    private int visitCount;
    /**
     * Set after the first rule with a secondary path, so the static REMOVED marker is collected
     * into the excluded ids only once per build.
     */
    private boolean layerRemoved;

    private AttributeIndex() {
        IntList entries = null;
        IntList starts = null;
        IntList counts = null;
        IntList children = null;
        IntList kinds = null;
        IntList names = null;
        try {
            entries = new IntList();
            starts = new IntList();
            counts = new IntList();
            children = new IntList();
            kinds = new IntList();
            names = new IntList();
        } catch (RuntimeException | Error e) {
            // release whatever was allocated before the failure
            closeIfPresent(entries);
            closeIfPresent(starts);
            closeIfPresent(counts);
            closeIfPresent(children);
            closeIfPresent(kinds);
            closeIfPresent(names);
            throw e;
        }
        this.entryIndex = entries;
        this.childStart = starts;
        this.childCount = counts;
        this.childIndex = children;
        this.kindOrdinals = kinds;
        this.nameIds = names;
    }

    /**
     * Returns null instead of an empty index, and closes the index on any failure before
     * rethrowing. seenIds and excludedIds live for the whole build, and applyRule fills
     * excludedIds lazily.
     */
    public static AttributeIndex build(ProfileData pd) throws IOException {
        AttributeIndex out = new AttributeIndex();
        try {
            try (ResourceScope seenIds = new ResourceScope()) {
                try (ResourceScope excludedIds = new ResourceScope()) {
                    try (EdgeSink edgeSink = new EdgeSink()) {
                        Iterator<ClassInfo> it = pd.getClassMap().getClasses().classIterator();
                        while (it.hasNext()) {
                            ClassInfo ci = it.next();
                            out.tick(pd);
                            // Only the first kind whose rule matches is used; if applyRule then
                            // skips the class, for example because secondary paths are
                            // unsupported, no later kind is tried.
                            for (ReferenceKind kind : ReferenceKind.values()) {
                                var rule = kind.matchRule(ci);
                                if (rule != null) {
                                    out.applyRule(pd, kind, rule, ci, seenIds, excludedIds, edgeSink);
                                    break;
                                }
                            }
                        }
                        if (out.getEntryCount() != 0)
                            return out;
                        // an index without entries is discarded
                        out.close();
                        return null;
                    }
                }
            }
        } catch (IOException | RuntimeException | Error e) {
            out.close();
            throw e;
        }
    }

    /**
     * For each instance of ci, resolves the collection, collects its children into the shared flat
     * list and records an entry only when at least one child was added. Example: with 3 children
     * already stored and an accessor that yields 2 new ones, the entry gets start 3 and count 2.
     */
    private void applyRule(ProfileData pd, ReferenceKind kind, ReferenceKind.RuleMatch rule, ClassInfo ci, ResourceScope seenIds, ResourceScope excludedIds, EdgeSink edgeSink) throws IOException {
        IntCollection keyIds = ci.getInstanceIds();
        // Classes without instance ids are skipped, as are rules that need a secondary path when
        // the profile cannot provide one.
        if (keyIds == null || rule.getSecondaryPath() != null && !pd.supportsSecondaryPaths()) {
            return;
        }
        if (rule.getSecondaryPath() != null && !this.layerRemoved) {
            markByAttribute(pd, "org.eclipse.jetty.util.Attributes$Layer", "REMOVED", excludedIds);
            this.layerRemoved = true;
        }
        IntIterator it = keyIds.iterator();
        while (it.hasNext()) {
            this.tick(pd);
            var accessorId = it.nextInt();
            var collectionId = findPath(pd, accessorId, rule.getPath(), rule.getOwnerClassName());
            if (collectionId == -1)
                continue;
            // The flat list's size before the walk is where this accessor's slice begins.
            int start = this.childIndex.size();
            if (rule.getSecondaryPath() == null)
                walkChildren(pd, collectionId, kind, accessorId, this.childIndex, seenIds, edgeSink);
            else {
                // A missing secondary collection gives -1, and walkPair then walks only the
                // primary one.
                int secondaryId = findPath(pd, accessorId, rule.getSecondaryPath(), rule.getOwnerClassName());
                walkPair(pd, collectionId, secondaryId, kind, accessorId, this.childIndex, seenIds, excludedIds, edgeSink);
            }
            var count = this.childIndex.size() - start;
            if (count > 0) {
                this.entryIndex.add(accessorId);
                this.childStart.add(start);
                this.childCount.add(count);
                this.kindOrdinals.add(kind.ordinal());
                this.nameIds.add(resolveRuleName(pd, kind, rule, accessorId));
            }
            // children are only deduplicated within one accessor
            seenIds.removeAllValues(this.childIndex.range(start, this.childIndex.size()));
        }
    }

    /**
     * Follows names one field at a time from entryId, each hop starting at the object the previous
     * hop reached. The owner class restricts only the first hop: path [a, b] finds field a
     * declared in ownerClassName or a superclass, then any field b on the object it points to. Any
     * unresolved hop yields -1.
     */
    private static int findPath(ProfileData pd, int entryId, List<String> names, String ownerClassName) throws IOException {
        var id = entryId;
        for (int i = 0; i < names.size(); i++) {
            id = findFirstInSet(pd, id, Set.of(names.get(i)), i == 0 ? ownerClassName : null);
            if (id == -1)
                return -1;
        }
        return id;
    }

    /**
     * Returns the string object id at the end of the kind's name path, or -1 when there is no
     * path, the path cannot be followed, or anything is thrown while following it.
     */
    private int resolveRuleName(ProfileData pd, ReferenceKind kind, ReferenceKind.RuleMatch rule, int entryId) {
        if (kind.getNamePath().isEmpty())
            return -1;
        try {
            return findPath(pd, entryId, kind.getNamePath(), rule.getOwnerClassName());
        } catch (Throwable e) {
            return -1;
        }
    }

    /**
     * Only the value sides of the walked references become children; keys and negative ids are
     * ignored.
     */
    private void walkChildren(ProfileData pd, int collectionId, ReferenceKind kind, int accessorId, IntCollection sink, ResourceScope seenIds, EdgeSink edgeSink) throws IOException {
        pd.getReferenceWalker().walk(collectionId, false, (seq, isKey) -> {
            this.tick(pd);
            if (!isKey && seq >= 0)
                markTarget(pd, kind, accessorId, seq, sink, seenIds);
        }, edgeSink);
    }

    /**
     * Walks a primary and a secondary collection by key. Each key met in the primary walk is
     * registered before its value is checked, so a primary entry whose value is excluded still
     * hides the secondary entry with the same key. Secondary values are added only when their key
     * matches no registered key, either by id or by equal string.
     */
    private void walkPair(ProfileData pd, int collectionId, int secondaryId, ReferenceKind kind, int accessorId, IntCollection sink, ResourceScope seenIds, ResourceScope skipIds, EdgeSink edgeSink) throws IOException {
        try (LongLongNames skipNames = new LongLongNames(pd)) {
            // Holds the most recent key seen, so the value that follows can be paired with it; -1
            // means no key yet, and such values are skipped.
            int[] currentKey = {-1};
            pd.getReferenceWalker().walk(collectionId, false, (seq, isKey) -> {
                this.tick(pd);
                if (isKey) {
                    currentKey[0] = seq;
                } else if (currentKey[0] != -1) {
                    skipNames.register(currentKey[0]);
                    if (!(seq < 0 || isExcluded(pd, seq, skipIds)))
                        markTarget(pd, kind, accessorId, seq, sink, seenIds);
                }
            }, edgeSink);
            if (secondaryId != -1) {
                pd.getReferenceWalker().walk(secondaryId, false, (seq, isKey) -> {
                    this.tick(pd);
                    if (isKey) {
                        currentKey[0] = seq;
                    } else if (!(seq < 0 || currentKey[0] == -1 || skipNames.contains(currentKey[0])))
                        markTarget(pd, kind, accessorId, seq, sink, seenIds);
                }, edgeSink);
            }
        }
    }

    // reports progress every 10000 visited items
    private void tick(ProfileData pd) {
        if (++this.visitCount % 10000 == 0) {
            pd.reportProgress();
        }
    }

    /**
     * If the value's class has a target rule, the child becomes the object reached through one of
     * that rule's field names; otherwise the child is the value itself.
     */
    private static void markTarget(ProfileData pd, ReferenceKind kind, int accessorId, int seq, IntCollection sink, ResourceScope seenIds) throws IOException {
        var entry = kind.getTargetRule(pd.getObject(seq).getClassInfo());
        var targetIdx = (entry == null) ? seq : findIndexOfName(pd, seq, entry.getFieldNames(), entry.getOwnerClassName());
        // Drops unresolved targets, the accessor itself, and any id that seenIds does not accept
        // as new for this accessor.
        if (targetIdx != -1 && targetIdx != accessorId && seenIds.add(targetIdx))
            sink.add(targetIdx);
    }

    /**
     * A value is excluded when markByAttribute collected its id or its class is the Layer$1 type.
     */
    private static boolean isExcluded(ProfileData pd, int seq, ResourceScope ids) throws IOException {
        if (ids.contains(seq))
            return true;
        ClassInfo ci = pd.getObject(seq).getClassInfo();
        return (ci != null && "org.eclipse.jetty.util.Attributes$Layer$1".equals(ci.getName()));
    }

    /**
     * Scans the static values of every class named typeName and adds the non-negative object id
     * held by each reference field called fieldName. Static values are matched to fields by
     * position, so a field index past the end of the value list is skipped.
     */
    private static void markByAttribute(ProfileData pd, String typeName, String fieldName, IntCollection ids) {
        for (Map.Entry<ClassInfo, AttributeValues> e : pd.getClassStatics().entrySet()) {
            ClassInfo ci = e.getKey();
            if (typeName.equals(ci.getName())) {
                List<Object> vals = e.getValue().getValues(pd.getValueContext());
                for (int i = 0; i < ci.getStaticFields().size(); i++) {
                    ClassField f = ci.getStaticFields().get(i);
                    if (fieldName.equals(f.getName()) && f.isReference() && i < vals.size()) {
                        Object v = vals.get(i);
                        if (v instanceof Number) {
                            var seq = ((Number) v).intValue();
                            if (seq >= 0)
                                ids.add(seq);
                        }
                    }
                }
            }
        }
    }

    // Remembers ids; a lookup matches the same id or an id that resolves to an equal string.
    private static class LongLongNames implements AutoCloseable {
        private final ProfileData source;
        /**
         * Maps keyOf(id) to one plus the index in keys of the newest id with that key; a missing
         * key is expected to read as 0, so subtracting 1 gives -1, the end of a chain.
         */
        private final LongLongMap hashIndex;
        private final IntList keys;
        /**
         * chain[i] is the index of the id registered earlier under the same key, or -1, which
         * forms one linked list per key inside the flat lists.
         */
        private final IntList chain;

        private LongLongNames(ProfileData pd) {
            this.source = pd;
            LongLongMap map = null;
            IntList keyList = null;
            IntList chainList = null;
            try {
                map = new LongLongMap(LongLongMap.DEFAULT_MIN_CAPACITY, LongLongMap.DEFAULT_LOAD_FACTOR, true);
                keyList = new IntList();
                chainList = new IntList();
            } catch (RuntimeException | Error e) {
                if (map != null) {
                    map.close();
                }
                closeIfPresent(keyList);
                closeIfPresent(chainList);
                throw e;
            }
            this.hashIndex = map;
            this.keys = keyList;
            this.chain = chainList;
        }

        /**
         * Pushes id onto the front of its key's chain. Example: registering 7 and then 9 under one
         * key stores keys [7, 9] and chain [-1, 0] and maps the key to 2, so lookups visit 9
         * first, then 7.
         */
        private void register(int id) throws IOException {
            var k = keyOf(id);
            var head = (int) this.hashIndex.get(k) - 1;
            this.hashIndex.put(k, this.keys.size() + 1L);
            this.keys.add(id);
            this.chain.add(head);
        }

        /**
         * Walks only the chain for id's key; keys that collide do no harm, because each candidate
         * is compared by id and then by resolved string.
         */
        private boolean contains(int id) throws IOException {
            var name = nameOfId(id);
            for (int i = (int) this.hashIndex.get(keyOf(id)) - 1; i >= 0; i = this.chain.getInt(i)) {
                var registeredId = this.keys.getInt(i);
                if (registeredId == id)
                    return true;
                if (name != null && name.equals(nameOfId(registeredId)))
                    return true;
            }
            return false;
        }

        // ids without a resolvable string get a key derived from the id itself
        private long keyOf(int id) throws IOException {
            var name = nameOfId(id);
            // A resolved string gives its hash in the upper 32 bits XORed with its length, so
            // equal strings share a key; an unresolved id sets the top bit above its unsigned
            // value, so id 5 keeps 5 in the low bits.
            return (name == null) ? (0x8000000000000000L ^ Integer.toUnsignedLong(id)) : ((long) name
                    .hashCode() << 32L ^ name.length());
        }

        private String nameOfId(int seq) throws IOException {
            String s = source.getStringResolver().resolve(seq);
            // StringResolver.ERROR is compared by identity and turned into null.
            return (s == StringResolver.ERROR) ? null : s;
        }


        @Override
        public void close() {
            this.hashIndex.close();
            this.keys.close();
            this.chain.close();
        }
    }


    /**
     * Visits the references of rawIdx and records, for each name, the target of a field with that
     * name declared in ownerClassName or a superclass; a later reference with the same name
     * overwrites an earlier one. visitEntry accepts an object only when its class has fields and
     * ownerClassName occurs in its superclass chain.
     */
    private static int findIndexOfName(ProfileData pd, int rawIdx, List<String> names, String ownerClassName) throws IOException {
        var out = new int[names.size()];
        Arrays.fill(out, -1);
        pd.visitReferences(rawIdx, new IndexVisitor() {
            private ArrayList<ClassField> fields;
            private ClassInfo owner;

            @Override
            public boolean visitEntry(IndexEntry ie) {
                ClassInfo ci = ie.getClassInfo();
                fields = (ci != null) ? ci.getFields() : null;
                owner = AttributeIndex.findOwnerByName(ci, ownerClassName);
                return (this.fields != null && this.owner != null);
            }

            @Override
            public boolean visitReference(int seq, int fieldIdx, boolean synthetic) {
                if (synthetic || seq < 0)
                    return true;
                if (fieldIdx >= this.fields.size())
                    return true;
                final ClassField f = this.fields.get(fieldIdx);
                // A field counts only if the owner class or one of its superclasses declares it;
                // indexOf gives its position in names, or -1.
                var match = AttributeIndex.isInChain(f, this.owner) ? names.indexOf(f.getName()) : -1;
                if (match >= 0)
                    out[match] = seq;
                return true;
            }
        });
        // the earliest name in the list wins
        for (int v : out) {
            if (v != -1)
                return v;
        }
        return -1;
    }

    /**
     * Returns the target of the first reference whose field name is in set, or -1. With
     * ownerClassName null any field qualifies; otherwise the owner class or one of its
     * superclasses must declare the field, and the object's class chain must contain the owner
     * class.
     */
    private static int findFirstInSet(ProfileData pd, int rawIdx, Set<String> set, String ownerClassName) throws IOException {
        int[] out = {-1};
        pd.visitReferences(rawIdx, new IndexVisitor() {
            private ArrayList<ClassField> fields;
            private ClassInfo owner;

            @Override
            public boolean visitEntry(IndexEntry ie) {
                ClassInfo ci = ie.getClassInfo();
                fields = (ci != null) ? ci.getFields() : null;
                owner = AttributeIndex.findOwnerByName(ci, ownerClassName);
                return (this.fields != null && (ownerClassName == null || this.owner != null));
            }

            @Override
            public boolean visitReference(int seq, int fieldIdx, boolean synthetic) {
                if (synthetic || seq < 0)
                    return true;
                if (fieldIdx >= this.fields.size())
                    return true;
                final ClassField f = this.fields.get(fieldIdx);
                if ((owner == null || AttributeIndex.isInChain(f, this.owner)) && set.contains(
                        f.getName())) {
                    out[0] = seq;
                    return false;
                }
                return true;
            }
        });
        return out[0];
    }

    /**
     * Climbs from ci through its superclasses and returns the first class named className, or null
     * when className is null or no class in the chain matches.
     */
    private static ClassInfo findOwnerByName(ClassInfo ci, String className) {
        if (className == null)
            return null;
        for (; ci != null && !className.equals(ci.getName());
             ci = ci.getSuperClass()) ;

        return ci;
    }

    /**
     * Compares the field's declaring class by identity with owner and with each of owner's
     * superclasses.
     */
    private static boolean isInChain(ClassField f, ClassInfo owner) {
        for (; owner != null; owner = owner.getSuperClass()) {
            if (f.getOwner() == owner)
                return true;
        }
        return false;
    }

    public int getEntryCount() {
        return this.entryIndex.size();
    }

    public int getEntry(int i) {
        return this.entryIndex.getInt(i);
    }

    /**
     * rawIdx is an entry number, not an object id; the view reads that entry's start and count
     * each time an iterator is made.
     */
    public IntCollection childrenOf(
            final int rawIdx) {
        return new IntCollectionBase() {
            public IntIterator iterator() {
                int start = AttributeIndex.this.childStart.getInt(rawIdx);
                final int count = AttributeIndex.this.childCount.getInt(rawIdx);
                return new IntIterator() {
                    private int pos;

                    public boolean hasNext() {
                        return (this.pos < count);
                    }

                    public int nextInt() {
                        return AttributeIndex.this.childIndex.getInt(start + this.pos++);
                    }
                };
            }

            public int size() {
                return AttributeIndex.this.childCount.getInt(rawIdx);
            }
        };
    }

    public int getChildCount(int i) {
        return this.childCount.getInt(i);
    }

    public int getChild(int i, int j) {
        return this.childIndex.getInt(this.childStart.getInt(i) + j);
    }

    /**
     * Maps the stored ordinal back to its ReferenceKind constant.
     */
    public ReferenceKind kindOf(int i) {
        return ReferenceKind.values()[this.kindOrdinals.getInt(i)];
    }

    /**
     * Resolves the stored name id to a string; an id of -1, a null or ERROR result, or any
     * exception while resolving yields null.
     */
    public String nameOf(ProfileData pd, int i) {
        int nameId = this.nameIds.getInt(i);
        if (nameId != -1)
            try {
                String s = pd.getStringResolver().resolve(nameId);
                return (s == null || s == StringResolver.ERROR) ? null : s;
            } catch (Throwable throwable) {
            }
        return null;
    }

    /**
     * Releases all six lists; build calls this itself when the result is empty or the build fails.
     */
    @Override
    public void close() {
        this.entryIndex.close();
        this.childStart.close();
        this.childCount.close();
        this.childIndex.close();
        this.kindOrdinals.close();
        this.nameIds.close();
    }

    private static void closeIfPresent(IntList list) {
        if (list != null) {
            list.close();
        }
    }
}
