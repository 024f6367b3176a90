/*
 * An edge of the graph; a null run condition means it is always followed.
 */
package kd.ai.nova.dflow.runtime;

import kd.ai.nova.dflow.condition.RunCondition;

public class GraphEdge {

    private final String sourceNodeId;
    private final String targetNodeId;
    private final RunCondition runCondition;

    public GraphEdge(String sourceNodeId, String targetNodeId, RunCondition runCondition) {
        this.sourceNodeId = sourceNodeId;
        this.targetNodeId = targetNodeId;
        this.runCondition = runCondition;
    }

    public String getSourceNodeId() {
        return sourceNodeId;
    }

    public String getTargetNodeId() {
        return targetNodeId;
    }

    public RunCondition getRunCondition() {
        return runCondition;
    }
}
