package com.zendeno.core.heap;

import com.zendeno.core.comm.data.heap.HeapRef;
import com.zendeno.core.comm.request.heap.ReferenceQuery;
import com.zendeno.core.heap.index.IndexEntry;
import com.zendeno.core.heap.spec.RefSpec;
import com.zendeno.core.heapgraph.ReferenceWalker;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ObjectKind;
import com.zendeno.core.model.RefKind;
import com.zendeno.core.model.ResolvedRef;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.*;

import static com.zendeno.core.heap.HeapFixture.*;
import static org.junit.jupiter.api.Assertions.*;

class ReferenceWalkerTest {

	private final ReferenceWalker walker = SNAPSHOT.getReferenceWalker();

	/** "K:text" for keys, "V:text" for values and elements; "K:null" for a null key. */
	private Set<String> contents(String field, boolean handleInstances) throws IOException {
		Set<String> out = new TreeSet<>();
		walker.walk(id(field), handleInstances, (id, key) -> out.add((key ? "K:" : "V:") + (id < 0 ? "null" : text(id))));
		return out;
	}

	@Test
	void walksJdkCollections() throws IOException {
		assertEquals(Set.of("K:hk1", "V:hv1", "K:hk2", "V:hv2"), contents("HASH_MAP", false));
		assertEquals(Set.of("K:lk1", "V:lv1"), contents("LINKED_HASH_MAP", false));
		assertEquals(Set.of("K:tk1", "V:tv1", "K:tk2", "V:tv2", "K:tk3", "V:tv3"), contents("TREE_MAP", false));
		assertEquals(Set.of("K:ck1", "V:cv1", "K:ck2", "V:cv2"), contents("CONCURRENT_MAP", false));
		assertEquals(Set.of("V:a1", "V:a2", "V:a3"), contents("ARRAY_LIST", false));
		assertEquals(Set.of("V:l1", "V:l2"), contents("LINKED_LIST", false));
		assertEquals(Set.of("V:s1", "V:s2"), contents("HASH_SET", false));
		assertEquals(Set.of("V:d1", "V:d2"), contents("ARRAY_DEQUE", false));

		assertEquals(ClassInfo.Kind.HASH_MAP, ReferenceWalker.kindOf(classNamed(MyMap.class.getName())));
		assertEquals(ClassInfo.Kind.TREE_MAP, ReferenceWalker.kindOf(classNamed("java.util.TreeMap")));
		assertEquals(ClassInfo.Kind.NONE, ReferenceWalker.kindOf(classNamed("java.util.ArrayList")));

		List<Object> pairs = new ArrayList<>();
		walker.visitByKind(id("TREE_MAP"), ClassInfo.Kind.TREE_MAP, new ReferenceWalker.PairVisitor() {
			public boolean visitPair(HeapRef keys, HeapRef values) {
				return pairs.addAll(List.of(keys.getRefKind(), values.getRefKind()));
			}

			public void visit(int id, boolean key) {
				pairs.add(text(id));
			}
		});
		assertEquals(List.of(RefKind.MAP_KEY, RefKind.MAP_VALUE), pairs.subList(0, 2));
		assertEquals(8, pairs.size());

		ObjectSet keys = walker.collectMatching(new ReferenceQuery(id("HASH_MAP"), true, false));
		ObjectSet all = walker.collectMatching(new ReferenceQuery(id("HASH_MAP"), true, true));
		assertEquals(2, keys.size());
		assertEquals(4, all.size());
		walker.walk(id("HASH_MAP"), false, (id, key) -> assertEquals(key, keys.contains(id)));
	}

	@Test
	void emptyCollectionsAndNullKey() throws IOException {
		assertEquals(Set.of(), contents("EMPTY_MAP", false));
		assertEquals(Set.of(), contents("EMPTY_LIST", false));
		assertEquals(0, walker.collectMatching(new ReferenceQuery(id("EMPTY_MAP"), true, true)).size());

		assertEquals(Set.of("K:null", "V:nv"), contents("NULL_KEY_MAP", false));
		// the null key is not an object, so only the value is collected
		assertEquals(1, walker.collectMatching(new ReferenceQuery(id("NULL_KEY_MAP"), true, true)).size());
	}

	/** The node of the given class that refers to target, as a field reference to resolve. */
	private static ResolvedRef fieldRef(int target, String nodeClass) throws IOException {
		for (var it = SNAPSHOT.getReferrers(target, false); it.hasNext(); ) {
			int node = it.nextInt();
			IndexEntry entry = SNAPSHOT.getEntry(node);
			if (entry.getKind() == ObjectKind.INSTANCE && entry.getClassInfo().getName().equals(nodeClass)) {
				int[] index = {-1};
				SNAPSHOT.visitReferences(node, (to, field, s) -> {
					index[0] = to == target ? field : -1;
					return index[0] < 0;
				});
				return new ResolvedRef(RefKind.INSTANCE_FIELD, entry.getClassInfo().getId(), node, index[0], SNAPSHOT.getObject(node));
			}
		}
		throw new AssertionError("no " + nodeClass + " refers to " + target);
	}

	private static int element(String field, String text) throws IOException {
		int[] found = {-1};
		SNAPSHOT.getReferenceWalker().walk(id(field), false, (id, key) -> {
			if (id >= 0 && text.equals(text(id))) {
				found[0] = id;
			}
		});
		return found[0];
	}

