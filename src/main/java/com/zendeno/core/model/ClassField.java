package com.zendeno.core.model;

/**
 * A field declared by a class of a heap snapshot. The type is the HPROF basic type code, 2 for an
 * object reference.
 */
public class ClassField {

	public static final int TYPE_OBJECT = 2;

	private final ClassInfo owner;
	private final String name;
	private final int type;

	public ClassField(ClassInfo owner, String name, int type) {
		this.owner = owner;
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	/**
	 * The class that declares the field.
	 */
	public ClassInfo getOwner() {
		return owner;
	}

	public int getType() {
		return type;
	}

	public boolean isReference() {
		return type == TYPE_OBJECT;
	}
}
