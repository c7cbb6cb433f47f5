/*
 * The AI probe's handler table: what the woven code runs on the AI probe, per handler name of its
 * interception definitions, at entry and exit of the intercepted LangChain4j and Spring AI
 * methods. LangChain4j calls go through LangChain4jContextImpl, Spring AI calls through
 * SpringAiContextImpl; each is loaded when its first call comes.
 */
package com.zendeno.agent.callee.context.ai;

import com.zendeno.agent.ProbeCallee;
import com.zendeno.agent.probe.ai.AiProbe;

import java.util.List;

public class AiProbeCallee implements ProbeCallee.Handler<AiProbe> {

    private static final String[] HANDLER_NAMES = {
        "chatInit", "embeddingInit", "setResponse", "lc4jChat", "lc4jChatAsync", "lc4jStreamingChat",
        "lc4jStreamingChatResponse", "lc4jStreamingSignal", "lc4jReactiveChat", "lc4jEmbedStr", "lc4jEmbedSeg",
        "lc4jEmbedAll", "lc4jEmbedRequest", "lc4jEmbedAsync"
    };

    private final String handlerName;

    private AiProbeCallee(String handlerName) {
        this.handlerName = handlerName;
    }

    public static void register() {
        for (String handlerName : HANDLER_NAMES) {
            ProbeCallee.registerHandler(AiProbe.class, handlerName, new AiProbeCallee(handlerName));
        }
    }

    @Override
    public Object enter(AiProbe probe, ProbeCallee.Call call) {
        Object target = call.target();
        Object argument = call.arguments() != null && call.arguments().length > 0 ? call.arguments()[0] : null;
        switch (handlerName) {
            case "setResponse" -> probe.recordChatResponse(SpringAiContextImpl.INSTANCE, target, argument);
            case "lc4jChat" -> probe.recordChatResponseObject(LangChain4jContextImpl.INSTANCE, target, argument);
            case "lc4jChatAsync" -> probe.recordChatMessages(LangChain4jContextImpl.INSTANCE, target, argument);
            case "lc4jStreamingChat" -> {
                // the wrapper of the streaming handler replaces the handler argument
                return probe.wrapInvocation(LangChain4jContextImpl.INSTANCE, target, argument, call.arguments()[1]);
            }
            case "lc4jStreamingChatResponse" -> probe.endChatScope(LangChain4jContextImpl.INSTANCE, target, argument);
            case "lc4jStreamingSignal" -> probe.enterTopLevelCall();
            case "lc4jReactiveChat" -> probe.beginChatScope(LangChain4jContextImpl.INSTANCE, target, argument);
            case "lc4jEmbedStr" -> probe.recordTextPrompt(LangChain4jContextImpl.INSTANCE, target, (String) argument);
            case "lc4jEmbedSeg" -> probe.recordObjectPrompt(LangChain4jContextImpl.INSTANCE, target, argument);
            case "lc4jEmbedAll" -> probe.recordListPrompt(LangChain4jContextImpl.INSTANCE, target, (List<?>) argument);
            case "lc4jEmbedRequest" -> probe.recordMessageObjects(LangChain4jContextImpl.INSTANCE, target, argument);
            case "lc4jEmbedAsync" -> probe.recordEmbeddingMessages(LangChain4jContextImpl.INSTANCE, target, argument);
            default -> {
            }
        }
        return null;
    }

    @Override
    public Object exit(AiProbe probe, ProbeCallee.Call call) {
        boolean normal = call.throwable() == null;
        Object result = call.result();
        switch (handlerName) {
            case "chatInit" -> {
                if (normal) {
                    probe.recordChatRequest(SpringAiContextImpl.INSTANCE, call.target());
                }
            }
            case "embeddingInit" -> {
                if (normal) {
                    probe.recordEmbeddingRequest(SpringAiContextImpl.INSTANCE, call.target());
                }
            }
            case "lc4jChat" -> {
                if (normal) {
                    probe.finishPendingResponseAfter(result, LangChain4jContextImpl.INSTANCE);
                } else {
                    probe.clearPendingResponse();
                }
            }
            case "lc4jChatAsync" -> {
                // the future that records the chat when it completes replaces the result
                if (normal) {
                    return probe.wrapChatResult(result, LangChain4jContextImpl.INSTANCE);
                }
                probe.finishPendingResponse();
            }
            case "lc4jStreamingChat" -> {
                if (normal) {
                    probe.exitScope();
                } else {
                    probe.exitScopeOnError();
                }
            }
            case "lc4jStreamingChatResponse" -> {
                if (normal) {
                    probe.exitCall();
                } else {
                    probe.exitCallOnError();
                }
            }
            case "lc4jStreamingSignal" -> {
                if (normal) {
                    probe.popCallDepth();
                } else {
                    probe.exitCallAfterError();
                }
            }
            case "lc4jReactiveChat" -> {
                if (normal) {
                    return probe.wrapFutureResult(result, LangChain4jContextImpl.INSTANCE);
                }
                probe.endChatScopeQuiet();
            }
            case "lc4jEmbedStr" -> {
                if (normal) {
                    probe.completeRequest(result, LangChain4jContextImpl.INSTANCE);
                } else {
                    probe.clearRequestState();
                }
            }
            case "lc4jEmbedSeg" -> {
                if (normal) {
                    probe.finishRequest(result, LangChain4jContextImpl.INSTANCE);
                } else {
                    probe.abortRequest();
                }
            }
            case "lc4jEmbedAll" -> {
                if (normal) {
                    probe.endStreamRequest(result, LangChain4jContextImpl.INSTANCE);
                } else {
                    probe.cancelRequest();
                }
            }
            case "lc4jEmbedRequest" -> {
                if (normal) {
                    probe.finishCall(result, LangChain4jContextImpl.INSTANCE);
                } else {
                    probe.resetRequest();
                }
            }
            case "lc4jEmbedAsync" -> {
                if (normal) {
                    return probe.wrapEmbeddingResult(result, LangChain4jContextImpl.INSTANCE);
                }
                probe.discardEmbeddingResult();
            }
            default -> {
            }
        }
        return null;
    }
}
