/*
 * Records chat and embedding model calls made through Spring AI and LangChain4j as payloads,
 * events and telemetry. The interception definitions bind constructors and methods of those
 * libraries to named handlers. Each request follows the same steps: a ModelPayload is started on
 * the thread's RequestState or on the observation context, the prompt messages are captured, and
 * on completion token usage is read through ModelHandler or ModelAdapter. The optional name script
 * may then rename or drop the request before metrics and an event are recorded. Futures, stream
 * listeners and wrapped results let completion happen later or on another thread, and a generation
 * counter discards requests begun under an earlier recording.
 */
package com.zendeno.agent.probe.ai;

import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.ScriptContextProvider;
import com.zendeno.agent.ThreadLocalProvider;
import com.zendeno.agent.callee.context.ai.AiProbeCallee;
import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeRequestData;
import com.zendeno.agent.probe.data.ModelInstruction;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.settings.ProbeSettings;
import com.zendeno.agent.probe.structures.AdditionalDataType;
import com.zendeno.agent.probe.structures.MethodSignature;
import com.zendeno.agent.probe.structures.PayloadUnit;
import com.zendeno.agent.probe.structures.ProbeMetaData;
import com.zendeno.agent.probe.structures.TelemetryKind;

import com.zendeno.agent.probe.telemetry.TelemetryData;
import com.zendeno.agent.probe.callback.WrappedListener;
import com.zendeno.agent.scripts.RequestResolverScript;
import com.zendeno.agent.util.Framework;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.ModelRequest;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.LongAdder;

public class AiProbe extends ProbeBase implements Probe {

	/**
	 * Kind codes are stored in ModelPayload.kind and used as the event type. They are listed in
	 * the same order in customTypeNames in getMetaData. CHAT_KIND selects the chat branch in
	 * recordMetrics, wrapPendingResult, recordIfAccepted and recordChatResponse.
	 */
	static final int CHAT_KIND = 0;
	static final int EMBEDDING_KIND = 1;
	public static final String CHAT_LABEL = "Chat";
	public static final String EMBEDDING_LABEL = "Embedding";

	/**
	 * The token metric names serve both as payload metric names and as additional-data keys. In
	 * getMetaData, the keys Instructions, Input Tokens and Output Tokens are declared in the order
	 * of the indices 0, 1 and 2 that emitEvent fills.
	 */
	public static final String INPUT_TOKENS_METRIC = "Input Tokens";
	public static final String OUTPUT_TOKENS_METRIC = "Output Tokens";
	public static final String INSTRUCTIONS_KEY = "Instructions";

	/**
	 * Telemetry group names for getMetaData. The telemetry entries declared there follow the same
	 * order as values[0] to values[6] in fillTelemetryData.
	 */
	public static final String CHAT_REQUESTS_GROUP = "Chat Requests";
	public static final String AVG_CHAT_DURATION_GROUP = "Average Chat Duration";
	public static final String CHAT_TOKENS_GROUP = "Chat Tokens";
	public static final String EMBEDDING_REQUESTS_GROUP = "Embedding Requests";
	public static final String AVG_EMBEDDING_DURATION_GROUP = "Average Embedding Duration";
	public static final String EMBEDDING_TOKENS_GROUP = "Embedding Tokens";
	public static final String TOKENS_METRIC = "Tokens";

	/**
	 * Each hierarchy string starts with a slash-separated type name, followed after '|' by
	 * comma-separated dotted names prefixed with '-'. CHAT_MODEL_HIERARCHY is the router string
	 * with one more entry appended.
	 */
	private static final String CHAT_MODEL_ROUTER_HIERARCHY = "dev/langchain4j/model/chat/ChatModel|-dev.langchain4j.model.chat.router.RoutingChatModel";
	private static final String CHAT_MODEL_HIERARCHY = CHAT_MODEL_ROUTER_HIERARCHY + ",-dev.langchain4j.model.chat.ChatModel";
	private static final String EMBEDDING_MODEL_HIERARCHY = "dev/langchain4j/model/embedding/EmbeddingModel|-dev.langchain4j.model.embedding.ListeningEmbeddingModel";

	/**
	 * Caps message text in recorded events. While a name script is set, capture skips this cap
	 * through maxTextLength and clampText so the script sees full text. toMessages and truncate
	 * apply the cap again before an event is emitted.
	 */
	private static final int MAX_TEXT_LENGTH = 65000;
	/**
	 * Each prefix is prepended to the model name to form the descriptor's display name, while
	 * ModelPayload.name keeps the bare name. For example, model "m1" gives display name "CHAT: m1"
	 * and name "m1".
	 */
	public static final String CHAT_NAME_PREFIX = "CHAT: ";
	public static final String EMBEDDING_NAME_PREFIX = "EMBEDDING: ";

	/**
	 * Recording state of the current thread.
	 */
	private final ThreadLocal<RequestState> requestState = ThreadLocalProvider.getInstance().createThreadLocal(() -> null);

	/**
	 * The counters accumulate from one telemetry sample to the next. recordMetrics adds to them,
	 * fillTelemetryData drains them with sumThenReset, and setRecording(false) zeroes them.
	 */
	private final LongAdder chatRequestCount = ThreadLocalProvider.getInstance().createLongAdder();
	private final LongAdder chatDurationSum = ThreadLocalProvider.getInstance().createLongAdder();
	private final LongAdder chatInputTokenSum = ThreadLocalProvider.getInstance().createLongAdder();
	private final LongAdder chatOutputTokenSum = ThreadLocalProvider.getInstance().createLongAdder();

	private final LongAdder embeddingRequestCount = ThreadLocalProvider.getInstance().createLongAdder();
	private final LongAdder embeddingDurationSum = ThreadLocalProvider.getInstance().createLongAdder();
	private final LongAdder embeddingTokenSum = ThreadLocalProvider.getInstance().createLongAdder();

	/**
	 * Key under which the Spring AI path keeps the ModelPayload in the observation context between
	 * recordChatRequest or recordEmbeddingRequest and recordChatResponse.
	 */
	private static final String PAYLOAD_ATTRIBUTE_KEY = "__zendeno_payload";

	/**
	 * The configured script resolving the AI request name.
	 */
	private RequestResolverScript nameScript;

	/**
	 * Incremented whenever recording is switched on or off, so that requests started in an earlier recording are not recorded.
	 */
	private volatile int recordingGeneration;

	static {
		// Runs once when the class is initialized, before any instance exists.
		AiProbeCallee.register();
	}

	public AiProbe() {
		super(true);
	}

