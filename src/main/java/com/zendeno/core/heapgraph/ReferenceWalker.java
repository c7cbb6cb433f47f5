/*
 * Walks the contents of standard Java lists, sets and maps in a heap snapshot, and resolves a
 * reference held by an internal node back to the collection that owns it. walk dispatches on class
 * names in walkKnownCollection to layout-specific visitors that read field values through
 * snapshot.visitReferences and report each element id, flagged as key or not, to a NodeVisitor.
 * resolveReference matches the source field against known node classes, then climbs referrers with
 * findReferrer and findOwner up to the owning collection. Owners found this way are registered
 * with instanceFilter, which walkInstance consults. An EdgeSink carries visited-id sets through
 * hash table walks.
 */
package com.zendeno.core.heapgraph;

import com.zendeno.agent.common.filter.InstanceFilter;
import com.zendeno.agent.common.filter.InstanceFilterImpl;
import com.zendeno.agent.collections.primitive.IntIterator;
import com.zendeno.core.util.collections.IntSet;
import com.zendeno.core.comm.data.heap.HeapRef;
import com.zendeno.core.comm.request.heap.ReferenceQuery;
import com.zendeno.core.heap.ObjectSet;
import com.zendeno.core.heap.ProfileData;
import com.zendeno.core.heap.index.IndexEntry;
import com.zendeno.core.heap.index.IndexVisitor;
import com.zendeno.core.heap.spec.RefSpec;
import com.zendeno.core.heap.util.IntQueue;
import com.zendeno.core.heap.util.ints.IntList;
import com.zendeno.core.model.ClassField;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ObjectInfo;
import com.zendeno.core.model.ObjectKind;
import com.zendeno.core.model.RefKind;
import com.zendeno.core.model.ResolvedRef;
import com.zendeno.core.util.collections.ResourceScope;
import com.zendeno.core.util.collections.SetBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Knows how the standard Java collections and maps represent their content in a heap snapshot. Walks the content of
 * such collections and resolves references from their internal nodes back to the owning collection.
 */
public class ReferenceWalker {

	/**
	 * Number of periodicFlush calls between snapshot.flush calls. The counter lives in the
	 * EdgeSink, so it runs on across every table walked with one sink.
	 */
	private static final int FLUSH_INTERVAL = 10000;
	private static final String LINKED_LIST_CLASS = "java.util.LinkedList";
	private static final String TREE_MAP_CLASS = "java.util.TreeMap";
	private static final String TREE_MAP_ENTRY_CLASS = "java.util.TreeMap$Entry";
	private static final String CONCURRENT_HASH_MAP_CLASS = "java.util.concurrent.ConcurrentHashMap";
	private static final String CONCURRENT_HASH_MAP_TREE_NODE_CLASS = "java.util.concurrent.ConcurrentHashMap$TreeNode";
	private static final String CONCURRENT_HASH_MAP_TREE_BIN_CLASS = "java.util.concurrent.ConcurrentHashMap$TreeBin";
	private static final String CONCURRENT_HASH_MAP_FORWARDING_NODE_CLASS = "java.util.concurrent.ConcurrentHashMap$ForwardingNode";
	private static final String CONCURRENT_HASH_MAP_HASH_ENTRY_CLASS = "java.util.concurrent.ConcurrentHashMap$HashEntry";
	private static final String WEAK_HASH_MAP_ENTRY_CLASS = "java.util.WeakHashMap$Entry";
	private static final String PROPERTIES_CLASS = "java.util.Properties";

	/**
	 * Walked as hash tables by walkKnownCollection and mapped to Kind.HASH_MAP. Properties is
	 * first redirected to its "map" field when it has one.
	 */
	private static final Set<String> HASH_MAP_CLASSES = new HashSet<>(Arrays.asList(
		"java.util.HashMap",
		"java.util.Hashtable",
		"java.util.LinkedHashMap",
		"java.util.Properties",
		"java.util.WeakHashMap",
		"java.util.concurrent.ConcurrentHashMap"
	));

	/**
	 * A resolveReference source field only counts as a map key or value when its defining class is
	 * one of these.
	 */
	private static final Set<String> NODE_CLASSES = new HashSet<>(Arrays.asList(
		"java.util.HashMap$Node",
		"java.util.HashMap$TreeNode",
		"java.util.HashMap$Entry",
		"java.util.Hashtable$Entry",
		"java.util.LinkedHashMap$Entry",
		"java.util.TreeMap$Entry",
		"java.util.MapEntry",
		"java.util.concurrent.ConcurrentHashMap$TreeNode",
		"java.util.concurrent.ConcurrentHashMap$Node",
		"java.util.concurrent.ConcurrentHashMap$HashEntry"
	));

	private static final Set<String> TREE_MAP_CLASSES = Collections.singleton(TREE_MAP_CLASS);

	/**
	 * Holds exact names only, filled by the static block below; kindOf extends it to subclasses by
	 * climbing the superclass chain.
	 */
	private static final Map<String, ClassInfo.Kind> KIND_BY_CLASS = new HashMap<>();

	static {
		HASH_MAP_CLASSES.forEach(s -> KIND_BY_CLASS.put(s, ClassInfo.Kind.HASH_MAP));
		TREE_MAP_CLASSES.forEach(s -> KIND_BY_CLASS.put(s, ClassInfo.Kind.TREE_MAP));
		KIND_BY_CLASS.put(LINKED_LIST_CLASS, ClassInfo.Kind.LINKED_LIST);
	}

	private static final String ROOT_FIELD = "root";
	private static final String VALUE_FIELD = "value";
	private static final String KEY_FIELD = "key";
	private static final String VAL_FIELD = "val";
	private static final String REFERENT_FIELD = "referent";

	/**
	 * Holds value names too, so resolveReference accepts a reference from either the key or the
	 * value field and decides the RefKind afterwards from the matched name.
	 */
	private static final String[] KEY_FIELDS = {KEY_FIELD, VALUE_FIELD, VAL_FIELD};
	/**
	 * Order matters: visitLinkedList tests the slots in this order, and each one selects a
	 * different node layout with its own element field name.
	 */
	private static final String[] LIST_HEAD_FIELDS = {"header", "first", "voidLink"};
	/**
	 * Tested in this order by visitTable; "segments" holds an array of segments, each of which
	 * carries its own "table".
	 */
	private static final String[] TABLE_FIELDS = {"table", "elementData", "segments"};

