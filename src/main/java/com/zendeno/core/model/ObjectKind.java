package com.zendeno.core.model;

/**
 * What an object of a heap snapshot is.
 */
public enum ObjectKind {
	INSTANCE,
	OBJECT_ARRAY,
	PRIMITIVE_ARRAY,
	CLASS
}