	@Override
	public InterceptionDefinition[] getInterceptionMethods() {
		// Each definition names a class or hierarchy, a method, a descriptor and a handler.
		// captureArguments picks which argument indices are passed, and setCallbackParameter marks
		// the argument holding the streaming response handler. Spring AI observation-context
		// constructors start records and setResponse ends them. The LangChain4j definitions cover
		// synchronous, async, streaming and reactive chat, and the embedding variants.
		return new InterceptionDefinition[]{

				new InterceptionDefinition(
						"org/springframework/ai/chat/observation/ChatModelObservationContext",
						"<init>", "(Lorg/springframework/ai/chat/prompt/Prompt;Ljava/lang/String;)V", 137439024128L
				)
						.framework(Framework.SPRING_AI)
						.handler("chatInit"),

				new InterceptionDefinition(
						"org/springframework/ai/chat/observation/ChatModelObservationContext",
						"<init>", "(Lorg/springframework/ai/chat/prompt/Prompt;Ljava/lang/String;Z)V", 137439024128L
				)
						.framework(Framework.SPRING_AI)
						.handler("chatInit"),

				new InterceptionDefinition(
						"org/springframework/ai/embedding/observation/EmbeddingModelObservationContext",
						"<init>", "(Lorg/springframework/ai/embedding/EmbeddingRequest;Ljava/lang/String;)V", 137439024128L
				)
						.framework(Framework.SPRING_AI)
						.handler("embeddingInit"),

				new InterceptionDefinition(
						"org/springframework/ai/model/observation/ModelObservationContext",
						"setResponse", "(Ljava/lang/Object;)V", 34359744512L
				)
						.framework(Framework.SPRING_AI)
						.handler("setResponse")
						.captureArguments(new int[]{0}),

				new InterceptionDefinition(
						CHAT_MODEL_HIERARCHY,
						"chat", "(Ldev/langchain4j/model/chat/request/ChatRequest;)Ldev/langchain4j/model/chat/response/ChatResponse;", 171799216272L
				)
						.framework(Framework.LANG_CHAIN_4J)
						.handler("lc4jChat")
						.captureArguments(new int[]{0}),

				new InterceptionDefinition(
						"dev/langchain4j/model/chat/ChatModel",
						"chat", "(Ldev/langchain4j/model/chat/request/ChatRequest;)Ldev/langchain4j/model/chat/response/ChatResponse;", 171798691968L
				)
						.alternatives(new MethodSignature[]{new MethodSignature("chat", "(Ldev/langchain4j/model/chat/request/ChatRequest;Ldev/langchain4j/model/chat/ChatRequestOptions;)Ldev/langchain4j/model/chat/response/ChatResponse;")})
						.framework(Framework.LANG_CHAIN_4J)
						.handler("lc4jChat")
						.captureArguments(new int[]{0}),

				new InterceptionDefinition(
						CHAT_MODEL_ROUTER_HIERARCHY,
						"chat", "(Ldev/langchain4j/model/chat/request/ChatRequest;Ldev/langchain4j/model/chat/ChatRequestOptions;)Ldev/langchain4j/model/chat/response/ChatResponse;", 171799216272L
				)
						.framework(Framework.LANG_CHAIN_4J)
						.handler("lc4jChat")
						.captureArguments(new int[]{0}),

				new InterceptionDefinition(
						CHAT_MODEL_HIERARCHY,
						"chatAsync", "(Ldev/langchain4j/model/chat/request/ChatRequest;)Ljava/util/concurrent/CompletableFuture;", 171799216272L | 0x10000000L
				)
						.framework(Framework.LANG_CHAIN_4J)
						.handler("lc4jChatAsync")
						.captureArguments(new int[]{0}),

				new InterceptionDefinition(
						"dev/langchain4j/model/chat/ChatModel|-dev.langchain4j.model.chat.router.RoutingChatModel",
						"chatAsync", "(Ldev/langchain4j/model/chat/request/ChatRequest;Ldev/langchain4j/model/chat/ChatRequestOptions;)Ljava/util/concurrent/CompletableFuture;", 171799216272L | 0x10000000L
				)
						.framework(Framework.LANG_CHAIN_4J)
						.handler("lc4jChatAsync")
						.captureArguments(new int[]{0}),

				new InterceptionDefinition(
						"dev/langchain4j/model/chat/StreamingChatModel",
						"chat", "(Ldev/langchain4j/model/chat/request/ChatRequest;Ldev/langchain4j/model/chat/response/StreamingChatResponseHandler;)V", 34359738512L
				)
						.framework(Framework.LANG_CHAIN_4J)
						.handler("lc4jStreamingChat")
						.captureArguments(new int[]{0, 1})
						.setCallbackParameter(1),

				new InterceptionDefinition(
						"dev/langchain4j/model/chat/StreamingChatModel",
						"chat", "(Ldev/langchain4j/model/chat/request/ChatRequest;Ldev/langchain4j/model/chat/ChatRequestOptions;Ldev/langchain4j/model/chat/response/StreamingChatResponseHandler;)V", 34359738512L
				)
						.framework(Framework.LANG_CHAIN_4J)
						.handler("lc4jStreamingChat")
						.captureArguments(new int[]{0, 2})
						.setCallbackParameter(2),

				new InterceptionDefinition(
						"dev/langchain4j/model/chat/StreamingChatModel",
						"chat", "(Ldev/langchain4j/model/chat/request/ChatRequest;)Ljava/util/concurrent/Flow$Publisher;", 172067127440L
				)
						.framework(Framework.LANG_CHAIN_4J)
						.handler("lc4jReactiveChat")
						.captureArguments(new int[]{0}),

				new InterceptionDefinition(
						"com/jprofiler/agent/callee/Lc4jHandler",
						"onCompleteResponse", "(Ldev/langchain4j/model/chat/response/ChatResponse;)V", 34359738368L
				)
						.framework(Framework.LANG_CHAIN_4J)
						.handler("lc4jStreamingChatResponse")
						.captureArguments(new int[]{0}),

				createSignalDefinition("onPartialResponse"),
				createSignalDefinition("onPartialThinking"),
				createSignalDefinition("onPartialToolCall"),
				createSignalDefinition("onCompleteToolCall"),
				createSignalDefinition("onUnmappedRawEvent"),
				createSignalDefinition("onError"),

				new InterceptionDefinition(
						EMBEDDING_MODEL_HIERARCHY,
						"embed", "(Ljava/lang/String;)Ldev/langchain4j/model/output/Response;", 171799216272L
				)
						.framework(Framework.LANG_CHAIN_4J)
						.handler("lc4jEmbedStr")
						.captureArguments(new int[]{0}),

				new InterceptionDefinition(
						EMBEDDING_MODEL_HIERARCHY,
						"embed", "(Ldev/langchain4j/data/segment/TextSegment;)Ldev/langchain4j/model/output/Response;", 171799216272L
				)
						.framework(Framework.LANG_CHAIN_4J)
						.handler("lc4jEmbedSeg")
						.captureArguments(new int[]{0}),

				new InterceptionDefinition(
						EMBEDDING_MODEL_HIERARCHY,
						"embedAll", "(Ljava/util/List;)Ldev/langchain4j/model/output/Response;", 171799216272L
				)
						.framework(Framework.LANG_CHAIN_4J)
						.handler("lc4jEmbedAll")
						.captureArguments(new int[]{0}),

				new InterceptionDefinition(
						EMBEDDING_MODEL_HIERARCHY,
						"embed", "(Ldev/langchain4j/model/embedding/request/EmbeddingRequest;)Ldev/langchain4j/model/embedding/response/EmbeddingResponse;", 171799216272L
				)
						.framework(Framework.LANG_CHAIN_4J)
						.handler("lc4jEmbedRequest")
						.captureArguments(new int[]{0}),

				new InterceptionDefinition(
						EMBEDDING_MODEL_HIERARCHY,
						"embedAsync", "(Ldev/langchain4j/model/embedding/request/EmbeddingRequest;)Ljava/util/concurrent/CompletableFuture;", 172067651728L
				)
						.framework(Framework.LANG_CHAIN_4J)
						.handler("lc4jEmbedAsync")
						.captureArguments(new int[]{0}),

		};
	}

