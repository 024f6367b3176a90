/*
 * Keys of a node run result's metadata map.
 */
package kd.ai.nova.dflow.runtime.entities;

/**
 * The key strings are the snake_case values from getValue, such as "parallel_id", which differ
 * from the constant names, so lookups by name() would miss them.
 */
public enum NodeRunMetadataKey {
    TOTAL_TOKENS("total_tokens"),
    PARALLEL_ID("parallel_id"),
    PARALLEL_START_NODE_ID("parallel_start_node_id"),
    PARENT_PARALLEL_ID("parent_parallel_id"),
    PARENT_PARALLEL_START_NODE_ID("parent_parallel_start_node_id"),
    ERROR_STRATEGY("error_strategy"),
    ITERATION_DURATION_MAP("iteration_duration_map");

    private final String value;

    NodeRunMetadataKey(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
