/*
 * Branches that start together at one node and meet again at endToNodeId (null when they never
 * meet); parentParallelId names the parallel it is nested in.
 */
package kd.ai.nova.dflow.runtime;

import java.util.UUID;

public class GraphParallel {

    private final String id = UUID.randomUUID().toString();
    private final String startFromNodeId;
    private final String parentParallelId;
    private final String endToNodeId;

    public GraphParallel(String startFromNodeId, String parentParallelId, String endToNodeId) {
        this.startFromNodeId = startFromNodeId;
        this.parentParallelId = parentParallelId;
        this.endToNodeId = endToNodeId;
    }

    public String getId() {
        return id;
    }

    public String getStartFromNodeId() {
        return startFromNodeId;
    }

    public String getParentParallelId() {
        return parentParallelId;
    }

    public String getEndToNodeId() {
        return endToNodeId;
    }
}