	/**
	 * resolveReference registers every owner it finds here; walkInstance asks it whether to keep
	 * climbing past a class that is not a known collection.
	 */
	private final InstanceFilter instanceFilter = new InstanceFilterImpl();
	private final ProfileData snapshot;
	/**
	 * Set on the first fixHashChains call so the class hierarchy is rewritten at most once per
	 * walker.
	 */
	private  boolean walked;

	public ReferenceWalker(ProfileData snapshot) {
		this.snapshot = snapshot;
	}

	/**
	 * Climbs superclasses until one is in KIND_BY_CLASS, so a class that extends LinkedHashMap
	 * resolves through LinkedHashMap to HASH_MAP. A null class, or a chain with no known class,
	 * gives NONE.
	 */
	public static ClassInfo.Kind kindOf(ClassInfo classInfo) {
		while (classInfo != null) {
			final ClassInfo.Kind kind = KIND_BY_CLASS.get(classInfo.getName());
			if (kind != null) {
				return kind;
			}
			classInfo = classInfo.getSuperClass();
		}
		return ClassInfo.Kind.NONE;
	}

	/**
	 * The id of the object the named field refers to, or -1 when no reference of that name was
	 * visited.
	 */
	private int findReferencedId(int instanceId, String fieldName) throws IOException {
		return findReferencedIds(instanceId, fieldName)[0];
	}

	/**
	 * Looks up the hash node classes by exact name and passes them to unlinkEntry. On a JDK where
	 * HashMap$TreeNode extends LinkedHashMap$Entry, TreeNode becomes a direct subclass of
	 * HashMap$Node, so isSubclassOf no longer treats it as a LinkedHashMap entry. Synchronized
	 * together with the walked flag, so concurrent callers run the rewrite once.
	 */
	public synchronized void fixHashChains() {
		if (walked) return;
		walked = true;
		ClassInfo hashMapNode = null;
		ClassInfo hashMapTreeNode = null;
		ClassInfo linkedHashMapEntry = null;
		ClassInfo concurrentHashMapNode = null;
		ClassInfo concurrentHashMapTreeNode = null;
		ClassInfo concurrentHashMapTreeBin = null;

		// A class missing from the snapshot leaves its variable null, and unlinkEntry then does
		// nothing for that group.
		Iterator<ClassInfo> iterator = snapshot.getClassMap().getClasses().classIterator();
		while (iterator.hasNext()) {
			ClassInfo classClassInfo = iterator.next();
			String className = classClassInfo.getName();
			if ("java.util.HashMap$Node".equals(className)) {
				hashMapNode = classClassInfo;
			} else if ("java.util.HashMap$TreeNode".equals(className)) {
				hashMapTreeNode = classClassInfo;
			} else if ("java.util.LinkedHashMap$Entry".equals(className)) {
				linkedHashMapEntry = classClassInfo;
			} else if ("java.util.concurrent.ConcurrentHashMap$Node".equals(className)) {
				concurrentHashMapNode = classClassInfo;
			} else if ("java.util.concurrent.ConcurrentHashMap$TreeNode".equals(className)) {
				concurrentHashMapTreeNode = classClassInfo;

			} else if ("java.util.concurrent.ConcurrentHashMap$TreeBin".equals(className)) {
				concurrentHashMapTreeBin = classClassInfo;

			}

		}
		unlinkEntry(hashMapNode, hashMapTreeNode, linkedHashMapEntry);
		unlinkEntry(concurrentHashMapNode, concurrentHashMapTreeNode, concurrentHashMapTreeBin);
	}

	/**
	 * If classInfo is a superclass of classInfo2, makes classInfo the direct superclass of classInfo2 and, in that
	 * case, also of classInfoLink if classInfoLink extends it.
	 */
	protected static void unlinkEntry(ClassInfo classInfo, ClassInfo classInfo2, ClassInfo classInfoLink) {
		if (classInfo == null || classInfo2 == null) {
			return;
		}
		ClassInfo tmp = classInfo2.getSuperClass();
		boolean found = false;
		// Compares ClassInfo instances by identity while climbing, so a match relies on the class
		// map returning one object per class.
		while (tmp != null) {
			if (tmp == classInfo) {
				classInfo2.setSuperClassId(classInfo.getId());
				found = true;
				break;
			}
			tmp = tmp.getSuperClass();
		}
		// classInfoLink is rewired only when classInfo2 matched; otherwise it keeps its hierarchy.
		if (!found || classInfoLink == null) {
			return;
		}
		tmp = classInfoLink.getSuperClass();
		while (tmp != null) {
			if (tmp == classInfo) {
				classInfoLink.setSuperClassId(classInfo.getId());
				return;
			}
			tmp = tmp.getSuperClass();
		}
	}

	/**
	 * Holds object ids read from one hash bucket node, not field positions; -1 means the field was
	 * not seen. hasEntryFields separates real entries from TreeBin and ForwardingNode markers,
	 * which carry no key or value.
	 */
	private static class ChainIndices {

		int keyIndex = -1;
		int valueIndex = -1;
		int nextIndex = -1;
		int nextTableIndex = -1;
		boolean hasEntryFields = false;

	}

