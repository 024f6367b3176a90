/*
 * Carries everything one workflow run needs: the flow definition, the caller's identity and query,
 * inputs, system variables, the listener, the AI model configurations and the workflow contents of
 * tool nodes. Instances are made only through Builder.build, which checks required values, fills
 * defaults into the system variables and merges the log storage's request context into extraData
 * before calling the private constructor. Most fields are final, but conversationId can be changed
 * through its setter and tool workflow contents can still be added after construction. Model
 * options lookups fall back to a "default" entry, while chat client and chat memory lookups do
 * not.
 */
package kd.ai.nova.dflow.api;

import java.util.HashMap;
import java.util.Map;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.chat.ModelOptions;
import kd.ai.nova.core.store.memory.chat.ChatMemoryStore;
import kd.ai.nova.dflow.conversation.GlobalVariableStorage;
import kd.ai.nova.dflow.log.storage.WorkflowLogStorageFactory;

/**
 * 请求上下文
 */
public class RequestContext {

    private final Long requestId;

    private final String flowId;

    private final String flowContent;

    private String conversationId;

    private String query;

    private String user;

    /**
     * Kept as the same map the builder received, not a copy; build never checks it, so it may be
     * null.
     */
    private final Map<String, Object> inputs;

    /**
     * Never null after build and always holds "user" and "query" keys, because build creates the
     * map when absent and puts those keys.
     */
    private final Map<String, Object> systemVariables;

    private final EventListener eventListener;

    /**
     * 工作流里的AI模型节点可用的配置，key:modelConfigKey, value:ModelOptions
     */
    private final ModelOptionsConfigMap modelOptionsConfigMap;

    /**
     * Holds the chat clients registered by key; build accepts a context with no chat clients as
     * long as model options are present, in which case getChatClientConfig returns null.
     */
    private final ChatClientConfigMap chatClientConfigMap;

    /**
     * Not final, so tool workflow contents keyed by provider id can be added after construction;
     * the map is the builder's own instance, so adds through either the builder or this context
     * land in the same map.
     */
    private Map<String, ToolNodeContext> toolWorkflowContents;

    /**
     * Never null after build, and it contains the entries of the log storage's request context,
     * which overwrite caller entries with the same key.
     */
    private final Map<String, Object> extraData;

    /**
     * The builder defaults this to true, so it is false only when the builder was told so
     * explicitly.
     */
    private final boolean isWorkflowLogRecord;

    private final GlobalVariableStorage globalVariableStorage;

    private RequestContext(Builder builder) {
        this.flowContent = builder.flowContent;
        this.conversationId = builder.conversationId;
        this.query = builder.query;
        this.user = builder.user;
        this.inputs = builder.inputs;
        this.systemVariables = builder.systemVariables;
        this.eventListener = builder.eventListener;
        this.modelOptionsConfigMap = builder.modelOptionsConfigMap;
        this.flowId = builder.flowId;
        this.toolWorkflowContents = builder.toolWorkflowContents;
        this.extraData = builder.extraData;
        this.requestId = builder.requestId;
        this.isWorkflowLogRecord = builder.isWorkflowLogRecord;
        this.chatClientConfigMap = builder.chatClientConfigMap;
        this.globalVariableStorage = builder.globalVariableStorage;
    }

    public boolean isWorkflowLogRecord() {
        return isWorkflowLogRecord;
    }

    public Long getRequestId() {
        return requestId;
    }

    public String getFlowId() {
        return flowId;
    }

