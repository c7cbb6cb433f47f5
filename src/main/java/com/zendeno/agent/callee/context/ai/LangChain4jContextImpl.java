/*
 * Reads LangChain4j chat, embedding and token-usage objects entirely through reflection, so no
 * LangChain4j type appears in this class's signatures or compiled references. The static
 * initializer resolves the needed classes and accessor methods once, in separate groups; a lookup
 * that fails leaves its field null. Each public method checks the fields it needs and returns a
 * neutral value such as null, an empty string, zero or the unknown-model name rather than
 * throwing. Message text is produced by extractText, which dispatches on message class and hands
 * multi-part contents to joinMessageText and messageToText under a length cap. Model names come
 * from ordered fallbacks that run from request parameters to model defaults, and streaming
 * handlers are wrapped through a callback factory built at class load.
 */
package com.zendeno.agent.callee.context.ai;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ai.ModelHandler;
import com.zendeno.agent.probe.callback.CallbackFactory;
import com.zendeno.agent.probe.callback.CallbackProbeFactory;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class LangChain4jContextImpl implements ModelHandler {

    /**
     * Shared instance; the class keeps no per-instance state, since every field it reads is static
     * and fixed after class initialization.
     */
    public static final LangChain4jContextImpl INSTANCE = new LangChain4jContextImpl();

    /**
     * Fallback name that getChatModelName and getStreamingModelName return when no lookup yields a
     * String; getEmbeddingModelName returns the same literal.
     */
    static final String UNKNOWN_MODEL = "<unknown model>";
    /**
     * Compared with the exact runtime class name of the model, so only that class matches and
     * subclasses do not; the comparison needs no Class object for it.
     */
    static final String JLAMA_CHAT_MODEL_CLASS_NAME = "dev.langchain4j.model.jlama.JlamaChatModel";
    static final String JLAMA_STREAMING_CHAT_MODEL_CLASS_NAME = "dev.langchain4j.model.jlama.JlamaStreamingChatModel";

    /**
     * Each reflective handle below is null when its class or method could not be resolved, and
     * every caller tests for null before use.
     */
    private static final Method chatRequestParametersMethod;
    private static final Method chatRequestMessagesMethod;
    private static final Method chatRequestParametersModelNameMethod;
    private static final Method chatModelDefaultRequestParametersMethod;
    private static final Method streamingChatModelDefaultRequestParametersMethod;
    private static final Class<?> routingStreamingChatModelClass;
    private static final Method chatResponseMetadataMethod;
    private static final Method chatResponseMetadataTokenUsageMethod;
    private static final Method completeResponseChatResponseMethod;
    private static final Method tokenUsageInputTokenCountMethod;
    private static final Method tokenUsageOutputTokenCountMethod;
    private static final Method chatMessageTypeMethod;
    private static final Class<?> userMessageClass;
    private static final Method userMessageContentsMethod;
    private static final Class<?> textContentClass;
    private static final Method textContentTextMethod;
    private static final Method contentTypeMethod;
    private static final Class<?> systemMessageClass;
    private static final Method systemMessageTextMethod;
    private static final Class<?> aiMessageClass;
    private static final Method aiMessageTextMethod;
    private static final Method aiMessageToolExecutionRequestsMethod;
    private static final Method toolExecutionRequestIdMethod;
    private static final Method toolExecutionRequestNameMethod;
    private static final Method toolExecutionRequestArgumentsMethod;
    private static final Class<?> toolExecutionResultMessageClass;
    private static final Method toolExecutionResultIdMethod;
    private static final Method toolExecutionResultToolNameMethod;
    private static final Method toolExecutionResultTextMethod;
    private static final Method embeddingModelNameMethod;
    private static final Method textSegmentTextMethod;
    private static final Method responseTokenUsageMethod;
    private static final Method embeddingRequestInputsMethod;
    private static final Method embeddingRequestModelNameMethod;
    private static final Method embeddingInputContentsMethod;
    private static final Method embeddingResponseTokenUsageMethod;
    private static final Method embeddingModelDefaultRequestParametersMethod;
    private static final Method embeddingRequestParametersModelNameMethod;
    /**
     * Builds wrappers for streaming response handlers; null when the handler interface or the
     * factory call failed during class initialization.
     */
    private static final CallbackFactory streamingResponseCallbackFactory;

    static {
        // Temporaries are needed because a static final may be assigned only once, and an
        // assignment inside try would leave the field not definitely assigned after the catch.
        Method tempChatRequestParametersMethod = null;
        Method tempChatRequestMessagesMethod = null;
        Method tempChatRequestParametersModelNameMethod = null;
        Method tempChatResponseMetadataMethod = null;
        Method tempChatResponseMetadataTokenUsageMethod = null;
        Method tempTokenUsageInputTokenCountMethod = null;
        Method tempTokenUsageOutputTokenCountMethod = null;
        Method tempChatModelDefaultRequestParametersMethod = null;
        // The lookups in this group run in sequence, so a failure partway, for example a missing
        // ChatModel class, keeps the handles already found and leaves only the later ones null.
        try {
            Class<?> chatRequestClass = Class.forName("dev.langchain4j.model.chat.request.ChatRequest");
            tempChatRequestParametersMethod = chatRequestClass.getMethod("parameters");
            tempChatRequestMessagesMethod = chatRequestClass.getMethod("messages");
            Class<?> chatRequestParametersClass =
                    Class.forName("dev.langchain4j.model.chat.request.ChatRequestParameters");
            tempChatRequestParametersModelNameMethod = chatRequestParametersClass.getMethod("modelName");
            Class<?> chatResponseClass = Class.forName("dev.langchain4j.model.chat.response.ChatResponse");
            tempChatResponseMetadataMethod = chatResponseClass.getMethod("metadata");
            Class<?> chatResponseMetadataClass =
                    Class.forName("dev.langchain4j.model.chat.response.ChatResponseMetadata");
            tempChatResponseMetadataTokenUsageMethod = chatResponseMetadataClass.getMethod("tokenUsage");
            Class<?> tokenUsageClass = Class.forName("dev.langchain4j.model.output.TokenUsage");
            tempTokenUsageInputTokenCountMethod = tokenUsageClass.getMethod("inputTokenCount");
            tempTokenUsageOutputTokenCountMethod = tokenUsageClass.getMethod("outputTokenCount");
            Class<?> chatModelClass = Class.forName("dev.langchain4j.model.chat.ChatModel");
            tempChatModelDefaultRequestParametersMethod = chatModelClass.getMethod("defaultRequestParameters");
        } catch (Throwable t) {
            // Failures in this group are passed to ProbeHandler, while several later groups
            // swallow theirs silently.
            ProbeHandler.handleThrowable(t);
        }

        // The final fields are published here, after the try, whatever the outcome of the lookups.
        chatRequestParametersMethod = tempChatRequestParametersMethod;
        chatRequestMessagesMethod = tempChatRequestMessagesMethod;
        chatRequestParametersModelNameMethod = tempChatRequestParametersModelNameMethod;
        chatResponseMetadataMethod = tempChatResponseMetadataMethod;
        chatResponseMetadataTokenUsageMethod = tempChatResponseMetadataTokenUsageMethod;
        tokenUsageInputTokenCountMethod = tempTokenUsageInputTokenCountMethod;
        tokenUsageOutputTokenCountMethod = tempTokenUsageOutputTokenCountMethod;
        chatModelDefaultRequestParametersMethod = tempChatModelDefaultRequestParametersMethod;

        Method tempChatMessageTypeMethod = null;
        Class<?> tempUserMessageClass = null;
        Method tempUserMessageContentsMethod = null;
        Class<?> tempTextContentClass = null;
        Method tempTextContentTextMethod = null;
        Method tempContentTypeMethod = null;
        Class<?> tempSystemMessageClass = null;
        Method tempSystemMessageTextMethod = null;
        Class<?> tempAiMessageClass = null;
        Method tempAiMessageTextMethod = null;
        Method tempAiMessageToolExecutionRequestsMethod = null;
        Method tempToolExecutionRequestIdMethod = null;
        Method tempToolExecutionRequestNameMethod = null;
        Method tempToolExecutionRequestArgumentsMethod = null;
        Class<?> tempToolExecutionResultMessageClass = null;
        Method tempToolExecutionResultIdMethod = null;
        Method tempToolExecutionResultToolNameMethod = null;
        Method tempToolExecutionResultTextMethod = null;
        // Message-class handles form their own group, so chat request handles stay usable even if
        // these fail, and the reverse also holds.
        try {
            Class<?> chatMessageClass = Class.forName("dev.langchain4j.data.message.ChatMessage");
            tempChatMessageTypeMethod = chatMessageClass.getMethod("type");
            tempUserMessageClass = Class.forName("dev.langchain4j.data.message.UserMessage");
            tempUserMessageContentsMethod = tempUserMessageClass.getMethod("contents");
            tempTextContentClass = Class.forName("dev.langchain4j.data.message.TextContent");
            tempTextContentTextMethod = tempTextContentClass.getMethod("text");
            Class<?> contentClass = Class.forName("dev.langchain4j.data.message.Content");
            tempContentTypeMethod = contentClass.getMethod("type");
            tempSystemMessageClass = Class.forName("dev.langchain4j.data.message.SystemMessage");
            tempSystemMessageTextMethod = tempSystemMessageClass.getMethod("text");
            tempAiMessageClass = Class.forName("dev.langchain4j.data.message.AiMessage");
            tempAiMessageTextMethod = tempAiMessageClass.getMethod("text");
            tempAiMessageToolExecutionRequestsMethod = tempAiMessageClass.getMethod("toolExecutionRequests");
            Class<?> toolExecutionRequestClass = Class.forName("dev.langchain4j.agent.tool.ToolExecutionRequest");
            tempToolExecutionRequestIdMethod = toolExecutionRequestClass.getMethod("id");
            tempToolExecutionRequestNameMethod = toolExecutionRequestClass.getMethod("name");
            tempToolExecutionRequestArgumentsMethod = toolExecutionRequestClass.getMethod("arguments");
            tempToolExecutionResultMessageClass =
                    Class.forName("dev.langchain4j.data.message.ToolExecutionResultMessage");
            tempToolExecutionResultIdMethod = tempToolExecutionResultMessageClass.getMethod("id");
            tempToolExecutionResultToolNameMethod = tempToolExecutionResultMessageClass.getMethod("toolName");
            tempToolExecutionResultTextMethod = tempToolExecutionResultMessageClass.getMethod("text");
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }

        chatMessageTypeMethod = tempChatMessageTypeMethod;
        userMessageClass = tempUserMessageClass;
        userMessageContentsMethod = tempUserMessageContentsMethod;
        textContentClass = tempTextContentClass;
        textContentTextMethod = tempTextContentTextMethod;
        contentTypeMethod = tempContentTypeMethod;
        systemMessageClass = tempSystemMessageClass;
        systemMessageTextMethod = tempSystemMessageTextMethod;
        aiMessageClass = tempAiMessageClass;
        aiMessageTextMethod = tempAiMessageTextMethod;
        aiMessageToolExecutionRequestsMethod = tempAiMessageToolExecutionRequestsMethod;
        toolExecutionRequestIdMethod = tempToolExecutionRequestIdMethod;
        toolExecutionRequestNameMethod = tempToolExecutionRequestNameMethod;
        toolExecutionRequestArgumentsMethod = tempToolExecutionRequestArgumentsMethod;
        toolExecutionResultMessageClass = tempToolExecutionResultMessageClass;
        toolExecutionResultIdMethod = tempToolExecutionResultIdMethod;
        toolExecutionResultToolNameMethod = tempToolExecutionResultToolNameMethod;
        toolExecutionResultTextMethod = tempToolExecutionResultTextMethod;

        Method tempEmbeddingModelNameMethod = null;
        Method tempTextSegmentTextMethod = null;
        Method tempResponseTokenUsageMethod = null;
        // Older-style embedding handles; responseTokenUsageMethod here is what getTokenUsage falls
        // back to for responses that are not embedding responses.
        try {
            Class<?> embeddingModelClass = Class.forName("dev.langchain4j.model.embedding.EmbeddingModel");
            tempEmbeddingModelNameMethod = embeddingModelClass.getMethod("modelName");
            Class<?> textSegmentClass = Class.forName("dev.langchain4j.data.segment.TextSegment");
            tempTextSegmentTextMethod = textSegmentClass.getMethod("text");
            Class<?> responseClass = Class.forName("dev.langchain4j.model.output.Response");
            tempResponseTokenUsageMethod = responseClass.getMethod("tokenUsage");
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }

        embeddingModelNameMethod = tempEmbeddingModelNameMethod;
        textSegmentTextMethod = tempTextSegmentTextMethod;
        responseTokenUsageMethod = tempResponseTokenUsageMethod;

        Method tempEmbeddingRequestInputsMethod = null;
        Method tempEmbeddingRequestModelNameMethod = null;
        Method tempEmbeddingInputContentsMethod = null;
        Method tempEmbeddingResponseTokenUsageMethod = null;
        Method tempEmbeddingModelDefaultRequestParametersMethod = null;
        Method tempEmbeddingRequestParametersModelNameMethod = null;
        // Newer embedding request API. Failures are ignored, so with an API that lacks these types
        // getEmbeddingModelName simply moves to its later fallbacks.
        try {
            Class<?> embeddingRequestClass = Class.forName("dev.langchain4j.model.embedding.request.EmbeddingRequest");
            tempEmbeddingRequestInputsMethod = embeddingRequestClass.getMethod("inputs");
            tempEmbeddingRequestModelNameMethod = embeddingRequestClass.getMethod("modelName");
            Class<?> embeddingInputClass = Class.forName("dev.langchain4j.model.embedding.request.EmbeddingInput");
            tempEmbeddingInputContentsMethod = embeddingInputClass.getMethod("contents");
            Class<?> embeddingResponseClass =
                    Class.forName("dev.langchain4j.model.embedding.response.EmbeddingResponse");
            tempEmbeddingResponseTokenUsageMethod = embeddingResponseClass.getMethod("tokenUsage");
            Class<?> embeddingModelClass = Class.forName("dev.langchain4j.model.embedding.EmbeddingModel");
            tempEmbeddingModelDefaultRequestParametersMethod = embeddingModelClass.getMethod("defaultRequestParameters");
            Class<?> embeddingRequestParametersClass =
                    Class.forName("dev.langchain4j.model.embedding.request.EmbeddingRequestParameters");
            tempEmbeddingRequestParametersModelNameMethod = embeddingRequestParametersClass.getMethod("modelName");
        } catch (Throwable t) {
            // ignore - langchain4j not present or API from a different version
        }

        embeddingRequestInputsMethod = tempEmbeddingRequestInputsMethod;
        embeddingRequestModelNameMethod = tempEmbeddingRequestModelNameMethod;
        embeddingInputContentsMethod = tempEmbeddingInputContentsMethod;
        embeddingResponseTokenUsageMethod = tempEmbeddingResponseTokenUsageMethod;
        embeddingModelDefaultRequestParametersMethod = tempEmbeddingModelDefaultRequestParametersMethod;
        embeddingRequestParametersModelNameMethod = tempEmbeddingRequestParametersModelNameMethod;

        CallbackFactory tempStreamingResponseCallbackFactory = null;
        // The factory is built for the streaming response handler interface; the string argument
        // and access modes are passed through to CallbackProbeFactory unchanged.
        try {
            Class<?> streamingResponseHandlerClass =
                    Class.forName("dev.langchain4j.model.chat.response.StreamingChatResponseHandler");
            tempStreamingResponseCallbackFactory = CallbackProbeFactory.createFactory(streamingResponseHandlerClass,
                "com/jprofiler/agent/callee/Lc4jHandler",
                false,
                CallbackProbeFactory.AccessMode.NONE,
                CallbackProbeFactory.AccessMode.NONE,
                CallbackProbeFactory.AccessMode.FINAL,
                true);
        } catch (Throwable t) {
            // langchain4j is not loaded (or unsupported version)
        }
        streamingResponseCallbackFactory = tempStreamingResponseCallbackFactory;

        Method tempCompleteResponseChatResponseMethod = null;
        // Resolved on its own, so its absence affects only getChatResponse.
        try {
            tempCompleteResponseChatResponseMethod =
                    Class.forName("dev.langchain4j.model.chat.response.CompleteResponse").getMethod("chatResponse");
        } catch (Throwable t) {
            // langchain4j is not loaded (or unsupported version)
        }
        completeResponseChatResponseMethod = tempCompleteResponseChatResponseMethod;

        Class<?> tempRoutingStreamingChatModelClass = null;
        // Kept as a Class so isRoutingStreamingModel can do an instance test; null when the router
        // type is absent.
        try {
            tempRoutingStreamingChatModelClass =
                    Class.forName("dev.langchain4j.model.chat.router.RoutingStreamingChatModel");
        } catch (Throwable t) {
            // langchain4j is not loaded or the class doesn't exist in this version
        }

        routingStreamingChatModelClass = tempRoutingStreamingChatModelClass;

        Method tempStreamingChatModelDefaultRequestParametersMethod = null;
        // Failures here go to ProbeHandler, and getStreamingModelName then skips the
        // default-parameters step.
        try {
            Class<?> streamingChatModelClass = Class.forName("dev.langchain4j.model.chat.StreamingChatModel");
            tempStreamingChatModelDefaultRequestParametersMethod =
                    streamingChatModelClass.getMethod("defaultRequestParameters");
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        streamingChatModelDefaultRequestParametersMethod = tempStreamingChatModelDefaultRequestParametersMethod;
    }

    @Override
    public boolean isRoutingStreamingModel(Object model) {
        // Returns false whenever the router class could not be loaded, including for a null model,
        // because isInstance(null) is false.
        return routingStreamingChatModelClass != null && routingStreamingChatModelClass.isInstance(model);
    }

    @Override
    public List<?> getChatMessages(Object chatRequest) {
        // Returns null for a null request, a missing handle or any failure of the call, including
        // a non-List result causing a ClassCastException.
        if (chatRequest != null && chatRequestMessagesMethod != null) {
            try {
                return (List<?>) chatRequestMessagesMethod.invoke(chatRequest);
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    @Override
    public Object getMessageType(Object chatMessage) {
        // Returns whatever type() yields, without conversion; null on a null message, a missing
        // handle or a failed call.
        if (chatMessage != null && chatMessageTypeMethod != null) {
            try {
                return chatMessageTypeMethod.invoke(chatMessage);
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String getMessageText(Object chatMessage) {
        // Integer.MAX_VALUE effectively removes the cap that user-message contents would otherwise
        // have in joinMessageText.
        return extractText(chatMessage, Integer.MAX_VALUE);
    }

    @Override
    public String getTruncatedText(Object chatMessage, int maxBytes) {
        // The cap is first applied inside extractText, but only to user-message contents; AI, tool
        // and system text come back whole and are cut here.
        String text = extractText(chatMessage, maxBytes);
        // extractText returns null when an AI or system message has null text and no tool calls;
        // that case becomes an empty string.
        if (text == null) {
            return "";
        }

        // The limit is compared with String.length and applied with substring, so it counts UTF-16
        // chars: text "abcdef" with maxBytes 4 yields "abcd".
        return text.length() > maxBytes ? text.substring(0, maxBytes) : text;
    }

    /**
     * Tests message classes in a fixed order (AI, tool result, system, user) and falls back to
     * toString; any reflective or cast failure returns "", as does a null message.
     */
    private String extractText(Object chatMessage, int maxBytes) {
        if (chatMessage != null) {
            try {
                // An AI message yields its text followed by one ToolCall entry per tool execution
                // request, if those handles resolved.
                if (aiMessageClass != null && aiMessageTextMethod != null && aiMessageClass.isInstance(chatMessage)) {
                    String text = (String) aiMessageTextMethod.invoke(chatMessage);
                    if (aiMessageToolExecutionRequestsMethod != null && toolExecutionRequestIdMethod != null
                        && toolExecutionRequestNameMethod != null && toolExecutionRequestArgumentsMethod != null) {
                        Collection<?> toolExecutionRequests =
                            (Collection<?>) aiMessageToolExecutionRequestsMethod.invoke(chatMessage);
                        // Example: text "Hi" with one request id "1", name "f" and arguments "{}"
                        // gives "Hi\nToolCall(id: 1, name: f, argument: {})".
                        if (toolExecutionRequests != null && !toolExecutionRequests.isEmpty()) {
                            Iterator<?> iter = toolExecutionRequests.iterator();
                            while (iter.hasNext()) {
                                Object toolExecutionRequest = iter.next();
                                // Null text starts as "" so the first entry has no leading
                                // newline, as does empty text; a newline is inserted only between
                                // non-empty pieces.
                                if (text == null) {
                                    text = "";
                                } else if (!text.isEmpty()) {
                                    text = text + "\n";
                                }
                                String id = (String) toolExecutionRequestIdMethod.invoke(toolExecutionRequest);
                                String name = (String) toolExecutionRequestNameMethod.invoke(toolExecutionRequest);
                                String argument = (String) toolExecutionRequestArgumentsMethod.invoke(toolExecutionRequest);
                                text = text + "ToolCall(id: " + id + ", name: " + name + ", argument: " + argument + ")";
                            }
                        }
                    }
                    // This may be null when the AI text is null and there are no tool requests.
                    return text;
                }

                // All four tool-result handles must be present; the output has the form
                // "ToolResponse(id: ..., name: ..., data: ...)" and is not capped here.
                if (toolExecutionResultMessageClass != null && toolExecutionResultIdMethod != null
                    && toolExecutionResultToolNameMethod != null && toolExecutionResultTextMethod != null
                    && toolExecutionResultMessageClass.isInstance(chatMessage)) {
                    String id = (String) toolExecutionResultIdMethod.invoke(chatMessage);
                    String toolName = (String) toolExecutionResultToolNameMethod.invoke(chatMessage);
                    String data = (String) toolExecutionResultTextMethod.invoke(chatMessage);
                    return "ToolResponse(id: " + id + ", name: " + toolName + ", data: " + data + ")";
                }

                // May return null if the system message text is null.
                if (systemMessageClass != null && systemMessageTextMethod != null
                    && systemMessageClass.isInstance(chatMessage)) {
                    return (String) systemMessageTextMethod.invoke(chatMessage);
                }

                // Only user messages honor maxBytes here; textContentClass and
                // textContentTextMethod are checked because messageToText uses them without its
                // own null checks.
                if (userMessageClass != null && userMessageContentsMethod != null && textContentClass != null
                    && textContentTextMethod != null && userMessageClass.isInstance(chatMessage)) {
                    Collection<?> contents = (Collection<?>) userMessageContentsMethod.invoke(chatMessage);
                    return joinMessageText(contents, maxBytes);
                }

                // Any other message type, or any type whose handles are missing, is described by
                // its own toString.
                return chatMessage.toString();
            } catch (Throwable t) {
                return "";
            }
        } else {
            return "";
        }
    }

    @Override
    public String getEmbeddingModelName(Object embeddingModel, Object embeddingRequest) {
        // First fallback: the model name set on the request itself; a null or non-String value
        // moves on to the model defaults.
        if (embeddingRequest != null && embeddingRequestModelNameMethod != null) {
            try {
                Object modelName = embeddingRequestModelNameMethod.invoke(embeddingRequest);
                if (modelName instanceof String) {
                    return (String) modelName;
                }
            } catch (Throwable t) {
                // continue to next fallback
            }
        }
        // Second fallback: the model's default embedding request parameters; a null parameters
        // object or a non-String name falls through.
        if (embeddingModel != null && embeddingModelDefaultRequestParametersMethod != null
            && embeddingRequestParametersModelNameMethod != null) {
            try {
                Object defaultParams = embeddingModelDefaultRequestParametersMethod.invoke(embeddingModel);
                if (defaultParams != null) {
                    Object modelName = embeddingRequestParametersModelNameMethod.invoke(defaultParams);
                    if (modelName instanceof String) {
                        return (String) modelName;
                    }
                }
            } catch (Throwable t) {
                // continue to next fallback
            }
        }
        // Last fallback: the model's own modelName accessor from the older embedding API.
        if (embeddingModel != null && embeddingModelNameMethod != null) {
            try {
                Object modelName = embeddingModelNameMethod.invoke(embeddingModel);
                if (modelName instanceof String) {
                    return (String) modelName;
                }
            } catch (Throwable t) {
                // fall through
            }
        }
        // Same text as UNKNOWN_MODEL, returned when none of the three lookups produced a String.
        return "<unknown model>";
    }

    @Override
    public List<?> getEmbeddingInputs(Object embeddingRequest) {
        // Returns null when the request is null, the newer embedding API was not found, or the
        // call fails.
        if (embeddingRequest != null && embeddingRequestInputsMethod != null) {
            try {
                return (List<?>) embeddingRequestInputsMethod.invoke(embeddingRequest);
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String getEmbeddingText(Object embeddingInput, int maxBytes) {
        // Requires the text-content handles as well, because joinMessageText and messageToText use
        // them directly.
        if (embeddingInput != null && embeddingInputContentsMethod != null && textContentClass != null
            && textContentTextMethod != null) {
            try {
                Collection<?> contents = (Collection<?>) embeddingInputContentsMethod.invoke(embeddingInput);
                return joinMessageText(contents, maxBytes);
            } catch (Throwable t) {
                return "";
            }
        }
        return "";
    }

    /**
     * Joins content parts with '\n' into at most maxBytes chars; null, empty contents or a
     * non-positive cap give "". Reflective failures propagate to the caller, which turns them into
     * "".
     */
    private String joinMessageText(Collection<?> contents, int maxBytes) throws ReflectiveOperationException {
        if (contents == null || contents.isEmpty() || maxBytes <= 0) {
            return "";
        }
        // A single part skips the builder; List.get(0) is used when possible and the iterator
        // otherwise.
        if (contents.size() == 1) {
            Object content = contents instanceof List<?> list ? list.get(0) : contents.iterator().next();
            String text = messageToText(content);
            return text.length() > maxBytes ? text.substring(0, maxBytes) : text;
        }
        // Build a single string of all content parts, separated by '\n', capped at maxBytes.
        StringBuilder sb = new StringBuilder();
        // Example with maxBytes 5 and parts "abc", "defg": "abc" is appended (length 3), then '\n'
        // (length 4), then only 1 char of "defg", giving "abc\nd".
        for (Object content : contents) {
            // Stops once the cap is reached, so later parts are not converted at all.
            if (sb.length() >= maxBytes) {
                break;
            }
            if (sb.length() > 0) {
                sb.append('\n');
                // A separator that exactly fills the cap ends the loop: with maxBytes 4 and parts
                // "abc", "x" the result is "abc\n".
                if (sb.length() == maxBytes) {
                    break;
                }
            }
            String text = messageToText(content);
            // Math.min keeps the appended slice within the remaining room, so the length never
            // exceeds maxBytes.
            sb.append(text, 0, Math.min(text.length(), maxBytes - sb.length()));
        }
        return sb.toString();
    }

    /**
     * Text content gives its text, with String.valueOf turning a null text into "null"; other
     * content gives a bracketed type label instead of its data.
     */
    private String messageToText(Object content) throws ReflectiveOperationException {
        // isInstance(null) is false, so a null element gets past this test and is handled by the
        // null check below.
        if (textContentClass.isInstance(content)) {
            return String.valueOf(textContentTextMethod.invoke(content));
        }
        if (content == null) {
            return "null";
        }
        // A type() returning an enum constant named X yields "[X]"; a missing type handle or a
        // non-enum result yields "[Content]".
        Object type = contentTypeMethod == null ? null : contentTypeMethod.invoke(content);
        return type instanceof Enum ? "[" + ((Enum<?>) type).name() + "]" : "[Content]";
    }

    @Override
    public String getSegmentText(Object segment) {
        // Returns "" for a null segment, a missing handle, a non-String result or a failed call.
        if (segment != null && textSegmentTextMethod != null) {
            try {
                Object text = textSegmentTextMethod.invoke(segment);
                return text instanceof String ? (String) text : "";
            } catch (Throwable t) {
                return "";
            }
        }
        return "";
    }

    @Override
    public Object getTokenUsage(Object response) {
        if (response != null) {
            try {
                // Embedding responses are recognized by the declaring class of their tokenUsage
                // handle and read through it first.
                if (embeddingResponseTokenUsageMethod != null
                    && embeddingResponseTokenUsageMethod.getDeclaringClass().isInstance(response)) {
                    return embeddingResponseTokenUsageMethod.invoke(response);
                }
                // Any other object is tried with the generic response accessor; invoke throws for
                // an object of the wrong type, and the catch turns that into null.
                if (responseTokenUsageMethod != null) {
                    return responseTokenUsageMethod.invoke(response);
                }
                return null;
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    @Override
    public int getInputTokenCount(Object tokenUsage) {
        // A null or non-Number count becomes 0, and a Number is narrowed with intValue.
        if (tokenUsage != null && tokenUsageInputTokenCountMethod != null) {
            try {
                Object count = tokenUsageInputTokenCountMethod.invoke(tokenUsage);
                return count instanceof Number ? ((Number) count).intValue() : 0;
            } catch (Throwable t) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public int getOutputTokenCount(Object tokenUsage) {
        // Same rules as getInputTokenCount, applied to the output count.
        if (tokenUsage != null && tokenUsageOutputTokenCountMethod != null) {
            try {
                Object count = tokenUsageOutputTokenCountMethod.invoke(tokenUsage);
                return count instanceof Number ? ((Number) count).intValue() : 0;
            } catch (Throwable t) {
                return 0;
            }
        }
        return 0;
    }

    @Override
    public Object wrapWithCallback(Object originalHandler, Object submitEventCallback) {
        // Without a handler, a callback or a factory, the original handler is returned unchanged,
        // so callers can always pass the result on; the last two create arguments are fixed at
        // null and 0.
        return originalHandler != null && streamingResponseCallbackFactory != null && submitEventCallback != null
            ? streamingResponseCallbackFactory.create(originalHandler, submitEventCallback, null, 0)
            : originalHandler;
    }

    @Override
    public Object getChatResponse(Object completeResponse) {
        // The declaring-class check keeps other response types from reaching invoke, and such
        // objects yield null.
        if (completeResponse != null && completeResponseChatResponseMethod != null
            && completeResponseChatResponseMethod.getDeclaringClass().isInstance(completeResponse)) {
            try {
                return completeResponseChatResponseMethod.invoke(completeResponse);
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    @Override
    public Object getTokenUsageFromMetadata(Object chatResponse) {
        // Two steps, metadata and then its token usage; a null metadata object returns null
        // without the second call.
        if (chatResponse != null && chatResponseMetadataMethod != null && chatResponseMetadataTokenUsageMethod != null) {
            try {
                Object metadata = chatResponseMetadataMethod.invoke(chatResponse);
                return metadata == null ? null : chatResponseMetadataTokenUsageMethod.invoke(metadata);
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String getStreamingModelName(Object chatRequest, Object streamingLanguageModel) {
        // Order: the request's own parameters, then the streaming model's default request
        // parameters, then the exact class-name check, then UNKNOWN_MODEL.
        String modelName = extractModelName(chatRequest);
        if (modelName != null) {
            return modelName;
        }
        if (streamingLanguageModel != null) {
            // The default parameters are read with the chat request parameters' modelName handle,
            // so both lookups must have resolved.
            if (streamingChatModelDefaultRequestParametersMethod != null
                    && chatRequestParametersModelNameMethod != null) {
                try {
                    Object defaultRequestParameters =
                        streamingChatModelDefaultRequestParametersMethod.invoke(streamingLanguageModel);
                    if (defaultRequestParameters != null) {
                        Object name = chatRequestParametersModelNameMethod.invoke(defaultRequestParameters);
                        if (name instanceof String) {
                            return (String) name;
                        }
                    }
                } catch (Throwable t) {
                    // fall back to the remaining lookups
                }
            }
            // getClass().getName() must equal the constant exactly, and the name is then taken
            // from JlamaHelper.
            if (streamingLanguageModel.getClass().getName().equals(JLAMA_STREAMING_CHAT_MODEL_CLASS_NAME)) {
                return getJlamaStreamingModelName(streamingLanguageModel);
            }
        }
        return UNKNOWN_MODEL;
    }

    @Override
    public String getChatModelName(Object chatRequest, Object chatLanguageModel) {
        // Same fallback order as getStreamingModelName, using the chat model's default-parameters
        // handle and the chat class-name constant.
        String modelName = extractModelName(chatRequest);
        if (modelName != null) {
            return modelName;
        }
        if (chatLanguageModel != null) {
            if (chatModelDefaultRequestParametersMethod != null && chatRequestParametersModelNameMethod != null) {
                try {
                    Object defaultRequestParameters = chatModelDefaultRequestParametersMethod.invoke(chatLanguageModel);
                    if (defaultRequestParameters != null) {
                        Object name = chatRequestParametersModelNameMethod.invoke(defaultRequestParameters);
                        if (name instanceof String) {
                            return (String) name;
                        }
                    }
                } catch (Throwable t) {
                    // fall back to the remaining lookups
                }
            }
            // Reached only when the default parameters were missing, null, had a non-String name
            // or the calls failed.
            if (chatLanguageModel.getClass().getName().equals(JLAMA_CHAT_MODEL_CLASS_NAME)) {
                return getJlamaChatModelName(chatLanguageModel);
            }
        }
        return UNKNOWN_MODEL;
    }

    private String getJlamaChatModelName(Object chatLanguageModel) {
        return JlamaHelper.getChatModelName(chatLanguageModel);
    }

    private String getJlamaStreamingModelName(Object streamingLanguageModel) {
        return JlamaHelper.getStreamingModelName(streamingLanguageModel);
    }

    /**
     * Returns null rather than a placeholder so the callers can go on to their model-based
     * fallbacks; null parameters, a non-String name and failures all give null.
     */
    private static String extractModelName(Object chatRequest) {
        if (chatRequest != null && chatRequestParametersMethod != null && chatRequestParametersModelNameMethod != null) {
            try {
                Object chatRequestParameters = chatRequestParametersMethod.invoke(chatRequest);
                if (chatRequestParameters == null) {
                    return null;
                } else {
                    Object modelName = chatRequestParametersModelNameMethod.invoke(chatRequestParameters);
                    return modelName instanceof String ? (String) modelName : null;
                }
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }
}
