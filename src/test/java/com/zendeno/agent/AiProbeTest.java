package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.ProbeHandlerTest;
import com.zendeno.agent.probe.ai.AiExample;
import com.zendeno.agent.probe.ai.AiProbe;
import com.zendeno.agent.probe.context.ProbeContext;
import com.zendeno.agent.probe.data.ModelInstruction;
import com.zendeno.agent.probe.events.ProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.triggers.nanoxml.XMLElement;
import com.zendeno.stubs.llm.LlmStandIn;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.LambdaStreamingResponseHandler;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;
import dev.langchain4j.model.chat.router.RoutingStreamingChatModel;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.request.EmbeddingRequest;
import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.model.openai.OpenAiEmbeddingModel;
import dev.langchain4j.model.openai.OpenAiStreamingChatModel;
import io.micrometer.observation.Observation;
import io.micrometer.observation.ObservationHandler;
import io.micrometer.observation.ObservationRegistry;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.ai.chat.observation.ChatModelObservationContext;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.document.MetadataMode;
import org.springframework.ai.model.observation.ModelObservationContext;
import org.springframework.ai.openai.OpenAiChatOptions;
import org.springframework.ai.openai.OpenAiEmbeddingOptions;
import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.ai.retry.RetryUtils;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The AI probe as the config creates it, driven through its registered handlers as the woven code
 * drives them, around real LangChain4j and Spring AI calls to the LLM stand-in (stubs/llm). The
 * stand-in counts words as tokens: the chat below has 5 input tokens ("be brief", "one two three")
 * and 4 output tokens ("echo: one two three").
 */
class AiProbeTest {
    private static final String NAME = "ai.AiProbe";
    private static final ChatRequest REQUEST = ChatRequest.builder()
            .messages(SystemMessage.from("be brief"), UserMessage.from("one two three")).build();
    private static final Prompt SPRING_PROMPT = new Prompt(List.of(new org.springframework.ai.chat.messages.SystemMessage(
            "be brief"), new org.springframework.ai.chat.messages.UserMessage("one two three")));
    private static LlmStandIn standIn;
    private static ProbeContext context;
    private static AiProbe probe;

    interface Body {
        Object run(Object replacedArgument) throws Exception;
    }

    @BeforeAll
    static void start() throws Exception {
        ProbeHandlerTest.loadAgentLibrary();
        standIn = LlmStandIn.start(0);
        configure("");
        context = ProbeHandler.getJavaCollector().getProbeContext(NAME);
        probe = (AiProbe) context.getProbe();
    }

    @AfterAll
    static void stop() {
        standIn.close();
    }

    private static void configure(String attributes) throws Exception {
        ProbeHandler.updateProbeConfig(XMLElement.parse(("<config><probe name=\"" + NAME
                + "\" recording=\"true\" events=\"true\" " + attributes + "/></config>").getBytes(UTF_8)));
    }

    /**
     * Runs body between the handler's entry and exit, as the woven code runs the intercepted
     * method, and gives its result or the one the handler replaces it with.
     */
    @SuppressWarnings("unchecked")
    private static Object intercept(String handlerName, Object target, Object[] arguments, Body body) {
        ProbeCallee.Handler<AiProbe> handler = (ProbeCallee.Handler<AiProbe>) ProbeCallee.getHandler(AiProbe.class, handlerName);
        Object replaced = handler.enter(probe, new ProbeCallee.Call(target, arguments, null, null, -1));
        Object result;
        try {
            result = body.run(replaced);
        } catch (Exception e) {
            handler.exit(probe, new ProbeCallee.Call(target, arguments, null, e, -1));
            throw e instanceof RuntimeException runtime ? runtime : new IllegalStateException(e);
        }
        Object wrapped = handler.exit(probe, new ProbeCallee.Call(target, arguments, result, null, -1));
        return wrapped != null ? wrapped : result;
    }

    private static ChatModel chatModel(String model) {
        return OpenAiChatModel.builder().baseUrl(standIn.baseUrl() + "/v1").apiKey("none").modelName(model)
                .maxRetries(0).build();
    }

    private static StreamingChatModel streamingModel(String model) {
        return OpenAiStreamingChatModel.builder().baseUrl(standIn.baseUrl() + "/v1").apiKey("none").modelName(model).build();
    }

