/*
 * Stand-in for the LLM endpoint that LangChain4j and Spring AI call (an OpenAI-compatible HTTP API,
 * which cannot be reached here). A small server on 127.0.0.1 that computes each answer from the
 * request it gets:
 *   POST /v1/chat/completions  the reply is "echo: " followed by the text of the last user message;
 *                              with "stream": true it is sent as SSE chunks, one per word, then a
 *                              usage chunk when stream_options.include_usage is set, then [DONE]
 *   POST /v1/embeddings        one vector per input string ("input" is a string or an array): entry i
 *                              counts the characters whose code is i modulo the dimension ("dimensions"
 *                              from the request, else 8), scaled to length 1
 * Tokens are whitespace-separated words: prompt tokens are the words of all messages (or inputs),
 * completion tokens the words of the reply. A model whose name starts with "unknown" gets 404 with an
 * OpenAI-style error. LangChain4j takes baseUrl() + "/v1" as its base URL, Spring AI baseUrl().
 * Run alone: java stubs/llm/java/com/zendeno/stubs/llm/LlmStandIn.java [port]
 */
package com.zendeno.stubs.llm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class LlmStandIn implements AutoCloseable {
    private static final int DEFAULT_DIMENSION = 8;

    private final HttpServer server;

    private LlmStandIn(HttpServer server) {
        this.server = server;
    }

    /**
     * Starts the server on the given loopback port (0 for a free one).
     */
    public static LlmStandIn start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        LlmStandIn standIn = new LlmStandIn(server);
        server.createContext("/v1/chat/completions", exchange -> standIn.handle(exchange, true));
        server.createContext("/v1/embeddings", exchange -> standIn.handle(exchange, false));
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "llm-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return standIn;
    }

    public static void main(String[] args) throws IOException {
        LlmStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(standIn.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, boolean chat) throws IOException {
        try {
            Map<?, ?> request = (Map<?, ?>)new Json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
            String model = String.valueOf(request.get("model"));
            if (model.startsWith("unknown")) {
                send(exchange, 404, error("The model `" + model + "` does not exist", "model_not_found"));
            } else if (chat) {
                chat(exchange, request, model);
            } else {
                embeddings(exchange, request, model);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, error("Bad request: " + e, null));
        } finally {
            exchange.close();
        }
    }

    private void chat(HttpExchange exchange, Map<?, ?> request, String model) throws IOException {
        int promptTokens = 0;
        String lastUser = "";
        for (Object message : (List<?>)request.get("messages")) {
            String text = text(((Map<?, ?>)message).get("content"));
            promptTokens += words(text);
            if ("user".equals(((Map<?, ?>)message).get("role"))) {
                lastUser = text;
            }
        }
        String reply = ("echo: " + lastUser).strip();
        Map<String, Object> usage = usage(promptTokens, words(reply));
        String id = "chatcmpl-" + Integer.toHexString(reply.hashCode());
        if (!Boolean.TRUE.equals(request.get("stream"))) {
            Map<String, Object> choice = map("index", 0, "message", map("role", "assistant", "content", reply), "finish_reason", "stop");
            send(exchange, 200, map("id", id, "object", "chat.completion", "created", now(), "model", model,
                    "choices", List.of(choice), "usage", usage));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        String[] parts = reply.split(" ");
        for (int i = 0; i < parts.length; i++) {
            Map<String, Object> delta = map("content", i == 0 ? parts[i] : " " + parts[i]);
            if (i == 0) {
                delta.put("role", "assistant");
            }
            event(out, chunk(id, model, List.of(map("index", 0, "delta", delta, "finish_reason", null))));
        }
        event(out, chunk(id, model, List.of(map("index", 0, "delta", map(), "finish_reason", "stop"))));
        if (request.get("stream_options") instanceof Map<?, ?> options && Boolean.TRUE.equals(options.get("include_usage"))) {
            Map<String, Object> last = chunk(id, model, List.of());
            last.put("usage", usage);
            event(out, last);
        }
        out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private void embeddings(HttpExchange exchange, Map<?, ?> request, String model) throws IOException {
        Object input = request.get("input");
        List<?> inputs = input instanceof List<?> list ? list : List.of(input);
        int dimension = request.get("dimensions") instanceof Number number ? number.intValue() : DEFAULT_DIMENSION;
        List<Object> data = new ArrayList<>();
        int tokens = 0;
        for (int i = 0; i < inputs.size(); i++) {
            String text = String.valueOf(inputs.get(i));
            tokens += words(text);
            double[] counts = new double[dimension];
            text.chars().forEach(c -> counts[c % dimension]++);
            double length = Math.sqrt(Arrays.stream(counts).map(x -> x * x).sum());
            List<Object> vector = new ArrayList<>();
            for (double count : counts) {
                vector.add(length == 0 ? 0.0 : count / length);
            }
            data.add(map("object", "embedding", "index", i, "embedding", vector));
        }
        send(exchange, 200, map("object", "list", "data", data, "model", model, "usage", map("prompt_tokens", tokens, "total_tokens", tokens)));
    }

    /**
     * The text of a message's content: a string, or an array of parts whose "text" entries are joined.
     */
    private static String text(Object content) {
        if (content instanceof List<?> parts) {
            StringBuilder text = new StringBuilder();
            for (Object part : parts) {
                if (part instanceof Map<?, ?> map && map.get("text") != null) {
                    text.append(text.isEmpty() ? "" : " ").append(map.get("text"));
                }
            }
            return text.toString();
        }
        return content == null ? "" : content.toString();
    }

    private static int words(String text) {
        String stripped = text.strip();
        return stripped.isEmpty() ? 0 : stripped.split("\\s+").length;
    }

    private static Map<String, Object> usage(int prompt, int completion) {
        return map("prompt_tokens", prompt, "completion_tokens", completion, "total_tokens", prompt + completion);
    }

    private static Map<String, Object> chunk(String id, String model, List<?> choices) {
        return map("id", id, "object", "chat.completion.chunk", "created", now(), "model", model, "choices", choices);
    }

    private static Map<String, Object> error(String message, String code) {
        return map("error", map("message", message, "type", "invalid_request_error", "param", null, "code", code));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String)keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static void event(OutputStream out, Object json) throws IOException {
        out.write(("data: " + Json.write(json) + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private static void send(HttpExchange exchange, int status, Object json) throws IOException {
        byte[] bytes = Json.write(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /**
     * A small JSON reader (objects to maps, arrays to lists, numbers to Long or Double) and writer.
     */
    private static class Json {
        private final String text;
        private int pos;

        Json(String text) {
            this.text = text;
        }

        Object value() {
            char c = skip();
            if (c == '{' || c == '[') {
                Map<String, Object> map = new LinkedHashMap<>();
                List<Object> list = new ArrayList<>();
                char close = c == '{' ? '}' : ']';
                pos++;
                while (skip() != close) {
                    if (c == '{') {
                        String key = string();
                        expect(':');
                        map.put(key, value());
                    } else {
                        list.add(value());
                    }
                    if (skip() == ',') {
                        pos++;
                    }
                }
                pos++;
                return c == '{' ? map : list;
            } else if (c == '"') {
                return string();
            }
            int start = pos;
            while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
                pos++;
            }
            String word = text.substring(start, pos);
            return switch (word) {
                case "true" -> true;
                case "false" -> false;
                case "null" -> null;
                default -> word.matches("-?\\d+") ? (Object)Long.parseLong(word) : (Object)Double.parseDouble(word);
            };
        }

        private String string() {
            expect('"');
            StringBuilder s = new StringBuilder();
            for (char c = text.charAt(pos++); c != '"'; c = text.charAt(pos++)) {
                if (c == '\\' && text.charAt(pos) == 'u') {
                    s.append((char)Integer.parseInt(text.substring(pos + 1, pos + 5), 16));
                    pos += 5;
                } else if (c == '\\') {
                    c = text.charAt(pos++);
                    s.append("btnfr".indexOf(c) < 0 ? c : "\b\t\n\f\r".charAt("btnfr".indexOf(c)));
                } else {
                    s.append(c);
                }
            }
            return s.toString();
        }

        private char skip() {
            while (Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            return text.charAt(pos);
        }

        private void expect(char c) {
            if (skip() != c) {
                throw new IllegalArgumentException("'" + c + "' expected at " + pos);
            }
            pos++;
        }

        static String write(Object value) {
            if (value instanceof Map<?, ?> map) {
                StringBuilder s = new StringBuilder("{");
                map.forEach((key, item) -> s.append(s.length() > 1 ? "," : "").append(write(key)).append(':').append(write(item)));
                return s.append('}').toString();
            } else if (value instanceof List<?> list) {
                StringBuilder s = new StringBuilder("[");
                list.forEach(item -> s.append(s.length() > 1 ? "," : "").append(write(item)));
                return s.append(']').toString();
            } else if (value instanceof String string) {
                StringBuilder s = new StringBuilder("\"");
                for (char c : string.toCharArray()) {
                    if (c == '"' || c == '\\') {
                        s.append('\\').append(c);
                    } else if (c < 0x20) {
                        s.append(String.format("\\u%04x", (int)c));
                    } else {
                        s.append(c);
                    }
                }
                return s.append('"').toString();
            }
            return String.valueOf(value);
        }
    }
}
