/*
 * A heap snapshot read from an HPROF heap dump by HprofReader. Every object (instance, object
 * array, primitive array, class object) has an int id from 0 up. The outgoing references of each
 * object are kept in memory; primitive content (the text of strings) is read from the dump file on
 * demand, so the snapshot keeps the file open until close. Referrers are indexed on first use.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.collections.primitive.IntIterator;
import com.zendeno.core.heap.index.IndexEntry;
import com.zendeno.core.heap.index.IndexVisitor;
import com.zendeno.core.heapgraph.ReferenceWalker;
import com.zendeno.core.model.AttributeValues;
import com.zendeno.core.model.ClassField;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ObjectInfo;
import com.zendeno.core.model.ObjectKind;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.IntConsumer;

public class ProfileData implements Closeable {

	private static final ObjectKind[] KINDS = ObjectKind.values();

	private final FileChannel channel;
	final int idSize;
	final ClassMap classMap = new ClassMap();
	final ObjectIds ids = new ObjectIds();
	final Map<ClassInfo, AttributeValues> classStatics = new HashMap<>();
	/**
	 * Per object id: the ObjectKind ordinal, the class object id (the object's own id for a class
	 * object, -1 when unknown), the file offset and byte length of its field or element data, the
	 * referenced ids (-1 for null or a primitive slot) and the GC root kinds as bits of
	 * HprofReader.ROOT_TAGS.
	 */
	byte[] kinds;
	int[] classIds;
	long[] offsets;
	int[] lengths;
	int[][] refs;
	int[] rootMasks;
	private int[][] referrers;
	private final ReferenceWalker referenceWalker = new ReferenceWalker(this);

	ProfileData(FileChannel channel, int idSize) {
		this.channel = channel;
		this.idSize = idSize;
	}

	/**
	 * Referrer lists also hold negative ids that stand for GC roots.
	 */
	public static boolean isObjectId(int id) {
		return id >= 0;
	}

	public ClassMap getClassMap() {
		return classMap;
	}

	public ClassMap getClassResolver() {
		return classMap;
	}

	public ReferenceWalker getReferenceWalker() {
		return referenceWalker;
	}

	public IndexEntry getEntry(int id) {
		return new IndexEntry(id, KINDS[kinds[id]], classMap.get(classIds[id]));
	}

	public ObjectInfo getObject(int id) {
		return new ObjectInfo(id, classMap.get(classIds[id]));
	}

	/**
	 * The flag is part of the form callers use; this model gives the same ObjectInfo either way.
	 */
	public ObjectInfo getObjectInfo(IndexEntry entry, boolean detailed) {
		return new ObjectInfo(entry.getId(), entry.getClassInfo());
	}

	/**
	 * An id of -1 visits nothing.
	 */
	public void visitReferences(int id, IndexVisitor visitor) throws IOException {
		if (id < 0 || !visitor.visitEntry(getEntry(id))) {
			return;
		}
		int[] targets = refs[id];
		for (int i = 0; i < targets.length; i++) {
			if (targets[i] >= 0 && !visitor.visitReference(targets[i], i, false)) {
				return;
			}
		}
	}

	/**
	 * The distinct objects that refer to id and, with includeRoots, one negative id per GC root
	 * kind that holds it.
	 */
	public IntIterator getReferrers(int id, boolean includeRoots) {
		int[] ids = referrersOf(id, includeRoots);
		return new IntIterator() {
			private int next;

			@Override
			public boolean hasNext() {
				return next < ids.length;
			}

			@Override
			public int nextInt() {
				return ids[next++];
			}
		};
	}

	private int[] referrersOf(int id, boolean includeRoots) {
		int[] objects = referrerIndex()[id];
		if (!includeRoots || rootMasks[id] == 0) {
			return objects;
		}
		int[] all = Arrays.copyOf(objects, objects.length + Integer.bitCount(rootMasks[id]));
		int n = objects.length;
		for (int bit = 0; bit < 32; bit++) {
			if ((rootMasks[id] & (1 << bit)) != 0) {
				all[n++] = -2 - bit;
			}
		}
		return all;
	}

	private synchronized int[][] referrerIndex() {
		if (referrers == null) {
			int[] counts = new int[refs.length];
			for (int from = 0; from < refs.length; from++) {
				forEachTarget(from, to -> counts[to]++);
			}
			int[][] index = new int[refs.length][];
			for (int i = 0; i < index.length; i++) {
				index[i] = new int[counts[i]];
				counts[i] = 0;
			}
			for (int from = 0; from < refs.length; from++) {
				final int source = from;
				forEachTarget(from, to -> index[to][counts[to]++] = source);
			}
			referrers = index;
		}
		return referrers;
	}

	/**
	 * Each distinct target once, so an object referring twice to another counts as one referrer.
	 */
	private void forEachTarget(int from, IntConsumer action) {
		int[] targets = refs[from];
		for (int i = 0; i < targets.length; i++) {
			int to = targets[i];
			if (to < 0) {
				continue;
			}
			boolean seen = false;
			for (int j = 0; j < i && !seen; j++) {
				seen = targets[j] == to;
			}
			if (!seen) {
				action.accept(to);
			}
		}
	}

	public ObjectSet createObjectSet(boolean ordered) {
		return new ObjectSet(ordered);
	}

	public Map<ClassInfo, AttributeValues> getClassStatics() {
		return classStatics;
	}

	public ObjectIds getValueContext() {
		return ids;
	}

	/**
	 * The dump holds every instance field, so a second path through a holder can always be read.
	 */
	public boolean supportsSecondaryPaths() {
		return true;
	}

	/**
	 * Walkers call this between large tables; nothing is cached beyond the reference lists, so
	 * there is nothing to release.
	 */
	public void flush() {
	}

	/**
	 * Long builds call this now and then; nothing in this library listens for progress.
	 */
	public void reportProgress() {
	}

	public StringResolver getStringResolver() {
		return this::resolveString;
	}

	/**
	 * Reads value and coder of a java.lang.String (or the char[] value of older JDKs). A UTF-16
	 * byte[] value is decoded in this machine's byte order, the order the dumping JVM wrote it in
	 * when it ran on the same kind of machine.
	 */
	private String resolveString(int id) throws IOException {
		if (id < 0 || id >= kinds.length || KINDS[kinds[id]] != ObjectKind.INSTANCE) {
			return StringResolver.ERROR;
		}
		ClassInfo classInfo = classMap.get(classIds[id]);
		if (classInfo == null || !classInfo.getName().equals("java.lang.String")) {
			return StringResolver.ERROR;
		}
		ByteBuffer data = read(offsets[id], lengths[id]);
		int valueId = -1;
		int coder = 0;
		int position = 0;
		for (ClassField field : classInfo.getFields()) {
			if (field.getOwner() == classInfo && field.getName().equals("value") && field.isReference()) {
				valueId = refs[id][classInfo.getFields().indexOf(field)];
			} else if (field.getOwner() == classInfo && field.getName().equals("coder")) {
				coder = data.get(position);
			}
			position += HprofReader.typeSize(field.getType(), idSize);
		}
		if (valueId < 0 || KINDS[kinds[valueId]] != ObjectKind.PRIMITIVE_ARRAY) {
			return StringResolver.ERROR;
		}
		ClassInfo arrayClass = classMap.get(classIds[valueId]);
		ByteBuffer chars = read(offsets[valueId], lengths[valueId]);
		if (arrayClass != null && arrayClass.getName().equals("[C")) {
			return StandardCharsets.UTF_16BE.decode(chars).toString();
		}
		if (coder == 0) {
			return StandardCharsets.ISO_8859_1.decode(chars).toString();
		}
		return (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN ? StandardCharsets.UTF_16BE : StandardCharsets.UTF_16LE)
			.decode(chars).toString();
	}

	private ByteBuffer read(long offset, int length) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocate(length);
		while (buffer.hasRemaining()) {
			if (channel.read(buffer, offset + buffer.position()) < 0) {
				throw new EOFException("heap dump ends inside the object at byte " + offset);
			}
		}
		return buffer.flip();
	}

	@Override
	public void close() throws IOException {
		channel.close();
	}
}
