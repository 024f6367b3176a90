/*
 * Small stand-in for the maker's SDK, written from the engine's callers: sends a conversation's
 * stored messages with each request and stores the new user message and the reply after it.
 */
package kd.ai.nova.chat.advisor;

import java.util.List;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.UserMessage;
import kd.ai.nova.chat.advisor.api.Advisor;
import kd.ai.nova.core.memory.ChatMemory;

public class MessageChatMemoryAdvisor implements Advisor {

    private final ChatMemory chatMemory;

    private MessageChatMemoryAdvisor(ChatMemory chatMemory) {
        this.chatMemory = chatMemory;
    }

    public static Builder builder(ChatMemory chatMemory) {
        return new Builder(chatMemory);
    }

    @Override
    public List<ChatMessage> before() {
        return chatMemory.messages();
    }

    @Override
    public void after(UserMessage userMessage, AiMessage reply) {
        chatMemory.add(userMessage);
        chatMemory.add(reply);
    }

    public static class Builder {
        private final ChatMemory chatMemory;

        private Builder(ChatMemory chatMemory) {
            this.chatMemory = chatMemory;
        }

        public MessageChatMemoryAdvisor build() {
            return new MessageChatMemoryAdvisor(chatMemory);
        }
    }
}