	/**
	 * Matches by method name only, because the descriptor is null. Every signal method shares the
	 * handler lc4jStreamingSignal and captures no arguments.
	 */
	private static InterceptionDefinition createSignalDefinition(String signal) {
		return new InterceptionDefinition(
				"com/jprofiler/agent/callee/Lc4jHandler",
				signal, null, 256L
		)
				.handler("lc4jStreamingSignal");
	}

	/**
	 * An embedding record is started even when no state is returned. The text is stored only when
	 * beginEmbeddingRecord returns a state, which happens when events or a name script need the
	 * messages. A null text leaves messages null.
	 */
	public void recordTextPrompt(ModelHandler handler, Object receiver, String text) {
		RequestState state = beginEmbeddingRecord(handler, receiver, null);
		if (state != null && text != null) {
			state.messages = Collections.singletonList(new ModelInstruction(ModelInstruction.Kind.TEXT, clampText(text)));
		}
	}

	/**
	 * A non-null payload from endPayload means this call closes a record that was started. The
	 * messages are detached before the recording check, so they never carry over to the next
	 * request on this thread. If recording was switched off after the start, the request is only
	 * discarded.
	 */
	public void completeRequest(Object result, ModelHandler handler) {
		final RequestState state = getOrCreateState();
		ModelPayload payload = state.endPayload(this);
		if (payload != null) {
			final var messages = state.messages;
			state.messages = null;
			if (recording) {
				recordCompletion(handler, result, payload, messages);
			}
		}
	}

	/**
	 * The name script is asked only when messages were captured. A null name returns before
	 * metrics, so the request is dropped entirely. A script exception is swallowed, printed only
	 * when debugging user scripts, and recording goes on under the original name. With no
	 * messages, the event carries an empty list.
	 */
	private void recordCompletion(ModelHandler handler, Object result, ModelPayload payload, List<ModelInstruction> messages) {
		if (nameScript != null) {
			final RequestState state = getOrCreateState();
			try {
				if (messages != null) {
					final String name = nameScript.getName(ScriptContextProvider.getScriptContext(), state.buildRequest(handler, messages, payload));
					if (name != null) {
						payload.name = name;
						payload.setDescription(contextImpl, name);
					} else {
						// a null name from the script drops the request
						return;
					}
				}
			} catch (Throwable t) {
				if (isDebugUserScripts()) {
					t.printStackTrace();
				}
			} finally {
				// Runs on every exit from the try, including the null-name return. The per-thread
				// ChatInstructions object therefore never keeps the handler, messages or payload
				// after the script call.
				state.flushRequest();
			}
		}
		Object tokenUsage = handler.getTokenUsage(result);
		int inputTokens = handler.getInputTokenCount(tokenUsage);
		int outputTokens = handler.getOutputTokenCount(tokenUsage);
		recordMetrics(payload, inputTokens, outputTokens);
		if (eventRecording) {
			if (messages == null) {
				messages = Collections.emptyList();
			}
			// The text may have been captured untruncated for the script. It is cut to
			// MAX_TEXT_LENGTH here before it goes into the event.
			emitEvent(payload, inputTokens, outputTokens, toMessages(handler, messages, MAX_TEXT_LENGTH));
		}
	}

	/**
	 * Error path: ends the open payload without recording it and drops its messages.
	 */
	public void clearRequestState() {
		final RequestState state = getOrCreateState();
		ModelPayload payload = state.endPayload(this);
		if (payload != null) {
			state.messages = null;
		}
	}

	/**
	 * Like recordTextPrompt, but the text is taken from a segment object through the handler. The
	 * result passes through clampText, so null text becomes "" when no name script is set.
	 */
	public void recordObjectPrompt(ModelHandler handler, Object receiver, Object prompt) {
		RequestState state = beginEmbeddingRecord(handler, receiver, null);
		if (state != null && prompt != null) {
			state.messages = Collections.singletonList(new ModelInstruction(ModelInstruction.Kind.TEXT, clampText(handler.getSegmentText(prompt))));
		}
	}

	public void finishRequest(Object result, ModelHandler handler) {
		completeRequest(result, handler);
	}

	public void abortRequest() {
		clearRequestState();
	}

	/**
	 * Each list element is converted through getSegmentText and clampText, in list order. An empty
	 * list yields an empty message list, not null.
	 */
	public void recordListPrompt(ModelHandler handler, Object receiver, List<?> prompts) {
		RequestState state = beginEmbeddingRecord(handler, receiver, null);
		if (state != null && prompts != null) {
			final List<ModelInstruction> instructions = new ArrayList<>(prompts.size());
			for (int i = 0; i < prompts.size(); i++) {
				final Object prompt = prompts.get(i);
				instructions.add(new ModelInstruction(ModelInstruction.Kind.TEXT, clampText(handler.getSegmentText(prompt))));
			}
			state.messages = instructions;
		}
	}

	public void endStreamRequest(Object result, ModelHandler handler) {
		completeRequest(result, handler);
	}

	public void cancelRequest() {
		clearRequestState();
	}

	/**
	 * Inputs come from the request through the handler, which truncates each to maxTextLength(). A
	 * single input is stored as a singleton list and several as an ArrayList. A null input list
	 * leaves messages null, so completion emits an empty message list.
	 */
	public void recordMessageObjects(ModelHandler handler, Object receiver, Object embeddingRequest) {
		RequestState state = beginEmbeddingRecord(handler, receiver, embeddingRequest);
		if (state != null) {
			final List<?> contents = handler.getEmbeddingInputs(embeddingRequest);
			if (contents != null) {
				if (contents.size() == 1) {
					state.messages = Collections.singletonList(new ModelInstruction(ModelInstruction.Kind.TEXT, handler.getEmbeddingText(contents.get(0), maxTextLength())));
				} else {
					final List<ModelInstruction> instructions = new ArrayList<>(contents.size());
					for (Object input : contents) {
						instructions.add(new ModelInstruction(ModelInstruction.Kind.TEXT, handler.getEmbeddingText(input, maxTextLength())));
					}
					state.messages = instructions;
				}
			}
		}
	}

	public void finishCall(Object result, ModelHandler handler) {
		completeRequest(result, handler);
	}

