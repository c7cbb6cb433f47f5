package com.zendeno.agent.probe.ai;

import com.zendeno.stubs.llm.LlmStandIn;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.chat.ChatModel;
import dev.langchain4j.model.chat.StreamingChatModel;
import dev.langchain4j.model.chat.request.ChatRequest;
import dev.langchain4j.model.chat.response.ChatModelStreamingEvent;
import dev.langchain4j.model.chat.response.ChatResponse;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.request.EmbeddingRequest;
import dev.langchain4j.model.openai.OpenAiChatModel;
import dev.langchain4j.model.openai.OpenAiEmbeddingModel;
import dev.langchain4j.model.openai.OpenAiStreamingChatModel;
import io.micrometer.observation.ObservationRegistry;
import org.springframework.ai.chat.prompt.Prompt;
import org.springframework.ai.document.MetadataMode;
import org.springframework.ai.openai.OpenAiChatOptions;
import org.springframework.ai.openai.OpenAiEmbeddingOptions;
import org.springframework.ai.openai.api.OpenAiApi;
import org.springframework.ai.retry.RetryUtils;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Flow;
import java.util.concurrent.TimeUnit;

/**
 * A program that chats and embeds through LangChain4j and Spring AI against the LLM stand-in
 * (stubs/llm), for a run under the agent stand-in with the AI probe on (README, "AI probe"). Every
 * chat sends "one two three" (3 tokens) and gets "echo: one two three" (4 tokens); the LangChain4j
 * embeddings send "alpha beta" (2 tokens) each, the Spring AI one "alpha beta gamma" (3 tokens).
 * A chat with a model the stand-in doesn't know ends with an error.
 */
public class AiExample {
    public static void main(String[] args) throws Exception {
        try (LlmStandIn standIn = LlmStandIn.start(0)) {
            String url = standIn.baseUrl();
            ChatRequest request = ChatRequest.builder().messages(UserMessage.from("one two three")).build();

            ChatModel chat = OpenAiChatModel.builder().baseUrl(url + "/v1").apiKey("none").modelName("gpt-4o-mini").build();
            System.out.println("chat: " + chat.chat(request).aiMessage().text());
            System.out.println("chatAsync: " + chat.chatAsync(request).get(10, TimeUnit.SECONDS).aiMessage().text());

            StreamingChatModel streaming = OpenAiStreamingChatModel.builder().baseUrl(url + "/v1").apiKey("none")
                    .modelName("gpt-4o-mini").build();
            CompletableFuture<ChatResponse> streamed = new CompletableFuture<>();
            streaming.chat(request, new StreamingChatResponseHandler() {
                @Override
                public void onPartialResponse(String partialResponse) {
                }

                @Override
                public void onCompleteResponse(ChatResponse response) {
                    streamed.complete(response);
                }

                @Override
                public void onError(Throwable error) {
                    streamed.completeExceptionally(error);
                }
            });
            System.out.println("streaming: " + streamed.get(10, TimeUnit.SECONDS).aiMessage().text());
            CompletableFuture<Object> reactive = new CompletableFuture<>();
            streaming.chat(request).subscribe(new Flow.Subscriber<>() {
                @Override
                public void onSubscribe(Flow.Subscription subscription) {
                    subscription.request(Long.MAX_VALUE);
                }

                @Override
                public void onNext(ChatModelStreamingEvent event) {
                }

                @Override
                public void onError(Throwable throwable) {
                    reactive.completeExceptionally(throwable);
                }

                @Override
                public void onComplete() {
                    reactive.complete(null);
                }
            });
            reactive.get(10, TimeUnit.SECONDS);
            System.out.println("reactive: done");

            EmbeddingModel embedding = OpenAiEmbeddingModel.builder().baseUrl(url + "/v1").apiKey("none")
                    .modelName("text-embedding-3-small").build();
            TextSegment segment = TextSegment.from("alpha beta");
            EmbeddingRequest embeddingRequest = EmbeddingRequest.builder().input("alpha beta").build();
            embedding.embed("alpha beta");
            embedding.embed(segment);
            embedding.embedAll(List.of(segment));
            embedding.embed(embeddingRequest);
            embedding.embedAsync(embeddingRequest).get(10, TimeUnit.SECONDS);
            System.out.println("embeddings: done");

            OpenAiApi api = OpenAiApi.builder().baseUrl(url).apiKey("none").build();
            org.springframework.ai.openai.OpenAiChatModel springChat = org.springframework.ai.openai.OpenAiChatModel.builder()
                    .openAiApi(api).defaultOptions(OpenAiChatOptions.builder().model("gpt-4o").build())
                    .observationRegistry(ObservationRegistry.create()).build();
            System.out.println("spring chat: " + springChat.call(new Prompt("one two three")).getResult().getOutput().getText());
            new org.springframework.ai.openai.OpenAiEmbeddingModel(api, MetadataMode.EMBED,
                    OpenAiEmbeddingOptions.builder().model("text-embedding-3-large").build(), RetryUtils.DEFAULT_RETRY_TEMPLATE,
                    ObservationRegistry.create()).embed("alpha beta gamma");
            System.out.println("spring embedding: done");

            try {
                OpenAiChatModel.builder().baseUrl(url + "/v1").apiKey("none").modelName("unknown-model").maxRetries(0).build()
                        .chat(request);
            } catch (RuntimeException e) {
                System.out.println("unknown model: " + e.getClass().getSimpleName());
            }
        }
    }
}
