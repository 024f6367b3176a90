/*
 * Small stand-in for the maker's SDK, written from the engine's callers: a conversation's
 * messages, as langchain4j's ChatMemory.
 */
package kd.ai.nova.core.memory;

public interface ChatMemory extends dev.langchain4j.memory.ChatMemory {
}