	/**
	 * Classifies the node once in visitEntry, then reads its fields. A TreeBin's "first" is stored
	 * as the next node, so the bucket walk continues into the tree nodes' "next" chain. A
	 * ForwardingNode, met during a ConcurrentHashMap resize, yields only nextTable.
	 */
	private ChainIndices readChainIndices(int nodeId) throws IOException {
		final ChainIndices chainIndices = new ChainIndices();
		snapshot.visitReferences(nodeId, new IndexVisitor() {
			ArrayList<ClassField> fields;
			private boolean treeBin;
			private boolean forwardingNode;

			@Override
			public boolean visitEntry(IndexEntry indexEntry) throws IOException {
				if (indexEntry.getClassInfo() != null) {
					fields = indexEntry.getClassInfo().getFields();
					if (indexEntry.getClassInfo().getName().equals("java.util.HashMap$TreeBin") || indexEntry.getClassInfo()
						.getName()
						.equals(CONCURRENT_HASH_MAP_TREE_BIN_CLASS)) {
						treeBin = true;
					} else if (indexEntry.getClassInfo().getName().equals(CONCURRENT_HASH_MAP_FORWARDING_NODE_CLASS)) {
						forwardingNode = true;
					}
				}
				// Returning false when the class has no field list skips every reference, so all
				// slots stay -1.
				return fields != null;
			}

			@Override
			public boolean visitReference(int referencedId, int index, boolean javaId) throws IOException {
				// index is the position in the class's field list, which maps the reference to its
				// field name.
				String fieldName = fields.get(index).getName();
				if (treeBin) {
					if (fieldName.equals("first")) {
						chainIndices.nextIndex = referencedId;
					}
				} else if (forwardingNode) {
					if (fieldName.equals("nextTable")) {
						chainIndices.nextTableIndex = referencedId;
					}
				} else {
					chainIndices.hasEntryFields = true;
					// "referent" counts as the key because a WeakHashMap entry holds its key in
					// the Reference referent.
					if (isKeyField(fieldName)) {
						chainIndices.keyIndex = referencedId;
					} else if (isValueField(fieldName)) {
						chainIndices.valueIndex = referencedId;
					} else if (fieldName.equals("next")) {
						chainIndices.nextIndex = referencedId;
					}

				}

				return true;
			}
		});
		return chainIndices;
	}

	private static boolean isValueField(String fieldName) {
		return fieldName.equals(VALUE_FIELD) || fieldName.equals(VAL_FIELD);
	}

	private static boolean isKeyField(String fieldName) {
		return fieldName.equals(KEY_FIELD) || fieldName.equals(REFERENT_FIELD);
	}

	/**
	 * One pass over the instance's references fills one slot per requested name with the
	 * referenced id. For example, ("header", "first", "voidLink") on a list with only "first"
	 * gives {-1, firstId, -1}. If a name matches more than once, the last visited reference wins.
	 */
	private int[] findReferencedIds(int instanceId, final String... fieldNames) throws IOException {
		final int[] fieldIndices = new int[fieldNames.length];
		Arrays.fill(fieldIndices, -1);

		snapshot.visitReferences(instanceId, new IndexVisitor() {
			ArrayList<ClassField> fields;

			@Override
			public boolean visitEntry(IndexEntry entry) throws IOException {
				fields = entry.getClassInfo().getFields();
				return fields != null;
			}

			@Override
			public boolean visitReference(int referencedId, int index, boolean javaId) throws IOException {
				String fieldName = fields.get(index).getName();
				for (int i = 0; i < fieldNames.length; i++) {
					String s = fieldNames[i];
					if (s.equals(fieldName)) {
						fieldIndices[i] = referencedId;
					}
				}

				return true;
			}
		});

		return fieldIndices;
	}

	/**
	 * Every referenced element is reported as a value (key false), which is how array-backed lists
	 * and plain object arrays expose their content.
	 */
	private void visitArrayElements(int arrayId, final NodeVisitor visitor) throws IOException {
		snapshot.visitReferences(arrayId, new IndexVisitor() {
			@Override
			public boolean visitReference(int referencedId, int index, boolean javaId) throws IOException {
				visitor.visit(referencedId, false);
				return true;
			}
		});
	}

	/**
	 * Handles three list layouts, picked by which head field is present. In the two circular
	 * layouts the walk starts at the sentinel's "next" and stops on returning to the sentinel, so
	 * the sentinel's own element is never reported. In the "first" layout it stops when "next" is
	 * -1.
	 */
	private void visitLinkedList(int linkedListId, final NodeVisitor visitor) throws IOException {
		int[] indices = findReferencedIds(linkedListId, LIST_HEAD_FIELDS);
		if (indices[0] != -1) {
			// circular chain starting at the "header" node
			int nodeId = findReferencedId(indices[0], "next");
			while (nodeId != indices[0]) {
				int[] nodeIndices = findReferencedIds(nodeId, "element", "next");
				visitor.visit(nodeIndices[0], false);
				nodeId = nodeIndices[1];
			}
		} else if (indices[1] != -1) {
			// chain starting at the "first" node and ending with null
			int nodeId = indices[1];
			while (nodeId != -1) {
				int[] nodeIndices = findReferencedIds(nodeId, "item", "next");
				visitor.visit(nodeIndices[0], false);
				nodeId = nodeIndices[1];
			}
		} else if (indices[2] != -1) {
			// circular chain starting at the "voidLink" node
			int nodeId = findReferencedId(indices[2], "next");
			while (nodeId != indices[2]) {
				int[] nodeIndices = findReferencedIds(nodeId, "data", "next");
				visitor.visit(nodeIndices[0], false);
				nodeId = nodeIndices[1];
			}
		}
	}

	/**
	 * Uses a throwaway EdgeSink closed after the walk; callers that supply their own sink go
	 * through visitTable instead.
	 */
	private void visitHashTable(int tableId, final NodeVisitor visitor) throws IOException {
		try (final EdgeSink sink = new EdgeSink()) {
			visitTable(tableId, visitor, sink);
		}
	}

	/**
	 * Clearing the sink before and after confines the visited marks to this one map, so another
	 * map walked with the same sink is not cut short.
	 */
	private void visitTable(int tableId, final NodeVisitor visitor, final EdgeSink sink) throws IOException {
		int[] tableIndices = findReferencedIds(tableId, TABLE_FIELDS);

		sink.clearFirst();
		try {
			if (tableIndices[0] != -1) {
				visitBuckets(visitor, tableIndices[0], sink);
			} else if (tableIndices[1] != -1) {
				visitBuckets(visitor, tableIndices[1], sink);
			} else if (tableIndices[2] != -1) {
				// Segmented layout: each element of the segments array is a segment whose own
				// "table" is walked as a separate bucket array.
				snapshot.visitReferences(tableIndices[2], new IndexVisitor() {
					@Override
					public boolean visitReference(int entry, int index, boolean javaId) throws IOException {
						int tableId = findReferencedId(entry, "table");
						visitBuckets(visitor, tableId, sink);
						return true;
					}
				});
			}
		} finally {
			sink.clearFirst();
		}
	}

