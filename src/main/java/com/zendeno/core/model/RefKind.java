package com.zendeno.core.model;

/**
 * How one object refers to another: through a field, or as content of a collection that owns the
 * node holding the reference.
 */
public enum RefKind {
	INSTANCE_FIELD,
	COLLECTION_CONTENT,
	MAP_KEY,
	MAP_VALUE
}
