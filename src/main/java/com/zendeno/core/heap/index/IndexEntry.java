package com.zendeno.core.heap.index;

import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.ObjectKind;

/**
 * The index record of one snapshot object: its id, kind and class (for a class object, the class
 * it describes; null for a primitive array whose class is not in the dump).
 */
public class IndexEntry {

	private final int id;
	private final ObjectKind kind;
	private final ClassInfo classInfo;

	public IndexEntry(int id, ObjectKind kind, ClassInfo classInfo) {
		this.id = id;
		this.kind = kind;
		this.classInfo = classInfo;
	}

	public int getId() {
		return id;
	}

	public ObjectKind getKind() {
		return kind;
	}

	public ClassInfo getClassInfo() {
		return classInfo;
	}
}
