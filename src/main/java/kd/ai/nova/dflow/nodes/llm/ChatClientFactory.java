/*
 * Builds the ChatClient an LLM node sends its request through, from settings the RequestContext
 * holds under the model's name. getChatClient first returns a client already registered for that
 * name. Otherwise it builds one from the options chosen by getModelOptions. When a chat memory
 * store is registered for the same name, it also attaches the memory advisor made by
 * getMemoryAdvisor. Every lookup is keyed by ModelConfig.getName(), so a name with no registered
 * client falls through to building a new one.
 */
package kd.ai.nova.dflow.nodes.llm;

import java.util.HashMap;
import java.util.Map;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.chat.ModelOptions;
import kd.ai.nova.chat.advisor.MessageChatMemoryAdvisor;
import kd.ai.nova.chat.advisor.api.Advisor;
import kd.ai.nova.core.memory.ChatMemory;
import kd.ai.nova.core.memory.chat.ConversationChatMemory;
import kd.ai.nova.core.store.memory.chat.ChatMemoryStore;
import kd.ai.nova.dflow.api.RequestContext;
import kd.ai.nova.dflow.exception.FlowEngineException;

public class ChatClientFactory {

    /**
     * modelConfig must be non-null, because its name is read first. A registered client is
     * returned as it is, without adding memory or options.
     */
    public static ChatClient getChatClient(RequestContext requestContext, ModelConfig modelConfig) {
        ChatClient chatClient = requestContext.getChatClientConfig(modelConfig.getName());
        if (chatClient != null) {
            return chatClient;
        }
        // This is null when no memory store exists for this model name, and then a plain client
        // without advisors is built below.
        Advisor advisor = getMemoryAdvisor(requestContext, modelConfig);
        if (advisor != null) {
            return ChatClient
                    .builder(createModelOptions(requestContext, modelConfig))
                    .defaultAdvisors(advisor)
                    .build();
        }
        return ChatClient.builder(createModelOptions(requestContext, modelConfig)).build();
    }

    /**
     * 基于缓存构建ChatMemoryAdvisor,添加会话历史
     */
    private static Advisor getMemoryAdvisor(RequestContext requestContext, ModelConfig modelConfig) {
        // The store is looked up by the same model name as the client, so memory is attached per
        // model configuration.
        ChatMemoryStore chatMemoryStore = requestContext.getChatMemoryStoreConfig(modelConfig.getName());
        if (chatMemoryStore == null) {
            return null;
        }
        // History is kept per conversation id from the context and capped at six messages.
        ChatMemory chatMemory = ConversationChatMemory
                .builder()
                .chatMemoryStore(chatMemoryStore)
                .id(requestContext.getConversationId())
                .maxMessages(6)
                .build();
        return MessageChatMemoryAdvisor.builder(chatMemory).build();
    }

    private static ModelOptions createModelOptions(RequestContext requestContext, ModelConfig modelConfig) {
        return getModelOptions(requestContext, modelConfig);
    }

    /**
     * The options registered under modelConfig's name, else the context's default options; when
     * neither exists a FlowEngineException is thrown.
     */
    private static ModelOptions getModelOptions(RequestContext requestContext, ModelConfig modelConfig) {
        ModelOptions config = null;
        if (modelConfig != null) {
            config = requestContext.getModelOptionsConfig(modelConfig.getName());
            if (config != null) {
                return config;
            }
        }
        if (requestContext.getDefaultModelOptionsConfig() != null) {
            return requestContext.getDefaultModelOptionsConfig();
        }
        throw new FlowEngineException("modelOptions config required.");
    }

    private static Map<String, Object> getCompletionParams(ModelConfig modelConfig) {
        Map<String, Object> completionParams = new HashMap<>();
        Object frequencyPenalty = modelConfig.getCompletionParams().get("frequency_penalty");
        if (frequencyPenalty != null) {
            completionParams.put("frequencyPenalty", frequencyPenalty);
        }

        Object presencePenalty = modelConfig.getCompletionParams().get("presence_penalty");
        if (presencePenalty != null) {
            completionParams.put("presencePenalty", presencePenalty);
        }

        Object temperature = modelConfig.getCompletionParams().get("temperature");
        if (temperature != null) {
            completionParams.put("temperature", temperature);
        }

        Object topP = modelConfig.getCompletionParams().get("top_p");
        if (topP != null) {
            completionParams.put("topP", topP);
        }

        Object maxTokens = modelConfig.getCompletionParams().get("max_tokens");
        if (maxTokens != null) {
            completionParams.put("maxTokens", maxTokens);
        }
        return completionParams;
    }

}
