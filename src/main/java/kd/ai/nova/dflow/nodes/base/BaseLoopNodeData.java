/*
 * Node data for loop nodes, adding the ID of the node where the loop body starts.
 */
package kd.ai.nova.dflow.nodes.base;

public class BaseLoopNodeData extends BaseNodeData {
    private String startNodeId;

    public BaseLoopNodeData() {
        super();
    }

    public String getStartNodeId() {
        return startNodeId;
    }

    public void setStartNodeId(String startNodeId) {
        this.startNodeId = startNodeId;
    }
}
