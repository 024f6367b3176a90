/*
 * Data of a variable assigner node (version 2): the items it applies in order, each naming the
 * variable to change, the operation, and its operand (a selector for input type variable, else
 * the value itself).
 */
package kd.ai.nova.dflow.nodes.variable_assignment;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import kd.ai.nova.dflow.nodes.base.BaseNodeData;

public class VariableAssignerNodeData extends BaseNodeData {

    private List<Item> items;

    public List<Item> getItems() {
        return items;
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public static class Item {

        @JsonProperty("variable_selector")
        private List<String> variableSelector;

        /**
         * variable or constant.
         */
        @JsonProperty("input_type")
        private String inputType;

        private String operation;

        private Object value;

        public List<String> getVariableSelector() {
            return variableSelector;
        }

        public void setVariableSelector(List<String> variableSelector) {
            this.variableSelector = variableSelector;
        }

        public String getInputType() {
            return inputType;
        }

        public void setInputType(String inputType) {
            this.inputType = inputType;
        }

        public String getOperation() {
            return operation;
        }

        public void setOperation(String operation) {
            this.operation = operation;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
