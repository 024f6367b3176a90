/*
 * Stand-in model server (no LLM server can be had here): serves the OpenAI-compatible streaming
 * chat-completions endpoint on a loopback port. The reply is computed from the request received,
 * "Echo: <last user message> (<N> messages received)", and sent word by word as server-sent
 * chat-completion chunks ending with "data: [DONE]". Its threads are daemons.
 */
package kd.ai.nova.stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInModelServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;

    private StandInModelServer(HttpServer server) {
        this.server = server;
    }

    public static StandInModelServer start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/chat/completions", StandInModelServer::complete);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "stand-in-model");
            thread.setDaemon(true);
            return thread;
        }));
        // The dispatcher thread takes the daemon status of the thread that starts the server.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return new StandInModelServer(server);
    }

    /** What ModelOptions.baseUrl takes, e.g. "http://127.0.0.1:40123/v1". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    public void close() {
        server.stop(0);
    }

    /**
     * Accepts any HTTP method and ignores the API key, the request's stream flag and its sampling
     * options, always replying as a stream. The OpenAI API checks the key, and unless stream is
     * true it returns a single JSON body instead of chunks.
     */
    private static void complete(HttpExchange exchange) throws IOException {
        JsonNode request = MAPPER.readTree(exchange.getRequestBody());
        JsonNode messages = request.path("messages");
        String lastUser = "";
        for (JsonNode message : messages) {
            if ("user".equals(message.path("role").asText())) {
                JsonNode content = message.path("content");
                lastUser = content.isTextual() ? content.asText() : content.toString();
            }
        }
        String reply = "Echo: " + lastUser + " (" + messages.size() + " messages received)";
        String model = request.path("model").asText();

        exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (String piece : reply.split("(?<= )")) {
                send(out, chunk(model, Map.of("content", piece), null));
            }
            send(out, chunk(model, Map.of(), "stop"));
            out.write("data: [DONE]\n\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Map<String, Object> chunk(String model, Map<String, Object> delta, String finishReason) {
        Map<String, Object> choice = new LinkedHashMap<>();
        choice.put("index", 0);
        choice.put("delta", delta);
        choice.put("finish_reason", finishReason);
        Map<String, Object> chunk = new LinkedHashMap<>();
        chunk.put("id", "chatcmpl-stand-in");
        chunk.put("object", "chat.completion.chunk");
        chunk.put("created", System.currentTimeMillis() / 1000);
        chunk.put("model", model);
        chunk.put("choices", List.of(choice));
        return chunk;
    }

    private static void send(OutputStream out, Map<String, Object> chunk) throws IOException {
        out.write(("data: " + MAPPER.writeValueAsString(chunk) + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
