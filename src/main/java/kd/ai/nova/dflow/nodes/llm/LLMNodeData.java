/*
 * Carries an LLM node's configuration as bound by Jackson: the model settings, the prompt messages
 * from prompt_template, and a context setting.
 */
package kd.ai.nova.dflow.nodes.llm;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import kd.ai.nova.dflow.nodes.base.BaseNodeData;

/**
 * LLM节点数据
 */
public class LLMNodeData extends BaseNodeData {

    /**
     * Its name selects the client, options and memory store in ChatClientFactory, and its
     * completion params shape the request options for each call.
     */
    private ModelConfig model;

    /**
     * Each entry supplies a role and a template text; LLMNode needs this list to be non-null and
     * each role to appear only once.
     */
    @JsonProperty("prompt_template")
    private List<ChatModelMessage> promptTemplate;

    private ContextConfig context;


    public ModelConfig getModel() {
        return model;
    }

    public void setModel(ModelConfig model) {
        this.model = model;
    }

    public List<ChatModelMessage> getPromptTemplate() {
        return promptTemplate;
    }

    public void setPromptTemplate(List<ChatModelMessage> promptTemplate) {
        this.promptTemplate = promptTemplate;
    }

    public ContextConfig getContext() {
        return context;
    }

    public void setContext(ContextConfig context) {
        this.context = context;
    }
}