	private ResolvedRef resolve(String collection, String text, String nodeClass, boolean deep) throws IOException {
		ResolvedRef ref = fieldRef(element(collection, text), nodeClass);
		return walker.resolveReference(ref, ref.getObject().getId(), deep);
	}

	@Test
	void resolvesNodesToOwners() throws IOException {
		ResolvedRef key = resolve("HASH_MAP", "hk1", "java.util.HashMap$Node", true);
		assertEquals(RefKind.MAP_KEY, key.getRefKind());
		assertEquals(id("HASH_MAP"), key.getObject().getId());
		ResolvedRef value = resolve("CONCURRENT_MAP", "cv2", "java.util.concurrent.ConcurrentHashMap$Node", true);
		assertEquals(RefKind.MAP_VALUE, value.getRefKind());
		assertEquals(id("CONCURRENT_MAP"), value.getObject().getId());
		assertEquals(id("TREE_MAP"), resolve("TREE_MAP", "tv3", "java.util.TreeMap$Entry", true).getObject().getId());
		// a map node is only traced back on a deep match
		assertNull(resolve("HASH_MAP", "hk1", "java.util.HashMap$Node", false));

		ResolvedRef item = fieldRef(element("LINKED_LIST", "l2"), "java.util.LinkedList$Node");
		Set<ResolvedRef> refs = new HashSet<>(Set.of(item, fieldRef(element("LINKED_LIST", "l1"), "java.util.LinkedList$Node")));
		walker.resolveAll(refs);
		assertEquals(1, refs.size());
		ResolvedRef content = refs.iterator().next();
		assertEquals(RefKind.COLLECTION_CONTENT, content.getRefKind());
		assertEquals(id("LINKED_LIST"), content.getObject().getId());

		ResolvedRef listRef = new ResolvedRef(RefKind.INSTANCE_FIELD, 0, 0, 0, SNAPSHOT.getObject(id("LINKED_LIST")));
		List<ResolvedRef> merged = walker.mergeContentEntries(List.of(item, listRef));
		assertEquals(List.of(RefKind.COLLECTION_CONTENT), merged.stream().map(ResolvedRef::getRefKind).toList());
		assertEquals(id("LINKED_LIST"), merged.get(0).getObject().getId());
	}

	@Test
	void collidingHashesAndDetachedNode() throws IOException {
		Set<String> chain = contents("CHAIN_MAP", false);
		assertEquals(Set.of("V:chain0", "V:chain1", "V:chain2"), new TreeSet<>(chain.stream().filter(s -> s.startsWith("V:")).toList()));
		assertEquals(id("CHAIN_MAP"), resolve("CHAIN_MAP", "chain0", "java.util.HashMap$Node", true).getObject().getId());
		assertEquals(id("CHAIN_MAP"), resolve("CHAIN_MAP", "chain2", "java.util.HashMap$Node", true).getObject().getId());

		ClassInfo treeNode = classNamed("java.util.HashMap$TreeNode");
		assertFalse(treeNode.getSuperClass().getName().equals("java.util.HashMap$Node"));
		walker.fixHashChains();
		assertEquals("java.util.HashMap$Node", treeNode.getSuperClass().getName());
		long values = contents("TREE_BIN_MAP", false).stream().filter(s -> s.startsWith("V:bin")).count();
		assertEquals(20, values);
		for (String v : List.of("bin0", "bin7", "bin19")) {
			assertEquals(id("TREE_BIN_MAP"), resolve("TREE_BIN_MAP", v, "java.util.HashMap$TreeNode", true).getObject().getId());
		}

		// a node taken out of its map: climbing its referrers reaches no owner
		ClassInfo node = classNamed("java.util.HashMap$Node");
		int nodeId = id("DETACHED_NODE");
		int keyIndex = node.getFields().indexOf(node.getField("key"));
		assertNull(walker.resolveReference(new RefSpec(RefKind.INSTANCE_FIELD, node.getId(), nodeId, keyIndex), nodeId, true));
	}

	@Test
	void resolvedOwnerClassIsWalkedAsInstance() throws IOException {
		// MyMap is no known collection class: walked only after an owner of its class was resolved
		assertEquals(Set.of(), contents("MY_MAP", true));
		ResolvedRef key = fieldRef(id("MY_KEY"), "java.util.HashMap$Node");
		assertEquals(id("MY_MAP"), walker.resolveReference(key, key.getObject().getId(), true).getObject().getId());
		assertEquals(Set.of("K:mk", "V:mv"), contents("MY_MAP", true));
		assertEquals(Set.of(), contents("MY_MAP", false));
	}

	@Test
	void cutShortDumpFailsClearly(@org.junit.jupiter.api.io.TempDir Path dir) throws IOException {
		for (long length : new long[] {10, DUMP.length() / 2, DUMP.length() - 1}) {
			Path cut = dir.resolve("cut" + length + ".hprof");
			Files.copy(DUMP.toPath(), cut);
			try (RandomAccessFile f = new RandomAccessFile(cut.toFile(), "rw")) {
				f.setLength(length);
			}
			IOException e = assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertThrows(IOException.class, () -> HprofReader.read(cut.toFile())));
			assertTrue(e.getMessage().contains("cut short"), e.getMessage());
		}
	}
}