	public void resetRequest() {
		clearRequestState();
	}

	/**
	 * Stores messages rather than pendingOutput. wrapPendingResult hands messages to the future
	 * for payloads of EMBEDDING_KIND.
	 */
	public void recordEmbeddingMessages(ModelHandler handler, Object receiver, Object embeddingRequest) {
		recordMessageObjects(handler, receiver, embeddingRequest);
	}

	public Object wrapEmbeddingResult(Object result, ModelHandler handler) {
		return wrapPendingResult(result, handler);
	}

	public void discardEmbeddingResult() {
		clearPendingOutput();
	}

	/**
	 * Chat messages go into pendingOutput, which wrapPendingResult selects for payloads of
	 * CHAT_KIND. Nothing is captured unless events or a name script need it.
	 */
	public void recordChatMessages(ModelHandler handler, Object receiver, Object chatRequest) {
		RequestState state = beginChatRecord(handler, receiver, chatRequest);
		if (state != null && (eventRecording || nameScript != null)) {
			state.pendingOutput = toMessages(handler, handler.getChatMessages(chatRequest), maxTextLength());
		}
	}

	public Object wrapChatResult(Object result, ModelHandler handler) {
		return wrapPendingResult(result, handler);
	}

	public void finishPendingResponse() {
		clearPendingOutput();
	}

	/**
	 * Ends the payload without recording it, clearing both message lists so that neither reaches a
	 * later request.
	 */
	private void clearPendingOutput() {
		final RequestState state = getOrCreateState();
		ModelPayload payload = state.endPayload(this);
		if (payload != null) {
			state.pendingOutput = null;
			state.messages = null;
		}
	}

	/**
	 * The payload is ended on the calling thread and both lists are detached from the state. Only
	 * a CompletableFuture under the current generation is replaced by a ModelFuture, which records
	 * the request when it completes. In every other case the original result is returned and the
	 * request is not recorded; for example, a plain non-future result or a recording toggled since
	 * the start.
	 */
	private Object wrapPendingResult(Object result, ModelHandler handler) {
		final RequestState state = getOrCreateState();
		ModelPayload payload = state.endPayload(this);
		if (payload != null) {
			final List<ModelInstruction> pendingOutput = state.pendingOutput;
			final List<ModelInstruction> messagesList = state.messages;
			state.pendingOutput = null;
			state.messages = null;
			// the request is recorded when the future completes
			if (result instanceof CompletableFuture && isCurrentGeneration(payload)) {
				return new ModelFuture(this, (CompletableFuture<?>) result, handler, payload, payload.kind == CHAT_KIND ? pendingOutput : messagesList);
			}
		}
		return result;
	}

	/**
	 * When this thread's state has an open payload, call depth or scope depth, it is swapped out
	 * for a fresh child state and returned, so work run next on this thread starts clean.
	 * restoreState puts it back. Otherwise null is returned and nothing changes. The same child is
	 * reused for every take from a given state.
	 */
	RequestState takeActiveState() {
		final RequestState state = requestState.get();
		if (state != null && state.hasPendingWork()) {
			this.requestState.set(state.ensureChildState(this));
			return state;
		}
		return null;
	}

	/**
	 * Pairs with takeActiveState; a null argument, meaning nothing was taken, leaves the
	 * thread-local unchanged.
	 */
	void restoreState(RequestState state) {
		if (state != null) {
			requestState.set(state);
		}
	}

	/**
	 * A completion arriving after recording was toggled fails the generation check and is dropped.
	 * Chat results read usage from response metadata through recordResponseList, while embedding
	 * results go through recordCompletion.
	 */
	void recordIfAccepted(ModelHandler handler, ModelPayload payload, List<ModelInstruction> messages, Object contents) {
		if (isCurrentGeneration(payload)) {
			if (payload.kind == CHAT_KIND) {
				recordResponseList(handler, messages, contents, payload);
			} else {
				recordCompletion(handler, contents, payload, messages);
			}
		}
	}

	/**
	 * A payload starts only while recording and when the state allows a new one. messages is reset
	 * so text from an earlier request cannot attach to this one. The state is returned only if
	 * events or a name script need the text; otherwise the payload is still started and closed
	 * later, but no text is captured.
	 */
	private RequestState beginEmbeddingRecord(ModelHandler handler, Object receiver, Object data) {
		if (recording) {
			final RequestState state = getOrCreateState();
			if (state.canStartPayload()) {
				String name = handler.getEmbeddingModelName(receiver, data);
				ModelPayload payload = new ModelPayload(EMBEDDING_NAME_PREFIX + name, EMBEDDING_KIND, name, recordingGeneration);
				state.threadManager.fillAsync(payload, 16384);
				state.startPayload(payload);
				state.messages = null;
				if (eventRecording || nameScript != null) {
					return state;
				}
			}
		}
		return null;
	}

	/**
	 * The depth is pushed first on every path, so the matching exitScope can always pop it. The
	 * popped value restores the depth, so the increment needs no explicit decrement.
	 * Post-increment makes only the outermost call see 0 and be considered; routing models are
	 * skipped before incrementing. A handler already wrapped with a ModelStreamListener is
	 * returned unchanged, and wrapping happens only when no payload is active on this thread.
	 */
	public Object wrapInvocation(ModelHandler handler, Object receiver, Object chatRequest, Object responseHandler) {
		final RequestState state = getOrCreateState();
		pushCallDepth(state);
		if (handler.isRoutingStreamingModel(receiver)) {
			return responseHandler;
		}
		// only the outermost call is recorded
		int callDepth = state.callDepth++;
		if (callDepth != 0) {
			return responseHandler;
		}
		if (responseHandler instanceof WrappedListener) {
			final Object payload = ((WrappedListener) responseHandler).__ejt_getPayload();
			if (payload instanceof ModelStreamListener) {
				return responseHandler;
			}
		}
		if (recording && receiver != null && chatRequest != null && responseHandler != null) {
			if (getOrCreateState().activePayload == null) {
				final ModelStreamListener listener = createChatRecord(handler, handler.getStreamingModelName(chatRequest, receiver), chatRequest);
				if (listener != null) {
					return handler.wrapWithCallback(responseHandler, listener);
				}
			}
		}
		return responseHandler;
	}

	/**
	 * Must follow the push made by wrapInvocation on the same thread.
	 */
	public void exitScope() {
		popCallDepth();
	}

	public void exitScopeOnError() {
		exitScope();
	}

	/**
	 * If the response handler carries a ModelStreamListener, that listener receives the call's
	 * result. The current depth is then saved and reset to zero, and a later popCallDepth restores
	 * it.
	 */
	public void endChatScope(ModelHandler handler, Object responseHandler, Object result) {
		if (responseHandler instanceof WrappedListener) {
			final Object payload = ((WrappedListener) responseHandler).__ejt_getPayload();
			if (payload instanceof ModelStreamListener) {
				((ModelStreamListener) payload).finishWithResult(result);
			}
		}
		enterTopLevelCall();
	}

