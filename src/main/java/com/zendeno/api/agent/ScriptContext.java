/*
 * What a user script gets as its first argument: the context it runs in. Scripts get it from
 * the agent (ScriptContextProvider); it carries nothing a script reads yet.
 */
package com.zendeno.api.agent;

public interface ScriptContext {
}
