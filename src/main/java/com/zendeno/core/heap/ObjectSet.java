package com.zendeno.core.heap;

import com.zendeno.core.heap.index.IndexEntry;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A set of snapshot objects, each kept with its index entry. An ordered set keeps the order of
 * adding.
 */
public class ObjectSet {

	private final Map<Integer, IndexEntry> entries;

	ObjectSet(boolean ordered) {
		entries = ordered ? new LinkedHashMap<>() : new HashMap<>();
	}

	public void add(IndexEntry entry, int id) {
		entries.put(id, entry);
	}

	public boolean contains(int id) {
		return entries.containsKey(id);
	}

	public int size() {
		return entries.size();
	}
}