    private static EmbeddingModel embeddingModel(String model) {
        return OpenAiEmbeddingModel.builder().baseUrl(standIn.baseUrl() + "/v1").apiKey("none").modelName(model)
                .maxRetries(0).build();
    }

    private static Object chat(ChatModel model, ChatRequest request) {
        return intercept("lc4jChat", model, new Object[]{request}, a -> model.chat(request));
    }

    private static void streamingChat(StreamingChatModel model, ChatRequest request) throws Exception {
        CompletableFuture<Object> done = new CompletableFuture<>();
        AtomicReference<Object> wrapper = new AtomicReference<>();
        StreamingChatResponseHandler user = new StreamingChatResponseHandler() {
            @Override
            public void onPartialResponse(String partialResponse) {
            }

            @Override
            public void onCompleteResponse(ChatResponse response) {
                // the woven entry of the wrapper's onCompleteResponse
                intercept("lc4jStreamingChatResponse", wrapper.get(), new Object[]{response}, a -> null);
                done.complete(response);
            }

            @Override
            public void onError(Throwable error) {
                done.completeExceptionally(error);
            }
        };
        intercept("lc4jStreamingChat", model, new Object[]{request, user}, handler -> {
            wrapper.set(handler);
            assertNotSame(user, handler);
            model.chat(request, (StreamingChatResponseHandler) handler);
            return null;
        });
        done.get(10, TimeUnit.SECONDS);
    }

    private static ProbeContext.Hotspot hotspot(String description) {
        return context.getHotspots().stream().filter(h -> h.getDescription().equals(description)).findFirst().orElse(null);
    }

    private static void assertHotspot(String description, long count, long inputTokens, long outputTokens) {
        ProbeContext.Hotspot hotspot = hotspot(description);
        assertNotNull(hotspot, description);
        assertEquals(List.of(count, inputTokens, outputTokens),
                List.of(hotspot.getCount(), hotspot.getAdditionalValue(BasePayloadInfo.FIRST_METRIC),
                        hotspot.getAdditionalValue(BasePayloadInfo.FIRST_METRIC + 1)), description);
        assertTrue(hotspot.getTotalTime() > 0);
    }

    private static List<ProbeEvent> events(String name) {
        return context.getEvents().stream().filter(e -> name.equals(e.getDescription())).toList();
    }

    private static String instructions(ProbeEvent event) {
        return String.valueOf(event.getAdditionalData().getFirst());
    }

    /**
     * Samples the telemetry and gives the number of samples, where samplesSince starts. The agent's
     * sampler thread, which other tests start, may take samples in between.
     */
    private static int startSampling() {
        context.sampleTelemetry();
        return context.getTelemetryData().getSamples().size();
    }

    private static List<long[]> samplesSince(int from) {
        context.sampleTelemetry();
        List<long[]> samples = context.getTelemetryData().getSamples();
        return samples.subList(from, samples.size());
    }

    private static long total(List<long[]> samples, int column) {
        return samples.stream().mapToLong(sample -> sample[column] == Long.MIN_VALUE ? 0 : sample[column]).sum();
    }

    @Test
    void langChain4jChatsAreRecordedOnceEachWithTokensEventsAndTelemetry() throws Exception {
        int from = startSampling();
        ChatModel chat = chatModel("lc4j-chat");
        StreamingChatModel streaming = streamingModel("lc4j-chat");

        // the default chat(ChatRequest) calls chat(ChatRequest, ChatRequestOptions): both are intercepted
        intercept("lc4jChat", chat, new Object[]{REQUEST}, a -> chat(chat, REQUEST));
        CompletableFuture<?> future = (CompletableFuture<?>) intercept("lc4jChatAsync", chat, new Object[]{REQUEST},
                a -> chat.chatAsync(REQUEST));
        assertInstanceOf(ChatResponse.class, future.get(10, TimeUnit.SECONDS));
        streamingChat(streaming, REQUEST);

        CompletableFuture<Object> completed = new CompletableFuture<>();
        Flow.Publisher<?> publisher = (Flow.Publisher<?>) intercept("lc4jReactiveChat", streaming, new Object[]{REQUEST},
                a -> streaming.chat(REQUEST));
        publisher.subscribe(new Flow.Subscriber<Object>() {
            public void onSubscribe(Flow.Subscription subscription) {
                subscription.request(Long.MAX_VALUE);
            }

            public void onNext(Object item) {
            }

            public void onError(Throwable throwable) {
                completed.completeExceptionally(throwable);
            }

            public void onComplete() {
                completed.complete(null);
            }
        });
        completed.get(10, TimeUnit.SECONDS);

        assertHotspot("CHAT: lc4j-chat", 4, 20, 16);
        List<ProbeEvent> events = events("lc4j-chat");
        assertEquals(4, events.size());
        for (ProbeEvent event : events) {
            assertEquals("Chat", event.getTypeName());
            assertEquals("[SYSTEM: be brief, USER: one two three]", instructions(event));
            assertEquals(List.of(5, 4), event.getAdditionalData().subList(1, 3));
        }
        List<long[]> samples = samplesSince(from);
        assertEquals(List.of("Chat Requests", "Average Chat Duration", "Input Tokens", "Output Tokens",
                "Embedding Requests", "Average Embedding Duration", "Tokens"), context.getTelemetryData().getNames());
        assertEquals(List.of(4L, 20L, 16L, 0L), List.of(total(samples, 0), total(samples, 2), total(samples, 3),
                total(samples, 4)));
        assertTrue(total(samples, 1) > 0);
    }

