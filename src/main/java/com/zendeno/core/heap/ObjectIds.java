package com.zendeno.core.heap;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps the raw object ids of a heap dump to snapshot ids, given out from 0 in the order objects
 * are met.
 */
public class ObjectIds {

	private final Map<Long, Integer> ids = new HashMap<>();

	int add(long rawId) {
		int id = ids.size();
		ids.put(rawId, id);
		return id;
	}

	int size() {
		return ids.size();
	}

	/**
	 * -1 for a null reference or an object that is not in the dump.
	 */
	public int get(long rawId) {
		Integer id = rawId == 0 ? null : ids.get(rawId);
		return id == null ? -1 : id;
	}
}
