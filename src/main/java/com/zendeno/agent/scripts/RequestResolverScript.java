/*
 * A user script that names a request's hotspot. The probes compile it from the config's source
 * (ProbeRequestData.getScript); a null name drops the request.
 */
package com.zendeno.agent.scripts;

import com.zendeno.api.agent.ScriptContext;

public interface RequestResolverScript {
    String getName(ScriptContext scriptContext, Object request);
}
