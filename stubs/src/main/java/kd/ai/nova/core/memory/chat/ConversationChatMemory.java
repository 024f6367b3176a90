/*
 * Small stand-in for the maker's SDK, written from the engine's callers: the messages of one
 * conversation id, kept in a caller's ChatMemoryStore, of which only the last maxMessages stay.
 */
package kd.ai.nova.core.memory.chat;

import java.util.ArrayList;
import java.util.List;

import dev.langchain4j.data.message.ChatMessage;
import kd.ai.nova.core.memory.ChatMemory;
import kd.ai.nova.core.store.memory.chat.ChatMemoryStore;

public class ConversationChatMemory implements ChatMemory {

    private final ChatMemoryStore store;
    private final String id;
    private final int maxMessages;

    private ConversationChatMemory(Builder builder) {
        this.store = builder.chatMemoryStore;
        this.id = builder.id;
        this.maxMessages = builder.maxMessages;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public Object id() {
        return id;
    }

    @Override
    public List<ChatMessage> messages() {
        return new ArrayList<>(store.getMessages(id));
    }

    @Override
    public void add(ChatMessage message) {
        List<ChatMessage> messages = messages();
        messages.add(message);
        while (messages.size() > maxMessages) {
            messages.remove(0);
        }
        store.updateMessages(id, messages);
    }

    @Override
    public void clear() {
        store.deleteMessages(id);
    }

    public static class Builder {
        private ChatMemoryStore chatMemoryStore;
        private String id;
        private int maxMessages;

        public Builder chatMemoryStore(ChatMemoryStore chatMemoryStore) {
            this.chatMemoryStore = chatMemoryStore;
            return this;
        }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder maxMessages(int maxMessages) {
            this.maxMessages = maxMessages;
            return this;
        }

        public ConversationChatMemory build() {
            return new ConversationChatMemory(this);
        }
    }
}