	/**
	 * markFirst refuses a table already walked for this map, which ends the nextTable recursion if
	 * tables point at each other. Inside each slot, markSecond stops a chain that revisits a node,
	 * and the marks are cleared per slot. After all slots, the walk recurses into the last
	 * nextTable seen on a ForwardingNode, so entries already moved to the new table are reached
	 * too.
	 */
	private void visitBuckets(final NodeVisitor visitor, int tableId, final EdgeSink sink) throws IOException {
		if (tableId == -1) {
			return;
		}
		if (!sink.markFirst(tableId)) {
			return;
		}

		// A one-element array because the anonymous visitor cannot assign a local variable.
		final int[] nextTableId = {-1};
		snapshot.visitReferences(tableId, new IndexVisitor() {
			@Override
			public boolean visitReference(int entry, int index, boolean javaId) throws IOException {
				// Called once per visited table slot, so a very large table flushes every
				// FLUSH_INTERVAL slots.
				sink.periodicFlush(snapshot);
				int nodeId = entry;

				sink.clearSecond();
				try {
					while (nodeId != -1) {
						if (!sink.markSecond(nodeId)) {
							break;
						}
						ChainIndices nodeIndices = readChainIndices(nodeId);
						if (nodeIndices.hasEntryFields) {
							// Keys are reported with key true and values with key false; marker
							// nodes report nothing and only pass on their next or nextTable id.
							visitor.visit(nodeIndices.keyIndex, true);
							visitor.visit(nodeIndices.valueIndex, false);
						} else if (nodeIndices.nextTableIndex != -1) {
							nextTableId[0] = nodeIndices.nextTableIndex;
						}
						nodeId = nodeIndices.nextIndex;
					}
				} finally {
					sink.clearSecond();
				}

				return true;
			}
		});
		visitBuckets(visitor, nextTableId[0], sink);
	}

	/**
	 * Breadth-first walk over left and right children, using a queue instead of recursion. If the
	 * root node's class is TreeMap$Node, every node stores arrays of keys and values, and each
	 * element of both arrays is reported. Otherwise each node holds a single key and value. The
	 * layout is decided once from the root, and an empty tree (root -1) reports nothing.
	 */
	private void visitTree(int rootId, final NodeVisitor visitor) throws IOException {
		boolean set = false;
		IntQueue queue = new IntQueue();
		int child = findReferencedId(rootId, ROOT_FIELD);
		if (child != -1) {
			queue.add(child);
			set = snapshot.getEntry(child).getClassInfo().getName().equals("java.util.TreeMap$Node");
		}
		while (!queue.isEmpty()) {
			int id = queue.remove();

			final int[] fieldIndices = set ?
			                           findReferencedIds(id, "keys", "values", "left", "right") :
			                           findReferencedIds(id, "key", VALUE_FIELD, "left", "right");

			if (set) {
				snapshot.visitReferences(fieldIndices[0], new IndexVisitor() {
					@Override
					public boolean visitReference(int entry, int index, boolean javaId) throws IOException {
						visitor.visit(entry, true);
						return true;
					}
				});
				snapshot.visitReferences(fieldIndices[1], new IndexVisitor() {
					@Override
					public boolean visitReference(int entry, int index, boolean javaId) throws IOException {
						visitor.visit(entry, false);
						return true;
					}
				});
			} else {
				visitor.visit(fieldIndices[0], true);
				visitor.visit(fieldIndices[1], false);
			}
			if (fieldIndices[2] != -1) {
				queue.add(fieldIndices[2]);
			}
			if (fieldIndices[3] != -1) {
				queue.add(fieldIndices[3]);
			}
		}
	}

	/**
	 * Returns the first non-(-1) id in argument order; for ("elementData", "array") the
	 * "elementData" value wins whenever that field is present.
	 */
	private int findFirstField(int instanceId, String... fieldNames) throws IOException {
		for (int fieldIndex : findReferencedIds(instanceId, fieldNames)) {
			if (fieldIndex != -1) {
				return fieldIndex;
			}
		}
		return -1;
	}

	/**
	 * Without a sink, each hash table walk allocates and closes its own EdgeSink.
	 */
	public void walk(int instanceId, boolean handleInstances, NodeVisitor visitor) throws IOException {
		walkInstance(instanceId, handleInstances, visitor, null);
	}

	/**
	 * The caller owns the sink and must close it; its visited marks are cleared around every table
	 * walk, so it can be reused.
	 */
	public void walk(int instanceId, boolean handleInstances, NodeVisitor visitor, EdgeSink sink) throws IOException {
		walkInstance(instanceId, handleInstances, visitor, sink);
	}

	/**
	 * For an instance, climbs from its runtime class towards Object and stops at the first known
	 * collection class. Without handleFields it stops after the first class, so an unlisted
	 * subclass of a collection is walked only when handleInstances is set and instanceFilter
	 * accepts its class. Object arrays report every element; other kinds report nothing.
	 */
	private void walkInstance(int instanceId, final boolean handleInstances, NodeVisitor visitor, EdgeSink sink)
		throws IOException {
		IndexEntry entry = snapshot.getEntry(instanceId);
		if (entry.getKind() == ObjectKind.INSTANCE) {
			ClassInfo classInfo = entry.getClassInfo();
			boolean handleFields = handleInstances && instanceFilter.accepts(classInfo.getId());

			while (classInfo != null) {
				if (classInfo.getName().equals("java.lang.Object")) {
					break;
				}
				if (walkKnownCollection(instanceId, classInfo.getName(), visitor, sink)) {
					break;
				}
				if (!handleFields) {
					break;
				}
				classInfo = classInfo.getSuperClass();
			}
		} else if (entry.getKind() == ObjectKind.OBJECT_ARRAY) {
			visitArrayElements(instanceId, visitor);
		}
	}

