/*
 * Node data shared by iteration nodes. It adds the ID of the node where each iteration begins,
 * read from the JSON field start_node_id.
 */
package kd.ai.nova.dflow.nodes.base;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BaseIterationNodeData extends BaseNodeData {
    @JsonProperty("start_node_id")
    private String startNodeId;

    public BaseIterationNodeData() {
        super();
    }

    public String getStartNodeId() {
        return startNodeId;
    }

    public void setStartNodeId(String startNodeId) {
        this.startNodeId = startNodeId;
    }
}
