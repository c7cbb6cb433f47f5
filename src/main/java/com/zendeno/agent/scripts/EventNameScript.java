/*
 * A user script that names a record's event, given the name of its hotspot. A null name drops the
 * event.
 */
package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

public interface EventNameScript {
    String getName(ScriptContext scriptContext, Object record, String hotspotName);
}