    public String getFlowContent() {
        return flowContent;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getQuery() {
        return query;
    }

    public String getUser() {
        return user;
    }

    /**
     * The only setter on a field that build validated, so a value set here is not subject to the
     * non-blank check build applies.
     */
    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public Map<String, Object> getInputs() {
        return inputs;
    }

    public Map<String, Object> getSystemVariables() {
        return systemVariables;
    }

    public Map<String, Object> getExtraData() {
        return extraData;
    }

    public EventListener getEventListener() {
        return eventListener;
    }

    /**
     * Returns the options for configKey or, when that key has no entry, the options stored under
     * "default"; it returns null only when neither exists.
     */
    public ModelOptions getModelOptionsConfig(String configKey) {
        return modelOptionsConfigMap.getConfig(configKey);
    }

    /**
     * No default fallback here: returns null whenever no store was registered under configKey.
     */
    public ChatMemoryStore getChatMemoryStoreConfig(String configKey) {
        return modelOptionsConfigMap.getChatMemoryStoreConfig(configKey);
    }

    public ModelOptions getDefaultModelOptionsConfig() {
        return modelOptionsConfigMap.getDefaultConfig();
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Looks up the tool node context by provider id; returns null when none was added for that id.
     */
    public ToolNodeContext getToolWorkflowContent(String providerId) {
        return this.toolWorkflowContents.get(providerId);
    }

    /**
     * Creates the map on first use; a second add with the same provider id replaces the earlier
     * context.
     */
    public void addToolWorkflowContent(String providerId, ToolNodeContext content) {
        if (this.toolWorkflowContents == null) {
            this.toolWorkflowContents = new HashMap<>(1);
        }
        this.toolWorkflowContents.put(providerId, content);
    }

    public ChatClient getChatClientConfig(String chatClientKey) {
        return chatClientConfigMap.getConfig(chatClientKey);
    }

    public GlobalVariableStorage getGlobalVariableStorage() {
        return globalVariableStorage;
    }

    public static class Builder {

        private Long requestId;

        private String flowId;

        private String flowContent;

        private String conversationId;

        private String query;

        private String user;

        private Map<String, Object> inputs;

        private Map<String, Object> systemVariables;

        private EventListener eventListener;

        /**
         * 工作流里的AI模型节点可用的配置，key:modelConfigKey, value:ModelOptions
         */
        private ModelOptionsConfigMap modelOptionsConfigMap = new ModelOptionsConfigMap();

        private ChatClientConfigMap chatClientConfigMap = new ChatClientConfigMap();

        /**
         * Created eagerly, so the built context always receives a map, and this same instance is
         * what the context later reads and adds to.
         */
        private Map<String, ToolNodeContext> toolWorkflowContents = new HashMap<>(1);

        private Map<String, Object> extraData;

        private boolean isWorkflowLogRecord = true;

        private GlobalVariableStorage globalVariableStorage;

        public Builder() {
        }

        public Builder globalVariableStorage(GlobalVariableStorage globalVariableStorage) {
            this.globalVariableStorage = globalVariableStorage;
            return this;
        }

        public Builder isWorkflowLogRecord(boolean isWorkflowLogRecord) {
            this.isWorkflowLogRecord = isWorkflowLogRecord;
            return this;
        }

        public Builder requestId(Long requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder flowId(String flowId) {
            this.flowId = flowId;
            return this;
        }

        public Builder flowContent(String flowContent) {
            this.flowContent = flowContent;
            return this;
        }

        public Builder conversationId(String conversationId) {
            this.conversationId = conversationId;
            return this;
        }

        public Builder query(String query) {
            this.query = query;
            return this;
        }

        public Builder user(String user) {
            this.user = user;
            return this;
        }

        public Builder inputs(Map<String, Object> inputs) {
            this.inputs = inputs;
            return this;
        }

        public Builder systemVariables(Map<String, Object> systemVariables) {
            this.systemVariables = systemVariables;
            return this;
        }

        public Builder extraData(Map<String, Object> extraData) {
            this.extraData = extraData;
            return this;
        }

        public Builder eventListener(EventListener eventListener) {
            this.eventListener = eventListener;
            return this;
        }

        /**
         * Adds one client under key; a later call with the same key replaces it.
         */
        public Builder addChatClientConfigMap(String key, ChatClient chatClient) {
            chatClientConfigMap.setConfig(key, chatClient);
            return this;
        }

        public Builder addChatClientConfigMap(Map<String, ChatClient> configMap) {
            chatClientConfigMap.setConfigAll(configMap);
            return this;
        }

        /**
         * Stores config under the "default" key, the entry getModelOptionsConfig falls back to; it
         * also satisfies the model check in build.
         */
        public Builder defaultModelOptionsConfig(ModelOptions config) {
            modelOptionsConfigMap.addDefaultConfig(config);
            return this;
        }

        /**
         * Merges configMap into the existing entries, replacing any with equal keys, including
         * "default" if configMap contains it.
         */
        public Builder addModelOptionsConfigMap(Map<String, ModelOptions> configMap) {
            modelOptionsConfigMap.setConfigAll(configMap);
            return this;
        }

        public Builder modelOptionsConfig(String key, ModelOptions config) {
            modelOptionsConfigMap.setConfig(key, config);
            return this;
        }

        /**
         * Registers options together with the chat memory store an LLM node of that model keeps its
         * conversation history in.
         */
        public Builder modelOptionsConfig(String key, ModelOptions config, ChatMemoryStore chatMemoryStore) {
            modelOptionsConfigMap.setConfig(key, config, chatMemoryStore);
            return this;
        }

        public Builder addToolWorkflowContent(String providerId, ToolNodeContext content) {
            if (this.toolWorkflowContents == null) {
                this.toolWorkflowContents = new HashMap<>();
            }
            this.toolWorkflowContents.put(providerId, content);
            return this;
        }

        /**
         * contentMap must be non-null, since putAll is called on it directly; its entries replace
         * existing ones with the same provider id.
         */
        public Builder addToolWorkflowContentMap(Map<String, ToolNodeContext> contentMap) {
            if (this.toolWorkflowContents == null) {
                this.toolWorkflowContents = new HashMap<>();
            }
            this.toolWorkflowContents.putAll(contentMap);
            return this;
        }

        /**
         * Validates before building: requestId must be positive, and conversationId, query, user
         * and flowContent must be non-blank after trimming, otherwise IllegalArgumentException is
         * thrown. flowId and inputs are not checked.
         */
        public RequestContext build() {
            if (requestId == null || requestId <= 0) {
                throw new IllegalArgumentException("requestId cannot be null or empty");
            }
            if (conversationId == null || conversationId.trim().isEmpty()) {
                throw new IllegalArgumentException("conversationId cannot be null or empty");
            }
            if (query == null || query.trim().isEmpty()) {
                throw new IllegalArgumentException("query cannot be null or empty");
            }
            if (user == null || user.trim().isEmpty()) {
                throw new IllegalArgumentException("user cannot be null or empty");
            }
            if (flowContent == null || flowContent.trim().isEmpty()) {
                throw new IllegalArgumentException("flowContent cannot be null");
            }
            // At least one model source is required, either a model options entry (the default
            // counts) or a chat client entry; with neither, building fails.
            if ((modelOptionsConfigMap == null || modelOptionsConfigMap.configMap.isEmpty()) && (chatClientConfigMap == null || chatClientConfigMap.configMap == null || chatClientConfigMap.configMap.isEmpty())) {
                throw new IllegalArgumentException("ai model, modelOptionsConfigMap || chatClientConfigMap cannot be null");
            }
            if (systemVariables == null) {
                systemVariables = new HashMap<>(2);
            }
            // getOrDefault keeps a value the caller already supplied, e.g. systemVariables holding
            // user "u1" with builder user "u2" keeps "u1"; a caller-supplied map is modified in
            // place.
            systemVariables.put("user", systemVariables.getOrDefault("user", user));
            systemVariables.put("query", systemVariables.getOrDefault("query", query));

            // A caller-supplied map is used directly and gets the storage's request context
            // entries merged in, with storage values winning on equal keys; the storage read is
            // whatever WorkflowLogStorageFactory holds at build time.
            if (extraData == null) {
                extraData = new HashMap<>(1);
            }
            //附加上下文
            extraData.putAll(WorkflowLogStorageFactory.getStorage().getRequestContext());
            return new RequestContext(this);
        }
    }

    /**
     * Model options per config key plus an optional chat memory store per key; both maps are
     * created in the constructor, so lookups never meet a null map.
     */
    private static class ModelOptionsConfigMap {

        private Map<String, ModelOptions> configMap;

        private Map<String, ChatMemoryStore> chatMemoryStoreMap;

        public ModelOptionsConfigMap() {
            this.configMap = new HashMap<>(1);
            this.chatMemoryStoreMap = new HashMap<>(1);
        }

        public void addDefaultConfig(ModelOptions config) {
            this.configMap.put("default", config);
        }

        public ModelOptions getDefaultConfig() {
            return this.configMap.get("default");
        }

        public void setConfig(String configKey, ModelOptions config) {
            this.configMap.put(configKey, config);
        }

        /**
         * Registers options and a chat memory store under the same key, so both lookups with that
         * key find an entry.
         */
        public void setConfig(String configKey, ModelOptions config, ChatMemoryStore chatMemoryStore) {
            this.configMap.put(configKey, config);
            this.chatMemoryStoreMap.put(configKey, chatMemoryStore);
        }

        public void setConfigAll(Map<String, ModelOptions> configs) {
            this.configMap.putAll(configs);
        }

        public ModelOptions getConfig(String configKey) {
            ModelOptions config = this.configMap.get(configKey);
            if (config == null) {//未找到该 key 的配置时，使用默认配置
                config = getDefaultConfig();
            }
            return config;
        }

        public ChatMemoryStore getChatMemoryStoreConfig(String configKey) {
            return this.chatMemoryStoreMap.get(configKey);
        }
    }

    /**
     * Chat clients per key, with the map created lazily on first set, which is why build checks
     * configMap for null as well as for emptiness.
     */
    private static class ChatClientConfigMap {

        private Map<String, ChatClient> configMap;

        public void setConfig(String modelConfigKey, ChatClient config) {
            if (configMap == null) {
                configMap = new HashMap<>(1);
            }
            this.configMap.put(modelConfigKey, config);
        }

        public void setConfigAll(Map<String, ChatClient> configs) {
            if (configMap == null) {
                configMap = new HashMap<>(1);
            }
            this.configMap.putAll(configs);
        }

        /**
         * Returns null both when no client was ever added and when the key is missing; there is no
         * default entry.
         */
        public ChatClient getConfig(String modelConfigKey) {
            if (configMap == null) {
                return null;
            }
            return this.configMap.get(modelConfigKey);
        }
    }
}