	public void exitCall() {
		popCallDepth();
	}

	public void exitCallOnError() {
		popCallDepth();
	}

	/**
	 * Saves the current depth and starts from zero, so the next intercepted chat call counts as
	 * outermost.
	 */
	public void enterTopLevelCall() {
		final RequestState state = getOrCreateState();
		pushCallDepth(state);
		state.callDepth = 0;
	}

	/**
	 * The stack is created lazily on first use, and depths are stored boxed.
	 */
	private static void pushCallDepth(RequestState state) {
		if (state.depthStack == null) {
			state.depthStack = new ArrayDeque<>();
		}
		state.depthStack.push(state.callDepth);
	}

	/**
	 * Requires an earlier pushCallDepth on this thread. Otherwise the stack is null, causing a
	 * NullPointerException, or empty, causing a NoSuchElementException from ArrayDeque.pop.
	 */
	public void popCallDepth() {
		final RequestState state = getOrCreateState();
		state.callDepth = state.depthStack.pop();
	}

	public void exitCallAfterError() {
		popCallDepth();
	}

	/**
	 * @return the previous call depth, so you can restore with {@link #setCallDepth(int)}
	 */
	int enterNestedCall(boolean root) {
		// For example, at depth 0 a root call sets depth 1 and returns 0, while a non-root call
		// sets depth 0. setCallDepth with the returned value undoes either change.
		final RequestState state = getOrCreateState();
		int currentDepth = state.callDepth;
		state.callDepth = root ? currentDepth + 1 : 0;
		return currentDepth;
	}

	/**
	 * Sets the call depth of the current thread.
	 */
	void setCallDepth(int depth) {
		getOrCreateState().callDepth = depth;
	}

	/**
	 * Post-increment means only the outermost scope captures the model name and request; nested
	 * scopes only count. Routing models still count but capture nothing. Each call must be
	 * balanced by wrapFutureResult or endChatScopeQuiet.
	 */
	public void beginChatScope(ModelHandler handler, Object model, Object chatRequest) {
		final RequestState state = getOrCreateState();
		if (state.scopeDepth++ == 0 && !handler.isRoutingStreamingModel(model)) {
			state.pendingPrompt = handler.getStreamingModelName(chatRequest, model);
			state.pendingPromptSource = chatRequest;
		}
	}

	/**
	 * The outermost exit clears the captured fields but keeps copies in locals for the supplier.
	 * The result is wrapped only when a request was captured. The supplier creates a chat record
	 * when invoked, and returns null if the thread running it is inside an intercepted call, which
	 * is callDepth other than 0.
	 */
	public Object wrapFutureResult(Object result, ModelHandler handler) {
		final RequestState state = getOrCreateState();
		if (--state.scopeDepth == 0) {
			String prompt = state.pendingPrompt;
			Object source = state.pendingPromptSource;
			state.pendingPrompt = null;
			state.pendingPromptSource = null;
			if (source != null) {
				return ThreadLocalProvider.getInstance().wrapResult(result, () -> {
					if (getOrCreateState().callDepth == 0) {
						return createChatRecord(handler, prompt, source);
					}
					return null;
				});
			}
		}
		return result;
	}

	/**
	 * Error-path counterpart of wrapFutureResult: it balances the depth and drops the captured
	 * request without wrapping anything.
	 */
	public void endChatScopeQuiet() {
		final RequestState state = getOrCreateState();
		if (--state.scopeDepth == 0) {
			state.pendingPrompt = null;
			state.pendingPromptSource = null;
		}
	}

	/**
	 * The generation is read once, before the checks, so the payload belongs to the recording seen
	 * at the start. The result is null when not recording, when a payload is already active, or on
	 * any throwable, which is passed to ProbeHandler. The payload is not started on the thread
	 * state; the returned listener owns it.
	 */
	private ModelStreamListener createChatRecord(ModelHandler handler, String prompt, Object source) {
		final int recordedGeneration = recordingGeneration;
		if (recording && getOrCreateState().activePayload == null) {
			try {
				final ModelPayload payload = new ModelPayload(CHAT_NAME_PREFIX + prompt, CHAT_KIND, prompt, recordedGeneration);
				getOrCreateState().threadManager.fillAsync(payload, 16384);
				final List<ModelInstruction> pendingOutput = !eventRecording && nameScript == null ? null : toMessages(handler, handler.getChatMessages(source), maxTextLength());
				return new ModelStreamListener(this, handler, payload, pendingOutput);
			} catch (Throwable t) {
				ProbeHandler.handleThrowable(t);
				return null;
			}
		}
		return null;
	}

	/**
	 * Both conditions must hold. For example, a payload stamped with generation 3 is dropped after
	 * recording goes off (4) and on again (5), even though recording is now true.
	 */
	boolean isCurrentGeneration(ModelPayload payload) {
		return payload.generation == recordingGeneration && recording;
	}

	/**
	 * The request object is kept so that finishPendingResponseAfter can extract messages only at
	 * completion, and only if they are needed.
	 */
	public void recordChatResponseObject(ModelHandler handler, Object receiver, Object chatRequest) {
		if (chatRequest != null) {
			RequestState state = beginChatRecord(handler, receiver, chatRequest);
			if (state != null) {
				state.chatRequest = chatRequest;
			}
		}
	}

	/**
	 * A chat record is started only at call depth 0, so a model called from inside another
	 * intercepted chat call is not recorded twice. Unlike beginEmbeddingRecord, the state is
	 * returned whether or not events are on.
	 */
	private RequestState beginChatRecord(ModelHandler handler, Object receiver, Object chatRequest) {
		if (recording && receiver != null) {
			final RequestState state = getOrCreateState();
			// no new chat record inside another intercepted call
			if (state.canStartPayload() && state.callDepth == 0) {
				String name = handler.getChatModelName(chatRequest, receiver);
				ModelPayload payload = new ModelPayload(CHAT_NAME_PREFIX + name, CHAT_KIND, name, recordingGeneration);
				state.threadManager.fillAsync(payload, 16384);
				state.startPayload(payload);
				state.pendingOutput = null;
				return state;
			}
		}
		return null;
	}

	/**
	 * Error path: ends the payload and drops the stored request without recording.
	 */
	public void clearPendingResponse() {
		final RequestState state = getOrCreateState();
		ModelPayload payload = state.endPayload(this);
		if (payload != null) {
			state.chatRequest = null;
		}
	}

	/**
	 * The stored request is always cleared once a payload ends. A null request or null result ends
	 * the record without recording it.
	 */
	public void finishPendingResponseAfter(Object result, ModelHandler handler) {
		final RequestState state = getOrCreateState();
		ModelPayload payload = state.endPayload(this);
		if (payload != null) {
			Object chatRequest = state.chatRequest;
			state.chatRequest = null;
			if (chatRequest != null && result != null) {
				if (recording) {
					recordPendingResponse(handler, chatRequest, result, payload);
				}
			}
		}
	}