	/**
	 * Matches exact class names; a true result means the contents were reported and walkInstance
	 * stops climbing. Sets are walked through their backing map with a FilteredVisitor, so the
	 * map's keys reach the caller as plain elements and the map's values are dropped.
	 */
	private boolean walkKnownCollection(int instanceId, String name, NodeVisitor visitor, EdgeSink sink)
		throws IOException {
		if (name.equals("java.util.ArrayList") || name.equals("java.util.Vector") || name.equals("java.util.ArrayDeque")) {
			visitArrayElements(findFirstField(instanceId, "elementData", "array", "elements"), visitor);
			return true;
		}

		if (name.equals(LINKED_LIST_CLASS)) {
			visitLinkedList(instanceId, visitor);
			return true;
		}

		if (name.equals(TREE_MAP_CLASS)) {
			visitTree(instanceId, visitor);
			return true;
		}

		if (name.equals("java.util.HashSet") || name.equals("java.util.LinkedHashSet")) {
			int hashMapId = findFirstField(instanceId, "map", "backingMap");
			if (sink == null) {
				visitHashTable(hashMapId, new FilteredVisitor(visitor));
			} else {
				visitTable(hashMapId, new FilteredVisitor(visitor), sink);
			}
			return true;
		}

		// Resolves the backing map from "m" or "backingMap"; visitTree then reads that map's
		// "root".
		if (name.equals("java.util.TreeSet")) {
			int hashMapId = findFirstField(instanceId, "m", "backingMap");
			visitTree(hashMapId, new FilteredVisitor(visitor));
			return true;
		}

		if (HASH_MAP_CLASSES.contains(name)) {
			// When "map" exists, the wrapped map is walked in place of the Properties object;
			// otherwise the Properties object is walked as a table itself.
			if (name.equals(PROPERTIES_CLASS)) {
				int mapId = findReferencedId(instanceId, "map");
				if (mapId != -1) {
					instanceId = mapId;
				}
			}
			if (sink == null) {
				visitHashTable(instanceId, visitor);
			} else {
				visitTable(instanceId, visitor, sink);
			}
			return true;
		}

		return false;
	}

	/**
	 * Two visited sets: "first" for tables of the current map and "second" for nodes of the
	 * current bucket. Each ResourceScope is paired with an IntList of the ids added, so clearing removes
	 * just those ids instead of resetting the whole set. Holds closeable resources and must be
	 * closed.
	 */
	public static class EdgeSink implements AutoCloseable {

		private final ResourceScope firstSet;
		private final IntList firstList;
		private final ResourceScope secondSet;
		private final IntList secondList;
		private int flushCounter;

		public EdgeSink() {
			ResourceScope firstSet_ = null;
			IntList firstList_ = null;
			ResourceScope secondSet_ = null;
			IntList secondList_ = null;
			// If any allocation fails, the resources already created are closed before the failure
			// is rethrown, so a half-built sink leaves nothing open.
			try {
				firstSet_ = new ResourceScope();
				firstList_ = new IntList();
				secondSet_ = new ResourceScope();
				secondList_ = new IntList();
			} catch (RuntimeException | Error e) {
				closeQuietly(firstSet_);
				closeQuietly(firstList_);
				closeQuietly(secondSet_);
				closeQuietly(secondList_);
				throw e;
			}
			firstSet = firstSet_;
			firstList = firstList_;
			secondSet = secondSet_;
			secondList = secondList_;
		}

		/**
		 * True only the first time an id is marked since the last clearFirst.
		 */
		private boolean markFirst(int id) {
			if (firstSet.add(id)) {
				firstList.add(id);
				return true;
			}
			return false;
		}

		private boolean markSecond(int id) {
			if (secondSet.add(id)) {
				secondList.add(id);
				return true;
			}
			return false;
		}

		/**
		 * Also clears the node marks, since those belong to buckets of the tables being forgotten.
		 */
		private void clearFirst() {
			firstSet.removeAllValues(firstList);
			firstList.clear();
			clearSecond();
		}

		private void clearSecond() {
			secondSet.removeAllValues(secondList);
			secondList.clear();
		}

		/**
		 * With FLUSH_INTERVAL 10000, the 10000th call flushes and resets the counter, the 20000th
		 * flushes again, and so on.
		 */
		private void periodicFlush(ProfileData snapshot) {
			if (++flushCounter == FLUSH_INTERVAL) {
				flushCounter = 0;
				snapshot.flush();
			}
		}

		@Override
		public void close() {
			firstSet.close();
			firstList.close();
			secondSet.close();
			secondList.close();
		}

		/**
		 * Close failures are swallowed so the constructor rethrows the original allocation error.
		 */
		private static void closeQuietly(AutoCloseable closeable) {
			if (closeable != null) {
				try {
					closeable.close();
				} catch (Exception e) {
					// ignore
				}
			}
		}

	}

	/**
	 * key is true only for map keys; list, array and set elements and map values arrive with key
	 * false.
	 */
	public static interface NodeVisitor {

		void visit(int instanceId, boolean key) throws IOException;

	}

	/**
	 * visitByKind calls visitPair first with the RefSpecs for keys and for values (null key spec
	 * for lists); returning false skips the walk.
	 */
	public static interface PairVisitor extends NodeVisitor {

		boolean visitPair(HeapRef keySpec, HeapRef valueSpec);

	}

	/**
	 * Walks with handleInstances false, so only the object's own class is checked against the
	 * known collections. An id is added only when its role is requested: with includeKeys alone,
	 * map keys are kept and map values and list elements, which arrive as non-keys, are skipped.
	 * A null key or value arrives as -1 and is never added.
	 */
	public ObjectSet collectMatching(ReferenceQuery spec) throws IOException {
		final ObjectSet result = snapshot.createObjectSet(true);
		walk((int)spec.getObjectId(), false, (id, key) -> {
			if (id < 0 || !(spec.isIncludeKeys() && key ||
				      (spec.isIncludeValues() && !key))) {
				return;
			}
			result.add(snapshot.getEntry(id), id);
		});
		return result;
	}

