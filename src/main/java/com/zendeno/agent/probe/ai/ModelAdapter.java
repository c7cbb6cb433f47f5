/*
 * Reads requests, messages, token usage, model names and context values from model objects. Every
 * parameter is typed Object, so callers never name the model classes.
 */
package com.zendeno.agent.probe.ai;

public interface ModelAdapter
{
    Object getRequestInstructions(Object messageRequest);
    Object getMessageType(Object message);
    String getPromptText(Object message);
    int getPromptTokens(Object usage);
    int getCompletionTokens(Object usage);
    Object getEmbeddingUsage(Object embeddingResponse);
    Object getChatUsage(Object chatResponse);
    void putContextValue(Object context, Object key, Object value);
    Object removeContextValue(Object context, Object key);
    Object getObservationRequest(Object context);
    String getEmbeddingModel(Object embeddingRequest);
    String getChatModel(Object prompt);
}