	/**
	 * Messages are fetched only when events or the name script need them. A null list makes
	 * recordCallResult skip both the script and the event.
	 */
	private void recordPendingResponse(ModelHandler handler, Object chatRequest, Object result, ModelPayload payload) {
		final List<?> messages = !eventRecording && nameScript == null ? null : handler.getChatMessages(chatRequest);
		recordResponseList(handler, messages, result, payload);
	}

	/**
	 * Token usage is taken from the response metadata through the handler, and the counts come
	 * from that usage object.
	 */
	private void recordResponseList(ModelHandler handler, List<?> messages, Object result, ModelPayload payload) {
		Object tokenUsage = handler.getTokenUsageFromMetadata(result);
		recordCallResult(handler, messages, payload, handler.getInputTokenCount(tokenUsage), handler.getOutputTokenCount(tokenUsage));
	}

	/**
	 * Lets the name script rename the payload or drop it, then records the metrics and the event.
	 */
	void recordCallResult(ModelHandler handler, List<?> messages, ModelPayload payload, int inputTokens, int outputTokens) {
		// Unlike recordCompletion, null messages skip the event entirely rather than emitting an
		// empty list. A script that throws leaves the original name in place.
		if (nameScript != null) {
			final RequestState state = getOrCreateState();
			try {
				if (messages != null) {
					final String name = nameScript.getName(ScriptContextProvider.getScriptContext(), state.buildRequest(handler, messages, payload));
					if (name != null) {
						payload.name = name;
						payload.setDescription(contextImpl, name);
					} else {
						return;
					}
				}
			} catch (Throwable t) {
				if (isDebugUserScripts()) {
					t.printStackTrace();
				}
			} finally {
				state.flushRequest();
			}
		}
		recordMetrics(payload, inputTokens, outputTokens);
		if (eventRecording && messages != null) {
			emitEvent(payload, inputTokens, outputTokens, toMessages(handler, messages, MAX_TEXT_LENGTH));
		}
	}

	/**
	 * A null input yields null. A ModelInstruction within the limit is reused, and a longer one is
	 * replaced by a truncated copy of the same kind; for example, 70000 characters with limit
	 * 65000 keeps the first 65000. Other objects are truncated by the handler and mapped to a role
	 * through toChatRole. With Integer.MAX_VALUE nothing is cut.
	 */
	private static List<ModelInstruction> toMessages(ModelHandler handler, List<?> contents, int limit) {
		if (contents == null) {
			return null;
		}
		final List<ModelInstruction> messages = new ArrayList<>(contents.size());
		for (Object content : contents) {
			if (content instanceof ModelInstruction) {
				final ModelInstruction message = (ModelInstruction) content;
				final String text = message.getText();
				messages.add(text.length() <= limit ? message :
						new ModelInstruction(message.getKind(), text.substring(0, limit)));
			} else {
				final String text = handler.getTruncatedText(content, limit);
				final ModelInstruction.Kind kind = toChatRole(handler.getMessageType(content));
				messages.add(new ModelInstruction(kind, text));
			}
		}
		return messages;
	}

	/**
	 * Additional data indices 0, 1 and 2 match the order of the keys declared in getMetaData:
	 * Instructions, Input Tokens, Output Tokens. The payload's kind is used as the event type.
	 */
	private void emitEvent(ModelPayload payload, int inputTokens, int outputTokens, Collection<ModelInstruction> messages) {
		ProbeEvent event = contextImpl.createEvent(null, payload, payload.kind, null);
		event.setDescription(contextImpl, payload.name);
		event.setAdditionalData(0, messages);
		event.setAdditionalData(1, inputTokens);
		event.setAdditionalData(2, outputTokens);
		contextImpl.addEvent(null, event);
	}

	/**
	 * The Spring AI path keeps the payload in the observation context instead of the thread state.
	 * recordChatResponse later finds it under PAYLOAD_ATTRIBUTE_KEY.
	 */
	public void recordChatRequest(ModelAdapter helper, Object parameters) {
		if (recording && parameters != null) {
			Object chatRequest = helper.getObservationRequest(parameters);
			if (chatRequest != null) {
				final RequestState state = getOrCreateState();
				String name = helper.getChatModel(chatRequest);
				ModelPayload payload = new ModelPayload(CHAT_NAME_PREFIX + name, CHAT_KIND, name, recordingGeneration);
				state.threadManager.fillAsync(payload, 16384);
				helper.putContextValue(parameters, PAYLOAD_ATTRIBUTE_KEY, payload);
			}
		}
	}

	/**
	 * Embedding counterpart of recordChatRequest: same storage, but the name comes from the
	 * embedding request.
	 */
	public void recordEmbeddingRequest(ModelAdapter helper, Object parameters) {
		if (recording && parameters != null) {
			Object embeddingRequest = helper.getObservationRequest(parameters);
			if (embeddingRequest != null) {
				final RequestState state = getOrCreateState();
				String name = helper.getEmbeddingModel(embeddingRequest);
				ModelPayload payload = new ModelPayload(EMBEDDING_NAME_PREFIX + name, EMBEDDING_KIND, name, recordingGeneration);
				state.threadManager.fillAsync(payload, 16384);
				helper.putContextValue(parameters, PAYLOAD_ATTRIBUTE_KEY, payload);
			}
		}
	}

	/**
	 * Removing the payload means only the first response for a context is recorded. Usage is read
	 * from chat or embedding results by kind. Messages extracted for the script are reused for the
	 * event, and a null script name drops the request. In the event, strings become TEXT and other
	 * messages take their role through toModelRole. Every text passes through truncate, so null
	 * becomes "".
	 */
	public void recordChatResponse(ModelAdapter helper, Object parameters, Object result) {
		if (recording && parameters != null) {
			Object payload = helper.removeContextValue(parameters, PAYLOAD_ATTRIBUTE_KEY);
			if (payload instanceof ModelPayload) {
				ModelPayload modelPayload = (ModelPayload) payload;
				final Object response;
				if (modelPayload.kind == CHAT_KIND) {
					response = helper.getChatUsage(result);
				} else {
					response = helper.getEmbeddingUsage(result);
				}
				final int inputTokens = helper.getPromptTokens(response);
				final int outputTokens = helper.getCompletionTokens(response);
				List<?> messages = null;
				if (nameScript != null) {
					try {
						messages = extractMessages(helper, parameters);
						if (messages != null) {
							final String name = nameScript.getName(ScriptContextProvider.getScriptContext(),
									getOrCreateState().buildLegacyRequest(helper, messages, modelPayload));
							if (name != null) {
								modelPayload.name = name;
								modelPayload.setDescription(contextImpl, name);
							} else {
								return;
							}
						}
					} catch (Throwable e) {
						if (isDebugUserScripts()) {
							e.printStackTrace();
						}
					}
				}
				recordMetrics(modelPayload, inputTokens, outputTokens);
				if (eventRecording) {
					if (messages == null) {
						messages = extractMessages(helper, parameters);
					}
					if (messages != null) {
						final List<ModelInstruction> messageData = new ArrayList<>(messages.size());
						for (Object message : messages) {
							String text;
							ModelInstruction.Kind role;
							if (message instanceof String) {
								text = (String) message;
								role = ModelInstruction.Kind.TEXT;
							} else if (message == null && modelPayload.kind == AiProbe.EMBEDDING_KIND) {
								text = null;
								role = ModelInstruction.Kind.TEXT;
							} else {
								text = helper.getPromptText(message);
								role = toModelRole(helper.getMessageType(message));
							}
							text = truncate(text);
							messageData.add(new ModelInstruction(role, text));
						}
						emitEvent(modelPayload, inputTokens, outputTokens, messageData);
					}
				}
			}
		}
	}

