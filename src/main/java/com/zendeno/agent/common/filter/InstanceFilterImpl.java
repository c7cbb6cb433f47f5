package com.zendeno.agent.common.filter;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Accepts exactly the class ids registered with it.
 */
public class InstanceFilterImpl implements InstanceFilter {

	private final Set<Integer> classIds = ConcurrentHashMap.newKeySet();

	@Override
	public boolean accepts(int classId) {
		return classIds.contains(classId);
	}

	@Override
	public void register(int classId) {
		classIds.add(classId);
	}
}
