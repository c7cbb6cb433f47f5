/*
 * A thread's state in the MongoDB probe: its call tree, the sync operation it runs (event), and
 * the depth of the probe's intercepted operation calls on the thread. The first call that asks
 * isActive records; the calls it makes inside are not recorded again.
 */
package com.zendeno.agent.probe.mongodb;

import com.zendeno.agent.ProbeThreadManager;
import com.zendeno.agent.ZendeNoThreadManager;

public class CallState
{
	public final ProbeThreadManager callTree = ZendeNoThreadManager.getZendeNoThreadManager();
	public MongoEvent event;
	int depth;
	private int activeDepth;

	/**
	 * Whether the intercepted call that runs records: true unless a call around it does, and
	 * then the calls inside it don't.
	 */
	public boolean isActive()
	{
		if (depth == 0 || activeDepth != 0 && activeDepth != depth)
			return false;
		activeDepth = depth;
		return true;
	}

	/**
	 * An intercepted call ends; when the recording one ends, its event is done with.
	 */
	public void complete(Object probe)
	{
		if (depth == activeDepth)
		{
			activeDepth = 0;
			event = null;
		}
		if (depth > 0)
			depth--;
	}
}