	/**
	 * The request is read from the context again. Anything that is not a List, including null,
	 * yields null, meaning no messages.
	 */
	private static List<?> extractMessages(ModelAdapter helper, Object parameters) {
		Object chatRequest = helper.getObservationRequest(parameters);
		if (chatRequest != null) {
			Object instructions = helper.getRequestInstructions(chatRequest);
			if (instructions instanceof List) {
				return ((List<?>) instructions);
			}
		}
		return null;
	}

	/**
	 * The first two additional metric slots hold input and output tokens, in the order declared by
	 * addAdditionalPayloadMetric. Async time is calculated before the payload is added and its
	 * duration read. Embeddings add both counts into one sum; for example, 12 input and 0 output
	 * gives 12. Chat requests keep the two counts separate.
	 */
	private void recordMetrics(ModelPayload payload, int inputTokens, int outputTokens) {
		payload.setAdditional(BasePayloadInfo.FIRST_METRIC, inputTokens, 1);
		payload.setAdditional(BasePayloadInfo.FIRST_METRIC + 1, outputTokens, 1);
		ZendeNoThreadManager.calculateAsyncTime(payload);
		contextImpl.addPayload(payload);
		long duration = payload.getTime(BasePayloadInfo.DURATION);
		if (payload.kind == EMBEDDING_KIND) {
			embeddingTokenSum.add(inputTokens + outputTokens);
			embeddingDurationSum.add(duration);
			embeddingRequestCount.increment();
		} else {
			chatInputTokenSum.add(inputTokens);
			chatOutputTokenSum.add(outputTokens);
			chatDurationSum.add(duration);
			chatRequestCount.increment();
		}
	}

	/**
	 * Null becomes "", and text longer than 65000 characters keeps only its first 65000.
	 */
	private static String truncate(String text) {
		if (text == null) {
			text = "";
		} else if (text.length() > MAX_TEXT_LENGTH) {
			text = text.substring(0, MAX_TEXT_LENGTH);
		}
		return text;
	}

	/**
	 * With a name script, non-null text is kept whole so the script sees all of it. Null text, or
	 * any text when no script is set, goes through truncate.
	 */
	private String clampText(String text) {
		return nameScript != null && text != null ? text : truncate(text);
	}

	/**
	 * Unbounded while a name script is set, because toMessages truncates again before any event is
	 * emitted.
	 */
	private int maxTextLength() {
		return nameScript == null ? MAX_TEXT_LENGTH : Integer.MAX_VALUE;
	}

	/**
	 * Matches LangChain4j message types by enum constant name, so "AI" maps to ASSISTANT and
	 * "TOOL_EXECUTION_RESULT" maps to TOOL. Non-enum values and unknown names give OTHER.
	 */
	static ModelInstruction.Kind toChatRole(Object role) {
		if (role instanceof Enum) {
			switch (((Enum<?>) role).name()) {
				case "USER":
					return ModelInstruction.Kind.USER;
				case "AI":
					return ModelInstruction.Kind.ASSISTANT;
				case "SYSTEM":
					return ModelInstruction.Kind.SYSTEM;
				case "TOOL_EXECUTION_RESULT":
					return ModelInstruction.Kind.TOOL;
			}
		}
		return ModelInstruction.Kind.OTHER;
	}

	/**
	 * Matches Spring AI message types by constant name. Non-enum values and unknown names give
	 * OTHER.
	 */
	static ModelInstruction.Kind toModelRole(Object role) {
		if (role instanceof Enum) {
			switch (((Enum<?>) role).name()) {
				case "USER":
					return ModelInstruction.Kind.USER;
				case "ASSISTANT":
					return ModelInstruction.Kind.ASSISTANT;
				case "SYSTEM":
					return ModelInstruction.Kind.SYSTEM;
				case "TOOL":
					return ModelInstruction.Kind.TOOL;
			}
		}
		return ModelInstruction.Kind.OTHER;
	}

	@Override
	public void setConfiguration(ProbeRequestData requestData, ProbeSettings settings, boolean initial) {
		// The name script is replaced only by request data of type HotspotRequestProbe. Other
		// request data keeps the previous script.
		super.setConfiguration(requestData, settings, initial);
		if (requestData instanceof HotspotRequestProbe) {
			this.nameScript = ((HotspotRequestProbe) requestData).getScriptResolver();
		}
	}

	@Override
	public void setRecording(boolean recording, boolean stopTablesOnly, boolean updateDynamicOnly) {
		// The change is detected before super updates the recording flag. The generation is bumped
		// on every switch, on or off. The counters are zeroed on every call with false, even if
		// recording was already off.
		boolean recordingChanged = recording != this.recording;
		super.setRecording(recording, stopTablesOnly, updateDynamicOnly);
		if (recordingChanged) {
			recordingGeneration++;
		}
		if (!recording) {
			chatRequestCount.reset();
			chatDurationSum.reset();
			chatInputTokenSum.reset();
			chatOutputTokenSum.reset();
			embeddingRequestCount.reset();
			embeddingDurationSum.reset();
			embeddingTokenSum.reset();
		}
	}

	@Override
	public void fillTelemetryData(TelemetryData telemetryData, long values[]) {
		// sumThenReset drains each counter, so every sample covers only the time since the
		// previous one. Averages use integer division; for example, 3 requests totalling 900 give
		// 300. With zero requests, Long.MIN_VALUE fills the dependent slots instead of dividing by
		// zero.
		final long chatRequestCount = this.chatRequestCount.sumThenReset();
		final long chatDurationSum = this.chatDurationSum.sumThenReset();
		final long chatInputTokenSum = this.chatInputTokenSum.sumThenReset();
		final long chatOutputTokenSum = this.chatOutputTokenSum.sumThenReset();
		final long embeddingRequestCount = this.embeddingRequestCount.sumThenReset();
		final long embeddingDurationSum = this.embeddingDurationSum.sumThenReset();
		final long embeddingTokenSum = this.embeddingTokenSum.sumThenReset();

		values[0] = chatRequestCount;
		if (chatRequestCount > 0) {
			values[1] = chatDurationSum / chatRequestCount;
			values[2] = chatInputTokenSum;
			values[3] = chatOutputTokenSum;
		} else {
			values[1] = Long.MIN_VALUE;
			values[2] = Long.MIN_VALUE;
			values[3] = Long.MIN_VALUE;
		}

		values[4] = embeddingRequestCount;
		if (embeddingRequestCount > 0) {
			values[5] = embeddingDurationSum / embeddingRequestCount;
			values[6] = embeddingTokenSum;
		} else {
			values[5] = Long.MIN_VALUE;
			values[6] = Long.MIN_VALUE;
		}
	}

