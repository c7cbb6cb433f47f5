/*
 * The kind of a model request (ModelRequest.type).
 */
package com.zendeno.api.agent;

public enum ModelRequestType {
    CHAT,
    EMBEDDING
}
