/*
 * Data of a variable aggregator node: the selectors to pick from, or, with groups enabled, one
 * list of selectors per named group.
 */
package kd.ai.nova.dflow.nodes.variable_aggregator;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import kd.ai.nova.dflow.nodes.base.BaseNodeData;

public class VariableAggregatorNodeData extends BaseNodeData {

    /**
     * Each inner list is one selector, a path into the pool, and the list order is the priority
     * order the node tries them in.
     */
    private List<List<String>> variables;

    /**
     * When advanced_settings is absent this stays null, which the node treats the same as groups
     * disabled.
     */
    @JsonProperty("advanced_settings")
    private AdvancedSettings advancedSettings;

    public List<List<String>> getVariables() {
        return variables;
    }

    public void setVariables(List<List<String>> variables) {
        this.variables = variables;
    }

    public AdvancedSettings getAdvancedSettings() {
        return advancedSettings;
    }

    public void setAdvancedSettings(AdvancedSettings advancedSettings) {
        this.advancedSettings = advancedSettings;
    }

    public static class AdvancedSettings {

        /**
         * As a primitive boolean this is false when the JSON omits group_enabled.
         */
        @JsonProperty("group_enabled")
        private boolean groupEnabled;

        /**
         * The node reads this only when groupEnabled is true and iterates it directly.
         */
        private List<Group> groups;

        public boolean isGroupEnabled() {
            return groupEnabled;
        }

        public void setGroupEnabled(boolean groupEnabled) {
            this.groupEnabled = groupEnabled;
        }

        public List<Group> getGroups() {
            return groups;
        }

        public void setGroups(List<Group> groups) {
            this.groups = groups;
        }
    }

    public static class Group {

        /**
         * The group name becomes the key of the group's entry in the node's outputs.
         */
        @JsonProperty("group_name")
        private String groupName;

        /**
         * Uses the same selector format and priority order as the top-level variables.
         */
        private List<List<String>> variables;

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public List<List<String>> getVariables() {
            return variables;
        }

        public void setVariables(List<List<String>> variables) {
            this.variables = variables;
        }
    }
}
