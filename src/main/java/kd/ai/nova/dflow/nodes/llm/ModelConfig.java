/*
 * An LLM node's model: the name its options, client and memory store are registered under, and
 * the completion parameters of each request.
 */
package kd.ai.nova.dflow.nodes.llm;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ModelConfig {

    private String name;

    @JsonProperty("completion_params")
    private Map<String, Object> completionParams;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, Object> getCompletionParams() {
        return completionParams;
    }

    public void setCompletionParams(Map<String, Object> completionParams) {
        this.completionParams = completionParams;
    }
}
