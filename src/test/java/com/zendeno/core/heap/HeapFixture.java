package com.zendeno.core.heap;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.zendeno.core.model.ClassInfo;
import org.eclipse.jetty.util.Attributes;

import java.io.File;
import java.io.UncheckedIOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Objects the heap tests look for, and one heap dump of them, written and read once per test JVM.
 * Tests find an object by the name of the static field below that holds it.
 */
public final class HeapFixture {

	/** Equal by number, all with one hash code, so they share a bucket. */
	record Collider(int n) implements Comparable<Collider> {
		@Override
		public int hashCode() {
			return 42;
		}

		@Override
		public int compareTo(Collider o) {
			return Integer.compare(n, o.n);
		}
	}

	static class MyMap extends HashMap<String, String> {
	}

	/** Keeps a value in a ThreadLocal until interrupted; a class of its own, so it runs while HeapFixture initialises. */
	static class HolderThread extends Thread {
		private final Object value;
		private final CountDownLatch set;

		HolderThread(Object value, CountDownLatch set) {
			super("attr-holder");
			this.value = value;
			this.set = set;
		}

		@Override
		public void run() {
			ThreadLocal<Object> local = new ThreadLocal<>();
			local.set(value);
			set.countDown();
			try {
				Thread.sleep(Long.MAX_VALUE);
			} catch (InterruptedException e) {
				local.remove();
			}
		}
	}

	static final Map<String, String> HASH_MAP = new HashMap<>(Map.of("hk1", "hv1", "hk2", "hv2"));
	static final Map<String, String> LINKED_HASH_MAP = new LinkedHashMap<>(Map.of("lk1", "lv1"));
	static final Map<String, String> TREE_MAP = new TreeMap<>(Map.of("tk1", "tv1", "tk2", "tv2", "tk3", "tv3"));
	static final Map<String, String> CONCURRENT_MAP = new ConcurrentHashMap<>(Map.of("ck1", "cv1", "ck2", "cv2"));
	static final List<String> ARRAY_LIST = new ArrayList<>(List.of("a1", "a2", "a3"));
	static final List<String> LINKED_LIST = new LinkedList<>(List.of("l1", "l2"));
	static final Set<String> HASH_SET = new HashSet<>(Set.of("s1", "s2"));
	static final Deque<String> ARRAY_DEQUE = new ArrayDeque<>(List.of("d1", "d2"));
	static final Map<String, String> EMPTY_MAP = new HashMap<>();
	static final List<String> EMPTY_LIST = new ArrayList<>();
	static final Map<String, String> NULL_KEY_MAP = new HashMap<>();
	static final Map<Collider, String> CHAIN_MAP = new HashMap<>();
	static final Map<Collider, String> TREE_BIN_MAP = new HashMap<>();
	static final MyMap MY_MAP = new MyMap();
	static final String MY_KEY = new String("mk");
	static final Object DETACHED_NODE;
	static final Object THREAD_VALUE = new StringBuilder("thread value");
	static final Thread HOLDER_THREAD;
	static final Attributes.Layer LAYER;
	static final Object A_LAYER = new StringBuilder("a in layer");
	static final Object A_PERSISTENT = new StringBuilder("a persistent");
	static final Object B_PERSISTENT = new StringBuilder("b persistent");
	static final Object C_PERSISTENT = new StringBuilder("c persistent");

	public static final File DUMP;
	public static final ProfileData SNAPSHOT;

	static {
		try {
			NULL_KEY_MAP.put(null, "nv");
			for (int i = 0; i < 3; i++) {
				CHAIN_MAP.put(new Collider(i), "chain" + i);
			}
			for (int i = 0; i < 20; i++) {
				TREE_BIN_MAP.put(new Collider(i), "bin" + i);
			}
			MY_MAP.put(MY_KEY, "mv");
			Map<String, String> gone = new HashMap<>(Map.of("gk", "gv"));
			DETACHED_NODE = gone.entrySet().iterator().next();
			gone.clear();

			CountDownLatch set = new CountDownLatch(1);
			HOLDER_THREAD = new HolderThread(THREAD_VALUE, set);
			HOLDER_THREAD.setDaemon(true);
			HOLDER_THREAD.start();
			if (!set.await(1, TimeUnit.MINUTES)) {
				throw new IllegalStateException("thread local not set");
			}

			Attributes.Mapped persistent = new Attributes.Mapped();
			persistent.setAttribute(new String("a"), A_PERSISTENT);
			persistent.setAttribute("b", B_PERSISTENT);
			persistent.setAttribute("c", C_PERSISTENT);
			LAYER = new Attributes.Layer(persistent);
			LAYER.setAttribute(new String("a"), A_LAYER);
			LAYER.removeAttribute("b");

			DUMP = new File(Files.createTempDirectory("heaptest").toFile(), "fixture.hprof");
			DUMP.getParentFile().deleteOnExit(); // runs after the file's, which is registered later
			DUMP.deleteOnExit();
			ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(DUMP.getPath(), true);
			HOLDER_THREAD.interrupt();
			SNAPSHOT = HprofReader.read(DUMP);
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private HeapFixture() {
	}

	public static ClassInfo classNamed(String name) {
		for (Iterator<ClassInfo> it = SNAPSHOT.getClassMap().getClasses().classIterator(); it.hasNext(); ) {
			ClassInfo c = it.next();
			if (c.getName().equals(name)) {
				return c;
			}
		}
		throw new NoSuchElementException(name);
	}

	/** The snapshot id of the object held by the named static field of this class. */
	public static int id(String field) {
		ClassInfo self = classNamed(HeapFixture.class.getName());
		List<Object> values = SNAPSHOT.getClassStatics().get(self).getValues(SNAPSHOT.getValueContext());
		for (int i = 0; i < self.getStaticFields().size(); i++) {
			if (self.getStaticFields().get(i).getName().equals(field)) {
				return (Integer)values.get(i);
			}
		}
		throw new NoSuchElementException(field);
	}

	public static String text(int id) {
		try {
			return SNAPSHOT.getStringResolver().resolve(id);
		} catch (java.io.IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