    @Test
    void langChain4jEmbeddingsAreRecordedWithTokensAndTelemetry() throws Exception {
        int from = startSampling();
        EmbeddingModel model = embeddingModel("lc4j-embed");
        TextSegment segment = TextSegment.from("alpha beta");
        EmbeddingRequest request = EmbeddingRequest.builder().inputs("alpha beta", "gamma").build();

        intercept("lc4jEmbedStr", model, new Object[]{"alpha beta"}, a -> model.embed("alpha beta"));
        intercept("lc4jEmbedSeg", model, new Object[]{segment}, a -> model.embed(segment));
        intercept("lc4jEmbedAll", model, new Object[]{List.of(segment, TextSegment.from("gamma"))},
                a -> model.embedAll(List.of(segment, TextSegment.from("gamma"))));
        intercept("lc4jEmbedRequest", model, new Object[]{request}, a -> model.embed(request));
        ((CompletableFuture<?>) intercept("lc4jEmbedAsync", model, new Object[]{request},
                a -> model.embedAsync(request))).get(10, TimeUnit.SECONDS);

        assertHotspot("EMBEDDING: lc4j-embed", 5, 2 + 2 + 3 + 3 + 3, 0);
        List<ProbeEvent> events = events("lc4j-embed");
        assertEquals("[TEXT: alpha beta]", instructions(events.getFirst()));
        assertEquals("[TEXT: alpha beta, TEXT: gamma]", instructions(events.getLast()));
        List<long[]> samples = samplesSince(from);
        assertEquals(List.of(0L, 5L, 13L), List.of(total(samples, 0), total(samples, 4), total(samples, 6)));
        assertTrue(total(samples, 5) > 0);
    }

    /**
     * A registry whose handler runs the woven code of the observation contexts: the constructor's
     * exit when the observation starts, setResponse when it stops with a response.
     */
    private static ObservationRegistry wovenRegistry() {
        ObservationRegistry registry = ObservationRegistry.create();
        registry.observationConfig().observationHandler(new ObservationHandler<>() {
            @Override
            public boolean supportsContext(Observation.Context context) {
                return context instanceof ModelObservationContext<?, ?>;
            }

            @Override
            public void onStart(Observation.Context context) {
                intercept(context instanceof ChatModelObservationContext ? "chatInit" : "embeddingInit", context, null,
                        a -> null);
            }

            @Override
            public void onStop(Observation.Context context) {
                Object response = ((ModelObservationContext<?, ?>) context).getResponse();
                if (response != null) {
                    intercept("setResponse", context, new Object[]{response}, a -> null);
                }
            }
        });
        return registry;
    }

    private static org.springframework.ai.chat.model.ChatModel springChat(String model) {
        return org.springframework.ai.openai.OpenAiChatModel.builder()
                .openAiApi(OpenAiApi.builder().baseUrl(standIn.baseUrl()).apiKey("none").build())
                .defaultOptions(OpenAiChatOptions.builder().model(model).build())
                .retryTemplate(RetryUtils.SHORT_RETRY_TEMPLATE).observationRegistry(wovenRegistry()).build();
    }

