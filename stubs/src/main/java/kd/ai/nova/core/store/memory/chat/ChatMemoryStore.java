/*
 * Small stand-in for the maker's SDK, written from the engine's callers: where a conversation's
 * messages are kept. The library's caller implements it (getMessages, updateMessages and
 * deleteMessages by memory id), exactly as langchain4j's ChatMemoryStore.
 */
package kd.ai.nova.core.store.memory.chat;

public interface ChatMemoryStore extends dev.langchain4j.store.memory.chat.ChatMemoryStore {
}
