/*
 * Small stand-in for the maker's SDK, written from the engine's callers: a hook around each
 * ChatClient request.
 */
package kd.ai.nova.chat.advisor.api;

import java.util.List;

import dev.langchain4j.data.message.AiMessage;
import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.UserMessage;

public interface Advisor {

    /** Messages sent between the system message and the new user message. */
    List<ChatMessage> before();

    /** Called once the model has completed its reply to userMessage. */
    void after(UserMessage userMessage, AiMessage reply);
}