	/**
	 * Matches a source field declared in any class whose name starts with "java.util.LinkedList$"
	 * and is named element, item or data.
	 */
	private ClassField findLinkedListItem(HeapRef srcRef) {
		return findFieldInClass(srcRef,
		                        "java.util.LinkedList$",
		                        true,
		                        "element",
		                        "item",
		                        "data"
		                       );
	}

	/**
	 * Kinds other than the three listed do nothing. The RefSpecs carry only their RefKind, with
	 * zero ids.
	 */
	public void visitByKind(int instanceId, ClassInfo.Kind kind, PairVisitor visitor) throws IOException {
		switch (kind) {
			case LINKED_LIST:
				if(visitor.visitPair(null, new RefSpec(RefKind.COLLECTION_CONTENT, 0L, 0L, 0))) {
					visitLinkedList(instanceId, visitor);
				}
				break;
			case HASH_MAP:
				if (visitor.visitPair(
					new RefSpec(RefKind.MAP_KEY, 0L, 0L, 0),
					new RefSpec(RefKind.MAP_VALUE, 0L, 0L, 0))) {
					visitHashTable(instanceId, visitor);
				}
				break;
			case TREE_MAP:
				if (visitor.visitPair(
					new RefSpec(RefKind.MAP_KEY, 0L, 0L, 0),
					new RefSpec(RefKind.MAP_VALUE, 0L, 0L, 0))) {
					visitTree(instanceId, visitor);
				}
				break;
		}
	}

