/*
 * Holds a node's context setting as bound by Jackson: an enabled flag and a variable selector path
 * read from the variable_selector key.
 */
package kd.ai.nova.dflow.nodes.llm;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;

/**
 * Context配置类
 */
public class ContextConfig {

    private boolean enabled;

    @JsonProperty("variable_selector")
    private List<String> variableSelector;


    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Wraps the selector so that an absent key gives an empty Optional instead of null.
     */
    public Optional<List<String>> getVariableSelector() {
        return Optional.ofNullable(variableSelector);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setVariableSelector(List<String> variableSelector) {
        this.variableSelector = variableSelector;
    }
}
