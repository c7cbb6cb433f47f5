/*
 * Reads Spring AI chat and embedding objects and Micrometer observation contexts through
 * reflection, without referring to those types at compile time. The static initializer resolves
 * each needed Method once, in separate try blocks, and leaves null for whatever could not be
 * found; each lookup failure goes to ProbeHandler. Every accessor then follows the same shape. It
 * returns a default (null, 0 or "<unknown model>") when its argument or a needed Method is null.
 * Otherwise it invokes the cached Method and turns any Throwable into that same default. All
 * fields are static and final, so the shared INSTANCE holds no per-call state.
 */
package com.zendeno.agent.callee.context.ai;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ai.ModelAdapter;

import java.lang.reflect.Method;
import java.util.Collection;

public class SpringAiContextImpl implements ModelAdapter{

    public static final SpringAiContextImpl INSTANCE = new SpringAiContextImpl();
    /**
     * Fallback returned by getChatModel and getEmbeddingModel whenever the model name cannot be
     * read, so those two methods never return null.
     */
    private static final String UNKNOWN_MODEL = "<unknown model>";
    /**
     * Cached accessors; each is null when its class or method was absent at class initialization,
     * and every method below checks the ones it uses before invoking.
     */
    private static final Method observationPut;
    private static final Method observationRemove;
    private static final Method observationGetRequest;
    private static final Method promptGetOptions;
    private static final Method chatOptionsGetModel;
    private static final Method modelRequestGetInstructions;
    private static final Method contentGetText;
    private static final Method messageGetMessageType;
    private static final Method chatResponseGetMetadata;
    private static final Method chatMetadataGetUsage;
    private static final Method usageGetPromptTokens;
    private static final Method usageGetCompletionTokens;
    /**
     * Class handles that getPromptText tests against to decide which tool data to append after the
     * message text.
     */
    private static final Class<?> assistantMessageClass;
    private static final Method assistantGetToolCalls;
    private static final Method toolCallGetId;
    private static final Method toolCallGetType;
    private static final Method toolCallGetName;
    private static final Method toolCallGetArguments;
    private static final Class<?> toolResponseMessageClass;
    private static final Method toolResponseGetResponses;
    private static final Method toolResponseGetId;
    private static final Method toolResponseGetName;
    private static final Method toolResponseGetData;
    private static final Method embeddingRequestGetOptions;
    private static final Method embeddingOptionsGetModel;
    private static final Method embeddingResponseGetMetadata;
    private static final Method embeddingMetadataGetUsage;

