/*
 * A named reference to a pool value: the variable name and the selector [node id, key, ...].
 */
package kd.ai.nova.dflow.variable;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VariableSelector {

    /**
     * For template references this holds the reference with its hashes, such as #start.name#, not
     * a bare name.
     */
    private String variable;

    /**
     * Jackson reads and writes this field as value_selector, while variable keeps its own name;
     * the no-argument constructor and the setters let Jackson build the object.
     */
    @JsonProperty("value_selector")
    private List<String> valueSelector;

    public VariableSelector() {
    }

    public VariableSelector(String variable, List<String> valueSelector) {
        this.variable = variable;
        this.valueSelector = valueSelector;
    }

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }

    public List<String> getValueSelector() {
        return valueSelector;
    }

    public void setValueSelector(List<String> valueSelector) {
        this.valueSelector = valueSelector;
    }
}
