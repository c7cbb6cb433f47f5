/*
 * Declares what the AI probe needs from chat and embedding model objects: messages with their type
 * and text, text cut to a byte budget, model names, token usage, and a way to wrap a handler with
 * a callback. Every model object is passed as Object.
 */
package com.zendeno.agent.probe.ai;

import java.util.List;

public interface ModelHandler
{
    /**
     * Class name in internal form, with slashes instead of dots.
     */
    String CALLEE_HANDLER_CLASS = "com/jprofiler/agent/callee/Lc4jHandler";

    boolean isRoutingStreamingModel(Object model);

    List<?> getChatMessages(Object chatRequest);

    Object getMessageType(Object chatMessage);

    String getMessageText(Object chatMessage);

    String getTruncatedText(Object chatMessage, int maxBytes);

    String getEmbeddingModelName(Object embeddingModel, Object embeddingRequest);

    List<?> getEmbeddingInputs(Object embeddingRequest);

    String getEmbeddingText(Object embeddingInput, int maxBytes);

    String getSegmentText(Object segment);

    Object getTokenUsage(Object response);

    int getInputTokenCount(Object tokenUsage);

    int getOutputTokenCount(Object tokenUsage);

    Object wrapWithCallback(Object originalHandler, Object submitEventCallback);

    Object getChatResponse(Object completeResponse);

    Object getTokenUsageFromMetadata(Object chatResponse);

    String getStreamingModelName(Object chatRequest, Object streamingLanguageModel);

    String getChatModelName(Object chatRequest, Object chatLanguageModel);
}
