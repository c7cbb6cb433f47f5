package com.zendeno.core.comm.request.heap;

/**
 * Asks for the content of one collection of a heap snapshot: its keys, its values (list and set
 * elements count as values), or both.
 */
public class ReferenceQuery {

	private final long objectId;
	private final boolean includeKeys;
	private final boolean includeValues;

	public ReferenceQuery(long objectId, boolean includeKeys, boolean includeValues) {
		this.objectId = objectId;
		this.includeKeys = includeKeys;
		this.includeValues = includeValues;
	}

	public long getObjectId() {
		return objectId;
	}

	public boolean isIncludeKeys() {
		return includeKeys;
	}

	public boolean isIncludeValues() {
		return includeValues;
	}
}