    @Test
    void springAiChatsAndEmbeddingsAreRecordedFromTheObservationContexts() throws Exception {
        int from = startSampling();
        springChat("spring-chat").call(SPRING_PROMPT);
        new org.springframework.ai.openai.OpenAiEmbeddingModel(OpenAiApi.builder().baseUrl(standIn.baseUrl()).apiKey("none").build(),
                MetadataMode.EMBED, OpenAiEmbeddingOptions.builder().model("spring-embed").build(),
                RetryUtils.SHORT_RETRY_TEMPLATE, wovenRegistry()).embed(List.of("alpha beta", "gamma"));

        assertHotspot("CHAT: spring-chat", 1, 5, 4);
        assertHotspot("EMBEDDING: spring-embed", 1, 3, 0);
        assertEquals("[SYSTEM: be brief, USER: one two three]", instructions(events("spring-chat").getLast()));
        assertEquals(List.of(5, 4), events("spring-chat").getLast().getAdditionalData().subList(1, 3));
        assertEquals("[TEXT: alpha beta, TEXT: gamma]", instructions(events("spring-embed").getLast()));
        List<long[]> samples = samplesSince(from);
        assertEquals(List.of(1L, 5L, 4L, 1L, 3L), List.of(total(samples, 0), total(samples, 2), total(samples, 3),
                total(samples, 4), total(samples, 6)));
    }

    @Test
    void aScriptRenamesRequestsThroughModelRequestAndDropsThemWithNull() throws Exception {
        configure("hotspotNameType=\"script\" hotspotScript=\"return modelRequest.modelName().startsWith(&quot;drop&quot;)"
                + " ? null : modelRequest.type() + &quot; &quot; + modelRequest.modelName() + &quot; &quot;"
                + " + modelRequest.instructionCount() + &quot; &quot; + modelRequest.instructionType(1)"
                + " + &quot; &quot; + modelRequest.instruction(1);\"");
        try {
            chat(chatModel("script-chat"), REQUEST);
            chat(chatModel("drop-chat"), REQUEST);
            EmbeddingModel embedding = embeddingModel("script-embed");
            EmbeddingRequest request = EmbeddingRequest.builder().inputs("alpha beta", "gamma").build();
            intercept("lc4jEmbedRequest", embedding, new Object[]{request}, a -> embedding.embed(request));
            springChat("script-spring").call(SPRING_PROMPT);
        } finally {
            configure("");
        }
        assertHotspot("CHAT script-chat 2 USER one two three", 1, 5, 4);
        assertHotspot("EMBEDDING script-embed 2 TEXT gamma", 1, 3, 0);
        assertHotspot("CHAT script-spring 2 USER one two three", 1, 5, 4);
        assertTrue(context.getHotspots().stream().noneMatch(h -> h.getDescription().contains("drop-chat")));
    }

    @Test
    void anErrorFromTheEndpointLeavesNoOpenPayload() throws Exception {
        ChatModel unknown = chatModel("unknown-model");
        assertThrows(Exception.class, () -> chat(unknown, REQUEST));
        CompletableFuture<?> future = (CompletableFuture<?>) intercept("lc4jChatAsync", unknown, new Object[]{REQUEST},
                a -> unknown.chatAsync(REQUEST));
        assertThrows(Exception.class, () -> future.get(10, TimeUnit.SECONDS));
        EmbeddingModel unknownEmbedding = embeddingModel("unknown-embedding");
        assertThrows(Exception.class, () -> intercept("lc4jEmbedStr", unknownEmbedding, new Object[]{"alpha"},
                a -> unknownEmbedding.embed("alpha")));
        assertThrows(Exception.class, () -> springChat("unknown-spring").call(new Prompt("one")));

        assertTrue(context.getHotspots().stream().noneMatch(h -> h.getDescription().contains("unknown")));
        chat(chatModel("after-error"), REQUEST);
        intercept("lc4jEmbedStr", embeddingModel("after-error"), new Object[]{"alpha"},
                a -> embeddingModel("after-error").embed("alpha"));
        assertHotspot("CHAT: after-error", 1, 5, 4);
        assertHotspot("EMBEDDING: after-error", 1, 1, 0);
    }