	/**
	 * srcRef is the field of the node targetId that holds the element. For a LinkedList node,
	 * findReferrer follows "next" links back from the node until a LinkedList refers to one.
	 * Otherwise, only with acceptDeepMatch, a key or value field of a map node is traced back to
	 * the map. Each owner found is registered with instanceFilter, and null means no owner was
	 * found.
	 */
	public ResolvedRef resolveReference(HeapRef srcRef, int targetId, boolean acceptDeepMatch)
		throws IOException {
		// check whether the source is a java.util.LinkedList$... node
		ClassField classField = findLinkedListItem(srcRef);
		if (classField != null) {
			ClassField nextClassField = classField.getOwner().getField("next");
			if (nextClassField != null) {
				int referrer = findReferrer(targetId, LINKED_LIST_CLASS, nextClassField);
				if (referrer != -1) {
					ObjectInfo owner = snapshot.getObjectInfo(snapshot.getEntry(referrer), false);
					instanceFilter.register(owner.getClassInfo().getId());
					return new ResolvedRef(RefKind.COLLECTION_CONTENT,
					                       owner.getClassInfo().getId(),
					                       0L, 0, owner
					);
				}
			}
		} else if (acceptDeepMatch) {
			ClassField key = null;
			ClassInfo classInfo = snapshot.getClassMap().get(srcRef.getClassId());
			// WeakHashMap entries are matched by class name here, because their key sits in
			// "referent" and the class is not in NODE_CLASSES.
			if (classInfo != null && classInfo.getName().equals(WEAK_HASH_MAP_ENTRY_CLASS)) {
				key = findFieldInClass(srcRef, classInfo, REFERENT_FIELD, VALUE_FIELD);
			} else {
				key = findFieldInSet(srcRef, NODE_CLASSES, KEY_FIELDS);
			}
			if (key != null && classInfo != null) {
				// The owner class is the outer name up to '$': for "java.util.TreeMap$Entry" the
				// prefix is "java.util.TreeMap".
				int startIndex = classInfo.getName().indexOf('$');
				if (classInfo.isSubclassOf(TREE_MAP_ENTRY_CLASS)) {
					ClassField left = classInfo.getField("left");
					ClassField right = classInfo.getField("right");
					// java.util.TreeMap$Entry
					if (left != null && right != null && startIndex > -1) {
						// Climbs the left and right links up to the root entry, which some TreeMap
						// (or subclass) refers to.
						int referrer = findReferrer(
							targetId,
							classInfo.getName().substring(0, startIndex),
							left,
							right);
						if (referrer != -1) {
							ObjectInfo owner = snapshot.getObjectInfo(snapshot.getEntry(referrer), false);
							instanceFilter.register(owner.getClassInfo().getId());
							// The TreeMap branch tests only "value"; "key" gives MAP_KEY.
							return new ResolvedRef(key.getName().equals(VALUE_FIELD) ?
							                       RefKind.MAP_VALUE :
							                       RefKind.MAP_KEY,
							                       owner.getClassInfo().getId(),
							                       0L, 0, owner
							);
						}
					}
				} else {
					// java.util.HashMap$Node, java.util.concurrent.ConcurrentHashMap$Node
					ClassField nextField = classInfo.getField("next");
					if (nextField != null && startIndex > -1) {
						int nodeId = targetId;
						// A ConcurrentHashMap tree node is first traced along "next" to its
						// TreeBin, which then stands in the table slot.
						if (CONCURRENT_HASH_MAP_TREE_NODE_CLASS.equals(classInfo.getName())) {
							nodeId = findReferrer(targetId,
							                      CONCURRENT_HASH_MAP_TREE_BIN_CLASS,
							                      nextField
							);
						}
						// "[L" accepts any object array, so this follows "next" back to the first
						// node of the chain and returns the table array holding it.
						int referrer = findReferrer(
							nodeId,
							"[L",
							nextField);
						if (referrer != -1) {
							// ConcurrentHashMap$HashEntry: table, then segment, then the segments array
							if (classInfo.getName().equals(CONCURRENT_HASH_MAP_HASH_ENTRY_CLASS)) {
								int segmentId = findReferrer(referrer,
								                             "java.util.concurrent.ConcurrentHashMap$Segment"
								);
								if (segmentId != -1) {
									referrer = findReferrer(segmentId, "[L");
								}
							}
							// Any referrer of the table array whose class is the node's outer
							// class or a subclass of it counts as the owner.
							referrer = findReferrer(referrer,
							                        classInfo.getName().substring(0, startIndex)
							);
							if (referrer != -1) {
								ObjectInfo owner = snapshot.getObjectInfo(snapshot.getEntry(referrer), false);
								instanceFilter.register(owner.getClassInfo().getId());
								return new ResolvedRef(isValueField(key.getName()) ?
								                       RefKind.MAP_VALUE :
								                       RefKind.MAP_KEY,
								                       owner.getClassInfo().getId(), 0L, 0, owner
								);
							}
						} else {
							// tree bin of a java.util.HashMap
							FoundReference firstOwner = findOwner(targetId, "java.util.HashMap$TreeNode", false, "entry");
							if (firstOwner != null) {
								ClassField left = firstOwner.classInfo.getField("left");
								ClassField right = firstOwner.classInfo.getField("right");
								if (left != null && right != null) {
									int bucketOwnerId = findReferrer(
										firstOwner.objectId,
										"java.util.HashMap$TreeBin",
										left,
										right);
									if (bucketOwnerId != -1) {
										FoundReference secondOwner = findOwner(bucketOwnerId, "[L", false, null);
										if (secondOwner != null) {
											FoundReference thirdOwner = findOwner(secondOwner.objectId, "java.util.HashMap", true, "table");
											if (thirdOwner != null) {
												ObjectInfo owner = snapshot.getObjectInfo(snapshot.getEntry(thirdOwner.objectId), false);
												instanceFilter.register(owner.getClassInfo().getId());
												return new ResolvedRef(isValueField(key.getName()) ?
												                       RefKind.MAP_VALUE :
												                       RefKind.MAP_KEY,
												                       owner.getClassInfo().getId(), 0L, 0, owner
												);
											}
										}

									}
								}
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Tries only LinkedList resolution, since acceptDeepMatch is false. A resolved reference
	 * replaces its original, and equal results merge into one set entry. The replacements are
	 * added after the loop, so the iteration never meets them.
	 */
	public void resolveAll(Set<ResolvedRef> deepRefs) throws IOException {
		final Set<ResolvedRef> resolved = new HashSet<>();
		for (Iterator<ResolvedRef> iterator = deepRefs.iterator(); iterator.hasNext();) {
			ResolvedRef deep = iterator.next();
			if (deep.getObject() != null) {
				ResolvedRef node = resolveReference(deep, (int) deep.getObject().getId(), false);
				if (node != null) {
					iterator.remove();
					resolved.add(node);
				}
			}
		}
		deepRefs.addAll(resolved);
	}

	/**
	 * Climbs one referrer path from targetId. At each level, a referrer whose class is name or a
	 * subclass of it, or any object array when name is "[L", is returned at once. Otherwise a
	 * referrer that holds the current target in one of fields becomes the next target, the last
	 * such one winning. For example, with C referenced by B.next, B by A.next and A by an array,
	 * findReferrer(C, "[L", next) returns the array. The result is -1 when no referrer continues
	 * the path.
	 */
	private int findReferrer(int targetId, final String name, final ClassField... fields)
		throws IOException {
		final IntSet idSet = new SetBuilder();
		final boolean[] found = new boolean[1];
		final boolean[] foundArray = new boolean[1];
		final boolean findAnySupport = name.equals("[L");
		while (targetId != -1) {
			idSet.clear();
			IntIterator refIterator = snapshot.getReferrers(targetId, true);
			while (refIterator.hasNext()) {
				int id = refIterator.nextInt();
				if (ProfileData.isObjectId(id)) {
					idSet.add(id);
				}
			}
			// The target is copied to a final local for the anonymous visitor, since targetId is
			// reassigned right after.
			final long target = targetId;
			targetId = -1;
			IntIterator it = idSet.intIterator();
			while (it.hasNext()) {
				final int refId = it.nextInt();
				foundArray[0] = false;
				snapshot.visitReferences(refId, new IndexVisitor() {
					List<ClassField> classFields;

					@Override
					public boolean visitEntry(IndexEntry indexEntry) throws IOException {
						if (indexEntry.getKind() == ObjectKind.OBJECT_ARRAY && findAnySupport) {
							found[0] = true;
							return false;
						}
						// Class objects are excluded, so a static field in a class of that name is
						// not taken as an owner.
						if (indexEntry.getKind() != ObjectKind.CLASS && indexEntry.getClassInfo() != null && indexEntry
							.getClassInfo()
							.isSubclassOf(name)) {
							found[0] = true;
							return false;
						}
						// Field matching needs the instance's field list; arrays and classes are
						// skipped unless they matched above.
						if (fields.length > 0 && indexEntry.getKind() == ObjectKind.INSTANCE && indexEntry.getClassInfo() != null) {
							classFields = indexEntry.getClassInfo().getFields();
							return true;
						}
						return false;
					}

					@Override
					public boolean visitReference(int referencedId, int index, boolean javaId) throws IOException {
						if (referencedId == target) {
							for (ClassField classField : fields) {
								if (classFields.get(index).equals(classField)) {
									foundArray[0] = true;
									return false;
								}
							}
						}
						return true;
					}
				});
				if (found[0]) {
					return refId;
				}
				if (foundArray[0]) {
					targetId = refId;
				}
			}
		}
		return -1;
	}

	/**
	 * Pairs the referrer id with the class that matched in findOwner.
	 */
	private static class FoundReference {

		int objectId;
		ClassInfo classInfo;

		private FoundReference(int objectId, ClassInfo classInfo) {
			this.objectId = objectId;
			this.classInfo = classInfo;
		}

	}

	/**
	 * Unlike findReferrer, takes a single step: returns the first object referrer of targetId that
	 * matches name (exactly, or by subclass when subClass is set) and points at the target through
	 * fieldName, or through any field when fieldName is null. With "[L", any object array referrer
	 * matches. Returns null for -1 or when nothing matches.
	 */
	private FoundReference findOwner(int targetId, final String name,
	                                 final boolean subClass, final String fieldName) throws IOException {
		if (targetId == -1) {
			return null;
		}
		final ClassInfo[] ownerClass = new ClassInfo[1];
		final IndexVisitor indexVisitor = new IndexVisitor() {
			List<ClassField> classFields;
			ClassInfo classInfo;

			@Override
			public boolean visitEntry(IndexEntry indexEntry) throws IOException {
				if (indexEntry.getKind() == ObjectKind.INSTANCE) {
					if (indexEntry.getClassInfo() != null && matchesClass(indexEntry.getClassInfo(), name, subClass)) {
						classInfo = indexEntry.getClassInfo();
						classFields = indexEntry.getClassInfo().getFields();
						return true;
					}
				} else if (name.equals("[L") &&
					indexEntry.getKind() == ObjectKind.OBJECT_ARRAY) {
					classInfo = indexEntry.getClassInfo();
					return true;
				}
				return false;
			}

			@Override
			public boolean visitReference(int referencedId, int index, boolean javaId) throws IOException {
				if (referencedId == targetId) {
					if (fieldName != null) {
						if (!classFields.get(index).getName().equals(fieldName)) {
							return true;
						}
					}
					ownerClass[0] = classInfo;
					return false;
				}
				return true;
			}
		};

		IntIterator referrerIterator = snapshot.getReferrers(targetId, true);
		while (referrerIterator.hasNext()) {
			int id = referrerIterator.nextInt();
			if (ProfileData.isObjectId(id)) {
				snapshot.visitReferences(id, indexVisitor);
				if (ownerClass[0] != null) {
					return new FoundReference(id, ownerClass[0]);
				}
			}
		}
		return null;
	}

	/**
	 * subClass selects isSubclassOf; otherwise the class name must equal name exactly.
	 */
	private boolean matchesClass(final ClassInfo classInfo, final String name, final boolean subClass) {
		if (classInfo == null) return false;
		if (subClass) {
			return classInfo.isSubclassOf(name);
		}
		return name.equals(classInfo.getName());
	}

	/**
	 * Only instance field references qualify. The defining class must be in classes, and the field
	 * at the reference's index in the class of srcRef's class id must carry one of the names.
	 */
	private ClassField findFieldInSet(HeapRef srcRef, Set<String> classes, String... fieldName) {
		if (srcRef.getRefKind() == RefKind.INSTANCE_FIELD) {
			ClassInfo classInfoSrc = srcRef.getDefiningClassDesc(snapshot.getClassResolver());
			ClassInfo classInfo = snapshot.getClassMap().get(srcRef.getClassId());
			if (classInfoSrc != null && classInfo != null && classes.contains(classInfoSrc.getName())) {
				ClassField valueClassField = findFieldInClass(srcRef, classInfo, fieldName);
				if (valueClassField != null) {
					return valueClassField;
				}
			}
		}
		return null;
	}


	/**
	 * With findAnySupport set, candidate is matched as a prefix of the defining class name;
	 * otherwise the name must equal it exactly.
	 */
	private ClassField findFieldInClass(HeapRef srcRef, String candidate, boolean findAnySupport, String... fieldName) {
		if (srcRef.getRefKind() == RefKind.INSTANCE_FIELD) {
			ClassInfo classInfoSrc = srcRef.getDefiningClassDesc(snapshot.getClassResolver());
			ClassInfo classInfo = snapshot.getClassMap().get(srcRef.getClassId());
			if (classInfoSrc != null && classInfo != null) {
				String name = classInfoSrc.getName();
				if ((findAnySupport && name.startsWith(candidate)) || (!findAnySupport && name.equals(candidate))) {
					ClassField valueClassField = findFieldInClass(srcRef, classInfo, fieldName);
					if (valueClassField != null) {
						return valueClassField;
					}
				}
			}
		}
		return null;
	}

	/**
	 * An index outside the class's field list yields null, as does a field whose name is not
	 * listed.
	 */
	private static ClassField findFieldInClass(HeapRef srcRef, ClassInfo classInfo, String... fieldName) {
		final List<ClassField> dynamicFields = classInfo.getFields();
		if (srcRef.getFieldIndex() >= 0 && srcRef.getFieldIndex() < dynamicFields.size()) {
			ClassField candidate = dynamicFields.get(srcRef.getFieldIndex());
			for (String s : fieldName) {
				if (candidate.getName().equals(s)) {
					return candidate;
				}
			}
		}
		return null;
	}

	/**
	 * Once a LinkedList node reference is seen, later references are dropped until one whose
	 * object is a LinkedList, which is emitted as collection content. For example, [nodeRef,
	 * otherRef, listRef, nextRef] becomes [content(list), nextRef].
	 */
	public List<ResolvedRef> mergeContentEntries(List<ResolvedRef> refs) {
		// a LinkedList node reference followed by a LinkedList reference becomes one collection content reference
		final List<ResolvedRef> mergedRef = new ArrayList<>();
		boolean previousIsDeepLinkedList = false;
		for (ResolvedRef ref : refs) {
			ClassInfo classInfo = ref.getObject().getClassInfo();
			if (previousIsDeepLinkedList && classInfo.isSubclassOf("java.util.LinkedList")) {
				mergedRef.add(new ResolvedRef(RefKind.COLLECTION_CONTENT, classInfo
					.getId(), 0L, 0, ref.getObject()));
				previousIsDeepLinkedList = false;
				continue;
			}
			if (findLinkedListItem(ref.getReference()) != null) {
				previousIsDeepLinkedList = true;
			} else if (!previousIsDeepLinkedList) {
				mergedRef.add(ref);
			}
		}
		return mergedRef;

	}

	/**
	 * Turns a backing-map walk into a set walk: keys are passed on with key false, and map values
	 * are not passed on.
	 */
	private static class FilteredVisitor implements NodeVisitor {

		private final NodeVisitor delegate;

		public FilteredVisitor(NodeVisitor delegate) {
			this.delegate = delegate;
		}

		@Override
		public void visit(int nodeId, boolean keyOrValue) throws IOException {
			if (keyOrValue) {
				delegate.visit(nodeId, false);
			}
		}

	}

}