	@Override
	public ProbeMetaData getMetaData() {
		// The telemetry entries below are declared in the order of the values indices 0 to 6
		// filled by fillTelemetryData.
		ProbeMetaData metaData = ProbeMetaData.create("AI")
				.payload(true)
				.events(true)
				.telemetry(true);

		metaData.customTypeNames(CHAT_LABEL, EMBEDDING_LABEL);

		metaData.deferredOperations(true);
		metaData.async(true);

		metaData.addAdditionalPayloadMetric(INPUT_TOKENS_METRIC, PayloadUnit.TOKENS, "");
		metaData.addAdditionalPayloadMetric(OUTPUT_TOKENS_METRIC, PayloadUnit.TOKENS, "");

		metaData.addAdditionalData(INSTRUCTIONS_KEY, AdditionalDataType.MODEL_INSTRUCTIONS);
		metaData.addAdditionalData(INPUT_TOKENS_METRIC, AdditionalDataType.INT_COUNT);
		metaData.addAdditionalData(OUTPUT_TOKENS_METRIC, AdditionalDataType.INT_COUNT);

		metaData.startTelemetryGroup(CHAT_REQUESTS_GROUP, false, false);
		metaData.addCustomTelemetry(CHAT_REQUESTS_GROUP, TelemetryKind.COUNT, 0, "cr", true);

		metaData.startTelemetryGroup(AVG_CHAT_DURATION_GROUP);
		metaData.addCustomTelemetry(AVG_CHAT_DURATION_GROUP, TelemetryKind.AVERAGE, 0, "cd", true);

		metaData.startTelemetryGroup(CHAT_TOKENS_GROUP, true, false);
		metaData.addCustomTelemetry(INPUT_TOKENS_METRIC, TelemetryKind.COUNT, 0, "ci", true);
		metaData.addCustomTelemetry(OUTPUT_TOKENS_METRIC, TelemetryKind.COUNT, 0, "co", true);

		metaData.startTelemetryGroup(EMBEDDING_REQUESTS_GROUP, false, false);
		metaData.addCustomTelemetry(EMBEDDING_REQUESTS_GROUP, TelemetryKind.COUNT, 0, "er", true);

		metaData.startTelemetryGroup(AVG_EMBEDDING_DURATION_GROUP);
		metaData.addCustomTelemetry(AVG_EMBEDDING_DURATION_GROUP, TelemetryKind.AVERAGE, 0, "ed", true);

		metaData.startTelemetryGroup(EMBEDDING_TOKENS_GROUP, true, false);
		metaData.addCustomTelemetry(TOKENS_METRIC, TelemetryKind.COUNT, 0, "et", true);

		return metaData;
	}

	/**
	 * The state is created lazily on first use per thread and stays in the thread-local
	 * afterwards.
	 */
	private RequestState getOrCreateState() {
		RequestState state = requestState.get();
		if (state == null) {
			state = new RequestState(this);
			this.requestState.set(state);
		}
		return state;
	}

	/**
	 * kind and generation are fixed at construction. name starts as the model name and may be
	 * replaced by the name script before the payload is added.
	 */
	public static class ModelPayload extends BasePayloadInfo {

		public final int kind;
		public String name;
		private final int generation;

		public ModelPayload(String displayName, int kind, String name, int generation) {
			super(ProbeHandler.getZendeNoDescriptor(displayName));
			this.kind = kind;
			this.name = name;
			this.generation = generation;
		}

		@Override
		public int getType() {
			return -50;
		}

	}

	/**
	 * Per-thread state with scope and call depth counters, captured messages and reusable script
	 * request objects. Payload start, end and nesting come from ProbeStateBase.
	 */
	static class RequestState extends ProbeStateBase<ModelPayload> {

		/**
		 * Instructions of the current request.
		 */
		public List<ModelInstruction> messages;

		/**
		 * Messages of the current chat request.
		 */
		private List<ModelInstruction> pendingOutput;

		/**
		 * Nesting depth of {@link AiProbe#beginChatScope(ModelHandler, Object, Object)} calls.
		 */
		private int scopeDepth;

		/**
		 * Chat name captured by {@link AiProbe#beginChatScope(ModelHandler, Object, Object)}.
		 */
		private String pendingPrompt;

		/**
		 * Chat request captured together with pendingPrompt. A non-null value tells
		 * wrapFutureResult to wrap the result.
		 */
		private Object pendingPromptSource;

		/**
		 * Nesting depth of intercepted chat calls.
		 */
		private int callDepth;

		/**
		 * Saved call depths.
		 */
		private ArrayDeque<Integer> depthStack;

		/**
		 * Set by recordChatResponseObject. finishPendingResponseAfter consumes it and
		 * clearPendingResponse clears it.
		 */
		public Object chatRequest;

		/**
		 * One instance of each is created lazily and reused; every build call overwrites its data.
		 */
		private ChatInstructions request;
		private EmbeddingInstructions legacyRequest;

		/**
		 * State that replaces this one in the thread-local while this one is taken.
		 */
		private RequestState childState;

		/**
		 * Created by getOrCreateState and ensureChildState.
		 */
		private RequestState(ProbeBase probe) {
			super(probe);
		}

		/**
		 * True while a payload, an intercepted call or a chat scope is open on this state.
		 */
		private boolean hasPendingWork() {
			return payloadDepth != 0 || callDepth != 0 || scopeDepth != 0;
		}

		/**
		 * Created at most once per state and returned again on later takes.
		 */
		private RequestState ensureChildState(ProbeBase probe) {
			if (childState == null) {
				childState = new RequestState(probe);
			}
			return childState;
		}

		/**
		 * Fills the reused instructions object from the Spring AI adapter, message list and
		 * payload.
		 */
		public ModelRequest buildLegacyRequest(ModelAdapter helper, List<?> messages, ModelPayload payload) {
			if (legacyRequest == null) {
				legacyRequest = new EmbeddingInstructions();
			}
			legacyRequest.setEmbeddingData(helper, messages, payload);
			return legacyRequest;
		}

		/**
		 * Fills the reused instructions object from the handler, message list and payload.
		 */
		public ModelRequest buildRequest(ModelHandler handler, List<?> messages, ModelPayload payload) {
			if (request == null) {
				request = new ChatInstructions();
			}
			request.setChatData(handler, messages, payload);
			return request;
		}

		/**
		 * Drops the references held by the reused chat instructions object by setting all its data
		 * to null.
		 */
		private void flushRequest() {
			if (request != null) {
				request.setChatData(null, null, null);
			}
		}
	}
}
