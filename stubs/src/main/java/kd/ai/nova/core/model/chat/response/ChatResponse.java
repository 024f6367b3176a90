/*
 * Small stand-in for the maker's SDK, written from the engine's callers: one streamed piece of a
 * model reply.
 */
package kd.ai.nova.core.model.chat.response;

public class ChatResponse {

    private final Message aiMessage;

    public ChatResponse(String text) {
        this.aiMessage = new Message(text);
    }

    public Message aiMessage() {
        return aiMessage;
    }

    public static class Message {
        private final String text;

        public Message(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }

        public String text() {
            return text;
        }
    }
}