    static {
        // Lookups go into locals first and the finals are assigned once after the try blocks,
        // because a static final must be assigned exactly once; a lookup that throws partway still
        // lets the lookups finished before it keep their values.
        Method observationPutMethod = null;
        Method observationRemoveMethod = null;
        Method observationGetRequestMethod = null;
        Method promptGetOptionsMethod = null;
        Method chatOptionsGetModelMethod = null;
        Method modelRequestGetInstructionsMethod = null;
        Method contentGetTextMethod = null;
        Method messageGetMessageTypeMethod = null;
        Method chatResponseGetMetadataMethod = null;
        Method chatMetadataGetUsageMethod = null;
        Method usageGetPromptTokensMethod = null;
        Method usageGetCompletionTokensMethod = null;
        try {
            // Observation$Context is the nested Context class of Micrometer's Observation; put and
            // remove take Object keys, matching what putContextValue and removeContextValue pass.
            Class<?> observationContextClass = Class.forName("io.micrometer.observation.Observation$Context");
            observationPutMethod = observationContextClass.getMethod("put", Object.class, Object.class);
            observationRemoveMethod = observationContextClass.getMethod("remove", Object.class);
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        // Kept in its own try so a missing ModelObservationContext does not stop the chat lookups
        // that follow.
        try {
            observationGetRequestMethod =
                    Class.forName("org.springframework.ai.model.observation.ModelObservationContext").getMethod("getRequest");
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        // The chat lookups run in order within one try, so if, say, ChatResponse is missing,
        // getText and getMessageType stay resolved while the metadata and usage lookups stay null.
        try {
            promptGetOptionsMethod = Class.forName("org.springframework.ai.chat.prompt.Prompt").getMethod("getOptions");
            chatOptionsGetModelMethod = Class.forName("org.springframework.ai.chat.prompt.ChatOptions").getMethod("getModel");
            modelRequestGetInstructionsMethod =
                    Class.forName("org.springframework.ai.model.ModelRequest").getMethod("getInstructions");
            contentGetTextMethod = Class.forName("org.springframework.ai.content.Content").getMethod("getText");
            messageGetMessageTypeMethod =
                    Class.forName("org.springframework.ai.chat.messages.Message").getMethod("getMessageType");
            chatResponseGetMetadataMethod =
                    Class.forName("org.springframework.ai.chat.model.ChatResponse").getMethod("getMetadata");
            chatMetadataGetUsageMethod =
                    Class.forName("org.springframework.ai.chat.metadata.ChatResponseMetadata").getMethod("getUsage");
            Class<?> usageClass = Class.forName("org.springframework.ai.chat.metadata.Usage");
            usageGetPromptTokensMethod = usageClass.getMethod("getPromptTokens");
            usageGetCompletionTokensMethod = usageClass.getMethod("getCompletionTokens");
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        observationPut = observationPutMethod;
        observationRemove = observationRemoveMethod;
        observationGetRequest = observationGetRequestMethod;
        promptGetOptions = promptGetOptionsMethod;
        chatOptionsGetModel = chatOptionsGetModelMethod;
        modelRequestGetInstructions = modelRequestGetInstructionsMethod;
        contentGetText = contentGetTextMethod;
        messageGetMessageType = messageGetMessageTypeMethod;
        chatResponseGetMetadata = chatResponseGetMetadataMethod;
        chatMetadataGetUsage = chatMetadataGetUsageMethod;
        usageGetPromptTokens = usageGetPromptTokensMethod;
        usageGetCompletionTokens = usageGetCompletionTokensMethod;

        Class<?> assistantMessageClassLocal = null;
        Method assistantGetToolCallsMethod = null;
        Method toolCallGetIdMethod = null;
        Method toolCallGetTypeMethod = null;
        Method toolCallGetNameMethod = null;
        Method toolCallGetArgumentsMethod = null;
        // ToolCall exposes id, type, name and arguments as no-argument methods, which
        // getPromptText formats into each ToolCall(...) entry.
        try {
            assistantMessageClassLocal =
                    Class.forName("org.springframework.ai.chat.messages.AssistantMessage");
            assistantGetToolCallsMethod = assistantMessageClassLocal.getMethod("getToolCalls");
            Class<?> toolCallClass = Class.forName("org.springframework.ai.chat.messages.AssistantMessage$ToolCall");
            toolCallGetIdMethod = toolCallClass.getMethod("id");
            toolCallGetTypeMethod = toolCallClass.getMethod("type");
            toolCallGetNameMethod = toolCallClass.getMethod("name");
            toolCallGetArgumentsMethod = toolCallClass.getMethod("arguments");
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        try {
            Class.forName("org.springframework.ai.chat.messages.ToolResponseMessage");
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        assistantMessageClass = assistantMessageClassLocal;
        assistantGetToolCalls = assistantGetToolCallsMethod;
        toolCallGetId = toolCallGetIdMethod;
        toolCallGetType = toolCallGetTypeMethod;
        toolCallGetName = toolCallGetNameMethod;
        toolCallGetArguments = toolCallGetArgumentsMethod;

        Class<?> toolResponseMessageClassLocal = null;
        Method toolResponseGetResponsesMethod = null;
        Method toolResponseGetIdMethod = null;
        Method toolResponseGetNameMethod = null;
        Method toolResponseGetDataMethod = null;
        // ToolResponseMessage and its nested ToolResponse supply the id, name and responseData
        // that getPromptText appends for tool responses.
        try {
            toolResponseMessageClassLocal =
                    Class.forName("org.springframework.ai.chat.messages.ToolResponseMessage");
            toolResponseGetResponsesMethod = toolResponseMessageClassLocal.getMethod("getResponses");
            Class<?> toolResponseClass =
                    Class.forName("org.springframework.ai.chat.messages.ToolResponseMessage$ToolResponse");
            toolResponseGetIdMethod = toolResponseClass.getMethod("id");
            toolResponseGetNameMethod = toolResponseClass.getMethod("name");
            toolResponseGetDataMethod = toolResponseClass.getMethod("responseData");
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        toolResponseMessageClass = toolResponseMessageClassLocal;
        toolResponseGetResponses = toolResponseGetResponsesMethod;
        toolResponseGetId = toolResponseGetIdMethod;
        toolResponseGetName = toolResponseGetNameMethod;
        toolResponseGetData = toolResponseGetDataMethod;

        Method embeddingRequestGetOptionsMethod = null;
        Method embeddingOptionsGetModelMethod = null;
        Method embeddingResponseGetMetadataMethod = null;
        Method embeddingMetadataGetUsageMethod = null;
        // The embedding lookups sit in their own block, so chat accessors still work when
        // embedding classes are absent, and vice versa.
        try {
            embeddingRequestGetOptionsMethod =
                    Class.forName("org.springframework.ai.embedding.EmbeddingRequest").getMethod("getOptions");
            embeddingOptionsGetModelMethod =
                    Class.forName("org.springframework.ai.embedding.EmbeddingOptions").getMethod("getModel");
            embeddingResponseGetMetadataMethod =
                    Class.forName("org.springframework.ai.embedding.EmbeddingResponse").getMethod("getMetadata");
            embeddingMetadataGetUsageMethod =
                    Class.forName("org.springframework.ai.embedding.EmbeddingResponseMetadata").getMethod("getUsage");
        } catch (Throwable t) {
            ProbeHandler.handleThrowable(t);
        }
        embeddingRequestGetOptions = embeddingRequestGetOptionsMethod;
        embeddingOptionsGetModel = embeddingOptionsGetModelMethod;
        embeddingResponseGetMetadata = embeddingResponseGetMetadataMethod;
        embeddingMetadataGetUsage = embeddingMetadataGetUsageMethod;
    }

    /**
     * Returns whatever ModelRequest.getInstructions yields, unconverted; an argument of another
     * type makes invoke throw, which gives null.
     */
    @Override
    public Object getRequestInstructions(Object messageRequest) {
        if (messageRequest == null || modelRequestGetInstructions == null) {
            return null;
        }
        try {
            return modelRequestGetInstructions.invoke(messageRequest);
        } catch (Throwable t) {
            return null;
        }
    }

    @Override
    public Object getMessageType(Object message) {
        if (message == null || messageGetMessageType == null) {
            return null;
        }
        try {
            return messageGetMessageType.invoke(message);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Builds one text for a message: its getText value, then one entry per tool response or tool
     * call, each placed after a newline. Example: an assistant message with text "Done" and one
     * call (id c1, type function, name f, arguments {}) gives "Done\nToolCall(id: c1, type:
     * function, name: f, argument: {})". Any reflective failure, including a null tool class
     * handle, returns null for the whole message instead of a partial text.
     */
    @Override
    public String getPromptText(Object message) {
        if (message == null || contentGetText == null) {
            return null;
        }
        try {
            String text = (String) contentGetText.invoke(message);
            // Tool responses are tested first and calls only in the else branch, so a message
            // contributes either responses or calls, never both.
            if (toolResponseMessageClass.isInstance(message)) {
                Collection<?> responses = (Collection<?>) toolResponseGetResponses.invoke(message);
                if (responses != null) {
                    for (Object response : responses) {
                        String id = (String) toolResponseGetId.invoke(response);
                        String name = (String) toolResponseGetName.invoke(response);
                        String data = (String) toolResponseGetData.invoke(response);
                        // A null text starts from an empty string without a separator; a non-empty
                        // one gets a newline first, so an empty getText result also gets no
                        // leading newline.
                        if (text == null) {
                            text = "";
                        } else if (!text.isEmpty()) {
                            text += "\n";
                        }
                        text += "ToolResponse(id: " + id + ", name: " + name + ", data: " + data + ")";
                    }
                }
            } else if (assistantMessageClass.isInstance(message)) {
                Collection<?> toolCalls = (Collection<?>) assistantGetToolCalls.invoke(message);
                if (toolCalls != null) {
                    for (Object toolCall : toolCalls) {
                        String id = (String) toolCallGetId.invoke(toolCall);
                        String type = (String) toolCallGetType.invoke(toolCall);
                        String name = (String) toolCallGetName.invoke(toolCall);
                        String argument = (String) toolCallGetArguments.invoke(toolCall);
                        if (text == null) {
                            text = "";
                        } else if (!text.isEmpty()) {
                            text += "\n";
                        }
                        text += "ToolCall(id: " + id + ", type: " + type + ", name: " + name + ", argument: " + argument + ")";
                    }
                }
            }
            return text;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Prompt token count from a Usage object; 0 stands for unknown, whether usage is null, the
     * method is unresolved, the call fails or the result is not an Integer (a null return or a
     * Long both give 0).
     */
    @Override
    public int getPromptTokens(Object usage) {
        if (usage == null || usageGetPromptTokens == null) {
            return 0;
        }
        try {
            Object value = usageGetPromptTokens.invoke(usage);
            return value instanceof Integer ? (Integer) value : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Same rules as getPromptTokens, reading getCompletionTokens instead.
     */
    @Override
    public int getCompletionTokens(Object usage) {
        if (usage == null || usageGetCompletionTokens == null) {
            return 0;
        }
        try {
            Object value = usageGetCompletionTokens.invoke(usage);
            return value instanceof Integer ? (Integer) value : 0;
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * Two reflective hops, response.getMetadata() then metadata.getUsage(); a null at either hop
     * or any exception yields null, which the token counters above treat as 0.
     */
    @Override
    public Object getEmbeddingUsage(Object embeddingResponse) {
        if (embeddingResponse == null || embeddingResponseGetMetadata == null || embeddingMetadataGetUsage == null) {
            return null;
        }
        try {
            Object metadata = embeddingResponseGetMetadata.invoke(embeddingResponse);
            if (metadata == null) {
                return null;
            }
            return embeddingMetadataGetUsage.invoke(metadata);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Chat counterpart of getEmbeddingUsage, going through ChatResponse and ChatResponseMetadata.
     */
    @Override
    public Object getChatUsage(Object chatResponse) {
        if (chatResponse == null || chatResponseGetMetadata == null || chatMetadataGetUsage == null) {
            return null;
        }
        try {
            Object metadata = chatResponseGetMetadata.invoke(chatResponse);
            if (metadata == null) {
                return null;
            }
            return chatMetadataGetUsage.invoke(metadata);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Stores the key and value on an Observation.Context and swallows failures. It also requires
     * observationRemove, so a value is put only when removeContextValue is able to take it out
     * again.
     */
    @Override
    public void putContextValue(Object context, Object key, Object value) {
        if (context == null || observationPut == null || observationRemove == null) {
            return;
        }
        try {
            observationPut.invoke(context, key, value);
        } catch (Throwable t) {
            // ignore
        }
    }

    /**
     * Returns what Context.remove returns for the key, or null on any failure, so callers cannot
     * tell an absent key from a failed call.
     */
    @Override
    public Object removeContextValue(Object context, Object key) {
        if (context == null || observationRemove == null) {
            return null;
        }
        try {
            return observationRemove.invoke(context, key);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Reads getRequest from a ModelObservationContext; a plain Observation.Context or any other
     * type makes invoke throw and gives null.
     */
    @Override
    public Object getObservationRequest(Object context) {
        if (context == null || observationGetRequest == null) {
            return null;
        }
        try {
            return observationGetRequest.invoke(context);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Resolves the name through EmbeddingRequest.getOptions().getModel() and String.valueOf; a
     * request whose options report model "m" yields "m", while null options, a null model or any
     * failure yield "<unknown model>".
     */
    @Override
    public String getEmbeddingModel(Object embeddingRequest) {
        if (embeddingRequest == null || embeddingRequestGetOptions == null || embeddingOptionsGetModel == null) {
            return UNKNOWN_MODEL;
        }
        try {
            Object options = embeddingRequestGetOptions.invoke(embeddingRequest);
            if (options == null) {
                return UNKNOWN_MODEL;
            }
            Object model = embeddingOptionsGetModel.invoke(options);
            if (model == null) {
                return UNKNOWN_MODEL;
            }
            return String.valueOf(model);
        } catch (Throwable t) {
            return UNKNOWN_MODEL;
        }
    }

    /**
     * Same two-step lookup for chat, through Prompt.getOptions() and ChatOptions.getModel().
     */
    @Override
    public String getChatModel(Object prompt) {
        if (prompt == null || promptGetOptions == null || chatOptionsGetModel == null) {
            return UNKNOWN_MODEL;
        }
        try {
            Object options = promptGetOptions.invoke(prompt);
            if (options == null) {
                return UNKNOWN_MODEL;
            }
            Object model = chatOptionsGetModel.invoke(options);
            if (model == null) {
                return UNKNOWN_MODEL;
            }
            return String.valueOf(model);
        } catch (Throwable t) {
            return UNKNOWN_MODEL;
        }
    }
}
