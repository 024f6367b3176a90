/*
 * Data of a tool node: the provider id naming the tool flow, and the parameters handed to that
 * flow's start node. A parameter is a selector list (variable), a template (mixed) or a value as
 * is (constant).
 */
package kd.ai.nova.dflow.nodes.tool;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

import kd.ai.nova.dflow.nodes.base.BaseNodeData;

public class ToolNodeData extends BaseNodeData {

    @JsonProperty("provider_id")
    private String providerId;

    @JsonProperty("tool_parameters")
    private Map<String, ToolParameter> toolParameters;

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
    }

    public Map<String, ToolParameter> getToolParameters() {
        return toolParameters;
    }

    public void setToolParameters(Map<String, ToolParameter> toolParameters) {
        this.toolParameters = toolParameters;
    }

    public static class ToolParameter {

        /**
         * mixed, variable or constant.
         */
        private String type;

        private Object value;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public Object getValue() {
            return value;
        }

        public void setValue(Object value) {
            this.value = value;
        }
    }
}
