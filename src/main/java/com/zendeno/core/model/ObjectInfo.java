package com.zendeno.core.model;

/**
 * An object of a heap snapshot: its id and its class. For a class object the class is the one it
 * describes. Equal when the ids are equal.
 */
public class ObjectInfo {

	private final int id;
	private final ClassInfo classInfo;

	public ObjectInfo(int id, ClassInfo classInfo) {
		this.id = id;
		this.classInfo = classInfo;
	}

	public int getId() {
		return id;
	}

	public ClassInfo getClassInfo() {
		return classInfo;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ObjectInfo && ((ObjectInfo)o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}
}
