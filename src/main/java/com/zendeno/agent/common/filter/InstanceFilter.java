package com.zendeno.agent.common.filter;

/**
 * Decides by class id which objects get special handling.
 */
public interface InstanceFilter {

	boolean accepts(int classId);

	void register(int classId);
}
