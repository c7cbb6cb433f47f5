/*
 * Gives the probes the context they pass to the user scripts they call.
 */
package com.zendeno.agent;

import com.zendeno.api.agent.ScriptContext;

public class ScriptContextProvider {
    private static final ScriptContext CONTEXT = new ScriptContext() {
    };

    private ScriptContextProvider() {
    }

    public static ScriptContext getScriptContext() {
        return CONTEXT;
    }
}
