/*
 * Reads an HPROF heap dump (the format of the JVM's own heap dumps) into a ProfileData. Only the
 * records the model needs are decoded: UTF8 strings, LOAD CLASS, and inside HEAP DUMP (SEGMENT)
 * records the GC roots, class dumps, instance dumps and object and primitive arrays; everything
 * else is skipped by its length. Two passes over the file: the first gives every object its id and
 * reads the classes, the second turns the raw references into ids. A file that ends early fails
 * with an IOException that says so.
 */
package com.zendeno.core.heap;

import com.zendeno.core.model.AttributeValues;
import com.zendeno.core.model.ClassField;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ObjectKind;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HprofReader {

	private static final int TAG_UTF8 = 0x01;
	private static final int TAG_LOAD_CLASS = 0x02;
	private static final int TAG_HEAP_DUMP = 0x0C;
	private static final int TAG_HEAP_DUMP_SEGMENT = 0x1C;
	private static final int TAG_HEAP_DUMP_END = 0x2C;

	private static final int CLASS_DUMP = 0x20;
	private static final int INSTANCE_DUMP = 0x21;
	private static final int OBJECT_ARRAY_DUMP = 0x22;
	private static final int PRIMITIVE_ARRAY_DUMP = 0x23;

	/**
	 * GC root sub-record tags; a root's bit in ProfileData.rootMasks is its position here.
	 */
	static final int[] ROOT_TAGS = {0xFF, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08};
	/**
	 * Bytes after the object id, per root tag.
	 */
	private static final int[] ROOT_EXTRA = {0, -1, 8, 8, 4, 0, 4, 0, 8};

	private static final String[] PRIMITIVE_ARRAY_CLASSES = {null, null, null, null, "[Z", "[C", "[F", "[D", "[B", "[S", "[I", "[J"};

	private final File file;
	private final long fileLength;
	private Input in;
	private ProfileData data;
	private boolean segmented;
	private boolean ended;

	// first pass
	private final Map<Long, String> strings = new HashMap<>();
	private final Map<Long, Long> classNameIds = new HashMap<>();
	private final List<ClassDump> classDumps = new ArrayList<>();
	private final List<long[]> roots = new ArrayList<>();
	private final Map<String, Integer> classIdsByName = new HashMap<>();

	private HprofReader(File file) throws IOException {
		this.file = file;
		this.fileLength = Files.size(file.toPath());
	}

	public static ProfileData read(File file) throws IOException {
		return new HprofReader(file).read();
	}

	static int typeSize(int type, int idSize) {
		switch (type) {
			case ClassField.TYPE_OBJECT:
				return idSize;
			case 4: // boolean
			case 8: // byte
				return 1;
			case 5: // char
			case 9: // short
				return 2;
			case 6: // float
			case 10: // int
				return 4;
			case 7: // double
			case 11: // long
				return 8;
			default:
				throw new IllegalArgumentException("unknown HPROF basic type " + type);
		}
	}

	private ProfileData read() throws IOException {
		FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ);
		try {
			int idSize = readHeader();
			data = new ProfileData(channel, idSize);
			readRecords(1);
			buildClasses();
			readHeader();
			readRecords(2);
			return data;
		} catch (EOFException e) {
			channel.close();
			throw new IOException(file + " is cut short: it ends inside a record at byte " + in.pos, e);
		} catch (IOException | RuntimeException | Error e) {
			channel.close();
			throw e;
		} finally {
			if (in != null) {
				in.close();
			}
		}
	}

	private int readHeader() throws IOException {
		if (in != null) {
			in.close();
		}
		in = new Input(Files.newInputStream(file.toPath()));
		StringBuilder format = new StringBuilder();
		for (int c = in.u1(); c != 0; c = in.u1()) {
			format.append((char)c);
			if (format.length() > 32) {
				break;
			}
		}
		if (!format.toString().startsWith("JAVA PROFILE 1.0.")) {
			throw new IOException(file + " is not an HPROF heap dump");
		}
		int idSize = in.u4();
		if (idSize != 4 && idSize != 8) {
			throw new IOException(file + ": unsupported identifier size " + idSize);
		}
		in.idSize = idSize;
		in.u8(); // time stamp
		return idSize;
	}

	private void readRecords(int pass) throws IOException {
		while (in.pos < fileLength) {
			int tag = in.u1();
			in.u4(); // time offset
			long length = in.u4() & 0xFFFFFFFFL;
			long end = in.pos + length;
			if (end > fileLength) {
				throw new IOException(file + " is cut short: the record at byte " + (in.pos - 9) + " needs " + (end - fileLength) + " more bytes");
			}
			if (tag == TAG_HEAP_DUMP || tag == TAG_HEAP_DUMP_SEGMENT) {
				segmented |= tag == TAG_HEAP_DUMP_SEGMENT;
				while (in.pos < end) {
					readSubRecord(pass);
				}
				if (in.pos != end) {
					throw new IOException(file + ": heap dump record ending at byte " + end + " is malformed");
				}
			} else if (pass == 1 && tag == TAG_UTF8) {
				long id = in.id();
				byte[] text = new byte[(int)(length - in.idSize)];
				in.readFully(text);
				strings.put(id, new String(text, StandardCharsets.UTF_8));
			} else if (pass == 1 && tag == TAG_LOAD_CLASS) {
				in.u4(); // class serial number
				long classId = in.id();
				in.u4(); // stack trace serial number
				classNameIds.put(classId, in.id());
			} else {
				ended |= tag == TAG_HEAP_DUMP_END;
				in.skip(length);
			}
		}
		if (segmented && !ended) {
			throw new IOException(file + " is cut short: it ends before the heap dump end record");
		}
	}

	private void readSubRecord(int pass) throws IOException {
		int tag = in.u1();
		switch (tag) {
			case CLASS_DUMP: {
				ClassDump dump = readClassDump();
				if (pass == 1) {
					data.ids.add(dump.id);
					classDumps.add(dump);
				}
				break;
			}
			case INSTANCE_DUMP: {
				long id = in.id();
				in.u4(); // stack trace serial number
				long classId = in.id();
				int length = in.u4();
				if (pass == 1) {
					data.ids.add(id);
					in.skip(length);
				} else {
					readInstance(data.ids.get(id), data.ids.get(classId), length);
				}
				break;
			}
			case OBJECT_ARRAY_DUMP: {
				long id = in.id();
				in.u4(); // stack trace serial number
				int count = in.u4();
				long classId = in.id();
				if (pass == 1) {
					data.ids.add(id);
					in.skip((long)count * in.idSize);
				} else {
					int object = data.ids.get(id);
					int[] elements = new int[count];
					for (int i = 0; i < count; i++) {
						elements[i] = data.ids.get(in.id());
					}
					setObject(object, ObjectKind.OBJECT_ARRAY, data.ids.get(classId), 0, 0, elements);
				}
				break;
			}
			case PRIMITIVE_ARRAY_DUMP: {
				long id = in.id();
				in.u4(); // stack trace serial number
				int count = in.u4();
				int type = in.u1();
				long length = (long)count * typeSize(type, in.idSize);
				if (pass == 1) {
					data.ids.add(id);
				} else {
					Integer classId = classIdsByName.get(PRIMITIVE_ARRAY_CLASSES[type]);
					setObject(data.ids.get(id), ObjectKind.PRIMITIVE_ARRAY, classId == null ? -1 : classId, in.pos, (int)length, new int[0]);
				}
				in.skip(length);
				break;
			}
			default: {
				int root = rootIndex(tag);
				if (root < 0) {
					throw new IOException(file + ": unknown heap dump record 0x" + Integer.toHexString(tag) + " at byte " + (in.pos - 1));
				}
				long id = in.id();
				in.skip(ROOT_EXTRA[root] < 0 ? in.idSize : ROOT_EXTRA[root]);
				if (pass == 1) {
					roots.add(new long[] {id, root});
				}
			}
		}
	}

	private static int rootIndex(int tag) {
		for (int i = 0; i < ROOT_TAGS.length; i++) {
			if (ROOT_TAGS[i] == tag) {
				return i;
			}
		}
		return -1;
	}

	private void readInstance(int id, int classId, int length) throws IOException {
		ClassInfo classInfo = data.classMap.get(classId);
		if (classInfo == null) {
			throw new IOException(file + ": the instance at byte " + in.pos + " has a class that is not in the dump");
		}
		long offset = in.pos;
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		ByteBuffer values = ByteBuffer.wrap(bytes);
		List<ClassField> fields = classInfo.getFields();
		int[] references = new int[fields.size()];
		Arrays.fill(references, -1);
		try {
			for (int i = 0; i < references.length; i++) {
				int type = fields.get(i).getType();
				if (type == ClassField.TYPE_OBJECT) {
					references[i] = data.ids.get(in.idSize == 4 ? values.getInt() & 0xFFFFFFFFL : values.getLong());
				} else {
					values.position(values.position() + typeSize(type, in.idSize));
				}
			}
		} catch (RuntimeException e) {
			throw new IOException(file + ": the instance at byte " + offset + " is shorter than the fields of " + classInfo.getName(), e);
		}
		setObject(id, ObjectKind.INSTANCE, classId, offset, length, references);
		classInfo.getInstanceIds().add(id);
	}

	private void setObject(int id, ObjectKind kind, int classId, long offset, int length, int[] references) {
		data.kinds[id] = (byte)kind.ordinal();
		data.classIds[id] = classId;
		data.offsets[id] = offset;
		data.lengths[id] = length;
		data.refs[id] = references;
	}

	/**
	 * After the first pass: sizes the object tables, creates the classes with their field lists
	 * and static values, and records the GC roots.
	 */
	private void buildClasses() {
		int count = data.ids.size();
		data.kinds = new byte[count];
		data.classIds = new int[count];
		Arrays.fill(data.classIds, -1);
		data.offsets = new long[count];
		data.lengths = new int[count];
		data.refs = new int[count][];
		data.rootMasks = new int[count];
		Map<ClassInfo, ClassDump> dumps = new HashMap<>();
		for (ClassDump dump : classDumps) {
			String name = strings.get(classNameIds.get(dump.id));
			ClassInfo classInfo = new ClassInfo(data.ids.get(dump.id), name == null ? "?" : name.replace('/', '.'),
			                                    data.ids.get(dump.superId), data.classMap);
			data.classMap.add(classInfo);
			classIdsByName.put(classInfo.getName(), classInfo.getId());
			dumps.put(classInfo, dump);
		}
		Map<ClassInfo, ArrayList<ClassField>> allFields = new HashMap<>();
		for (Map.Entry<ClassInfo, ClassDump> e : dumps.entrySet()) {
			ClassInfo classInfo = e.getKey();
			ClassDump dump = e.getValue();
			ArrayList<ClassField> statics = new ArrayList<>();
			int[] staticRefs = new int[dump.staticNames.size()];
			for (int i = 0; i < staticRefs.length; i++) {
				statics.add(new ClassField(classInfo, strings.get(dump.staticNames.get(i)), dump.staticTypes.get(i)));
				Object value = dump.staticValues.get(i);
				staticRefs[i] = statics.get(i).isReference() ? data.ids.get((Long)value) : -1;
			}
			classInfo.setFields(fieldsOf(classInfo, dumps, allFields), statics);
			data.classStatics.put(classInfo, new AttributeValues(statics, dump.staticValues));
			setObject(classInfo.getId(), ObjectKind.CLASS, classInfo.getId(), 0, 0, staticRefs);
		}
		for (long[] root : roots) {
			int id = data.ids.get(root[0]);
			if (id >= 0) {
				data.rootMasks[id] |= 1 << root[1];
			}
		}
	}

	/**
	 * The class's own instance fields followed by those of its superclasses, the layout of an
	 * instance dump.
	 */
	private ArrayList<ClassField> fieldsOf(ClassInfo classInfo, Map<ClassInfo, ClassDump> dumps, Map<ClassInfo, ArrayList<ClassField>> done) {
		ArrayList<ClassField> fields = done.get(classInfo);
		if (fields == null) {
			fields = new ArrayList<>();
			ClassDump dump = dumps.get(classInfo);
			for (int i = 0; i < dump.fieldNames.size(); i++) {
				fields.add(new ClassField(classInfo, strings.get(dump.fieldNames.get(i)), dump.fieldTypes.get(i)));
			}
			ClassInfo superClass = classInfo.getSuperClass();
			if (superClass != null) {
				fields.addAll(fieldsOf(superClass, dumps, done));
			}
			done.put(classInfo, fields);
		}
		return fields;
	}

	private ClassDump readClassDump() throws IOException {
		ClassDump dump = new ClassDump();
		dump.id = in.id();
		in.u4(); // stack trace serial number
		dump.superId = in.id();
		in.skip(5L * in.idSize); // class loader, signers, protection domain, two reserved ids
		in.u4(); // instance size
		int constants = in.u2();
		for (int i = 0; i < constants; i++) {
			in.u2(); // constant pool index
			in.skip(typeSize(in.u1(), in.idSize));
		}
		int statics = in.u2();
		for (int i = 0; i < statics; i++) {
			dump.staticNames.add(in.id());
			int type = in.u1();
			dump.staticTypes.add(type);
			dump.staticValues.add(readValue(type));
		}
		int fields = in.u2();
		for (int i = 0; i < fields; i++) {
			dump.fieldNames.add(in.id());
			dump.fieldTypes.add(in.u1());
		}
		return dump;
	}

	private Object readValue(int type) throws IOException {
		switch (type) {
			case ClassField.TYPE_OBJECT:
				return in.id();
			case 4:
				return in.u1() != 0;
			case 5:
				return (char)in.u2();
			case 6:
				return Float.intBitsToFloat(in.u4());
			case 7:
				return Double.longBitsToDouble(in.u8());
			case 8:
				return (byte)in.u1();
			case 9:
				return (short)in.u2();
			case 10:
				return in.u4();
			case 11:
				return in.u8();
			default:
				throw new IOException(file + ": unknown basic type " + type + " at byte " + in.pos);
		}
	}

	private static class ClassDump {

		long id;
		long superId;
		final List<Long> staticNames = new ArrayList<>();
		final List<Integer> staticTypes = new ArrayList<>();
		final List<Object> staticValues = new ArrayList<>();
		final List<Long> fieldNames = new ArrayList<>();
		final List<Integer> fieldTypes = new ArrayList<>();
	}

	/**
	 * Big-endian reads from a buffered stream, counting the position in the file.
	 */
	private static class Input {

		private final InputStream stream;
		private final byte[] buffer = new byte[1 << 16];
		private int bufferPos;
		private int bufferLen;
		long pos;
		int idSize = 4;

		Input(InputStream stream) {
			this.stream = stream;
		}

		private void fill() throws IOException {
			bufferPos = 0;
			bufferLen = stream.read(buffer);
			if (bufferLen <= 0) {
				bufferLen = 0;
				throw new EOFException();
			}
		}

		int u1() throws IOException {
			if (bufferPos == bufferLen) {
				fill();
			}
			pos++;
			return buffer[bufferPos++] & 0xFF;
		}

		int u2() throws IOException {
			return (u1() << 8) | u1();
		}

		int u4() throws IOException {
			return (u2() << 16) | u2();
		}

		long u8() throws IOException {
			return ((long)u4() << 32) | (u4() & 0xFFFFFFFFL);
		}

		long id() throws IOException {
			return idSize == 4 ? u4() & 0xFFFFFFFFL : u8();
		}

		void readFully(byte[] bytes) throws IOException {
			int done = 0;
			while (done < bytes.length) {
				if (bufferPos == bufferLen) {
					fill();
				}
				int n = Math.min(bytes.length - done, bufferLen - bufferPos);
				System.arraycopy(buffer, bufferPos, bytes, done, n);
				bufferPos += n;
				done += n;
				pos += n;
			}
		}

		void skip(long n) throws IOException {
			while (n > 0) {
				if (bufferPos == bufferLen) {
					fill();
				}
				int k = (int)Math.min(n, bufferLen - bufferPos);
				bufferPos += k;
				pos += k;
				n -= k;
			}
		}

		void close() throws IOException {
			stream.close();
		}
	}
}