    @Test
    void aRoutingModelIsSkippedForTheModelItRoutesTo() throws Exception {
        StreamingChatModel target = streamingModel("routed-chat");
        RoutingStreamingChatModel router = RoutingStreamingChatModel.builder().route("main", target).defaultRoute("main")
                .router(request -> null).build();
        StreamingChatResponseHandler user = LambdaStreamingResponseHandler.onPartialResponse(partialResponse -> {
        });
        // the router's own call keeps the handler; the routed model's call inside it is recorded
        intercept("lc4jStreamingChat", router, new Object[]{REQUEST, user}, handler -> {
            assertSame(user, handler);
            streamingChat(target, REQUEST);
            return null;
        });
        assertHotspot("CHAT: routed-chat", 1, 5, 4);
    }

    @Test
    void instructionsInEventsAreCutAt65000Characters() throws Exception {
        chat(chatModel("long-chat"), ChatRequest.builder().messages(UserMessage.from("x".repeat(70000))).build());
        ModelInstruction instruction = (ModelInstruction) ((List<?>) events("long-chat").getLast().getAdditionalData().get(0)).getFirst();
        assertEquals(65000, instruction.getText().length());
    }

    @Test
    void averagesAfterRecordingIsSwitchedOffAndOnCountOnlyTheNewRequests() throws Exception {
        startSampling();
        ChatModel model = chatModel("average-chat");
        chat(model, REQUEST);
        chat(model, REQUEST);
        Agent.setProbeRecording(NAME, false, false, null, false);
        Agent.setProbeRecording(NAME, true, false, null, true);
        int from = context.getTelemetryData().getSamples().size();
        chat(model, REQUEST);
        // the recording starts afresh: the hotspot holds the new request alone
        assertHotspot("CHAT: average-chat", 1, 5, 4);
        List<long[]> samples = samplesSince(from);
        long[] sample = samples.stream().filter(values -> values[0] > 0).findFirst().orElseThrow();
        assertEquals(List.of(1L, hotspot("CHAT: average-chat").getTotalTime(), 5L, 4L),
                List.of(total(samples, 0), sample[1], sample[2], sample[3]));
    }

    @Test
    void aProgramUnderTheStandInPrintsTheHotspotsEventsAndTelemetryOfBothClients() throws Exception {
        String printout = ProbeHandlerTest.runUnderStandIn("stubs/agent/ai-config.xml", AiExample.class, 60);
        List<String> lines = printout.lines().map(line -> line.replaceFirst("^ZendeNo> +", "")).toList();
        assertEquals(List.of("CHAT: gpt-4o-mini: count 4, Input Tokens 12, Output Tokens 16",
                "EMBEDDING: text-embedding-3-small: count 5, Input Tokens 10, Output Tokens 0",
                "CHAT: gpt-4o: count 1, Input Tokens 3, Output Tokens 4",
                "EMBEDDING: text-embedding-3-large: count 1, Input Tokens 3, Output Tokens 0"), lines.stream()
                .filter(line -> line.startsWith("Hotspot ")).map(line -> line.substring(8).replaceAll(", total time \\d+ us", ""))
                .toList());
        assertEquals(4, lines.stream().filter(("Event Chat: gpt-4o-mini, length 0, Instructions [USER: one two three],"
                + " Input Tokens 3, Output Tokens 4")::equals).count());
        assertTrue(lines.contains("Event Embedding: text-embedding-3-large, length 0,"
                + " Instructions [TEXT: alpha beta gamma], Input Tokens 3, Output Tokens 0"), printout);
        for (String telemetry : List.of("Chat Requests 5", "Input Tokens 15", "Embedding Requests 6", "Tokens 13")) {
            String name = telemetry.substring(0, telemetry.lastIndexOf(' '));
            String values = lines.stream().filter(line -> line.startsWith("Telemetry " + name + ": ")).findFirst()
                    .orElseThrow().substring(name.length() + 12);
            long sum = Stream.of(values.split(" ")).filter(value -> !value.equals("-")).mapToLong(Long::parseLong).sum();
            assertEquals(telemetry, name + " " + sum);
        }
    }

    @Test
    void telemetryWithoutRequestsIsNoData() {
        long[] telemetry = samplesSince(startSampling()).getLast();
        long none = Long.MIN_VALUE;
        assertArrayEquals(new long[]{0, none, none, none, 0, none, none}, telemetry);
    }
}
