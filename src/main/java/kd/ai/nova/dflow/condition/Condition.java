/*
 * One comparison of an if-else case or an edge run condition, bound by Jackson from the flow file:
 * the selector of the variable to test, the operator, the expected value (which may hold
 * {{#node.key#}} references) and an optional sub-variable condition that is carried along as is.
 */
package kd.ai.nova.dflow.condition;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class Condition {

    @JsonProperty("variable_selector")
    private List<String> variableSelector;

    @JsonProperty("comparison_operator")
    private String comparisonOperator;

    private Object value;

    @JsonProperty("sub_variable_condition")
    private Map<String, Object> subVariableCondition;

    public List<String> getVariableSelector() {
        return variableSelector;
    }

    public void setVariableSelector(List<String> variableSelector) {
        this.variableSelector = variableSelector;
    }

    public String getComparisonOperator() {
        return comparisonOperator;
    }

    public void setComparisonOperator(String comparisonOperator) {
        this.comparisonOperator = comparisonOperator;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Map<String, Object> getSubVariableCondition() {
        return subVariableCondition;
    }

    public void setSubVariableCondition(Map<String, Object> subVariableCondition) {
        this.subVariableCondition = subVariableCondition;
    }
}
