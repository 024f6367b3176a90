/*
 * Chat memory through FlowEngine: with a caller's ChatMemoryStore registered for the LLM node's
 * model name, a conversation's earlier exchanges go to the model server on its next runs, other
 * conversations don't see them, and the store keeps at most six messages.
 */
package kd.ai.nova.dflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.UserMessage;
import kd.ai.nova.chat.ModelOptions;
import kd.ai.nova.core.store.memory.chat.ChatMemoryStore;
import kd.ai.nova.dflow.api.Response;
import kd.ai.nova.stub.StandInModelServer;

class ChatMemoryTest {

    /** What a caller writes: messages kept in a map by conversation id. */
    static class MapStore implements ChatMemoryStore {
        final Map<Object, List<ChatMessage>> messages = new HashMap<>();

        @Override
        public List<ChatMessage> getMessages(Object memoryId) {
            return messages.getOrDefault(memoryId, List.of());
        }

        @Override
        public void updateMessages(Object memoryId, List<ChatMessage> list) {
            messages.put(memoryId, new ArrayList<>(list));
        }

        @Override
        public void deleteMessages(Object memoryId) {
            messages.remove(memoryId);
        }
    }

    @Test
    void conversationHistoryGoesToTheModelAndStaysWithinSixMessages() throws Exception {
        StandInModelServer server = StandInModelServer.start();
        try {
            MapStore store = new MapStore();
            String flow = Files.readString(Path.of("example/chat-flow.yml"));
            ModelOptions options = ModelOptions.builder().baseUrl(server.baseUrl()).apiKey("test").modelName("stand-in").build();

            // system + user on the first run; the first exchange is added on the second.
            assertTrue(ask(flow, server, options, store, "c-1", "first").contains("(2 messages received)"));
            assertTrue(ask(flow, server, options, store, "c-1", "second").contains("(4 messages received)"));
            assertTrue(ask(flow, server, options, store, "c-2", "other").contains("(2 messages received)"));

            ask(flow, server, options, store, "c-1", "third");
            String answer = ask(flow, server, options, store, "c-1", "fourth");
            assertTrue(answer.contains("(8 messages received)"), answer);
            List<ChatMessage> kept = store.getMessages("c-1");
            assertEquals(6, kept.size());
            assertEquals("second (from Ada)", ((UserMessage) kept.get(0)).singleText());
            assertEquals(2, store.getMessages("c-2").size());
        } finally {
            server.close();
        }
    }

    private static String ask(String flow, StandInModelServer server, ModelOptions options, MapStore store,
            String conversationId, String query) throws Exception {
        Response response = Flows.run(Flows.request(flow, server.baseUrl())
                .conversationId(conversationId).query(query).inputs(Map.of("name", "Ada"))
                .modelOptionsConfig("chat-model", options, store).build());
        assertTrue(response.isSuccess(), response.getError());
        return response.getAnswer();
    }
}
