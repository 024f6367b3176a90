/*
 * One visit of a node during a run: a fresh state id (the node instance id), the node's
 * definition id, when it started, its route status and its last run result.
 */
package kd.ai.nova.dflow.runtime.entities;

import java.util.UUID;

public class RouteNodeState {

    private final String id = UUID.randomUUID().toString();
    private final String nodeId;
    private final long startAt = System.currentTimeMillis();
    private volatile RouteNodeStatus status = RouteNodeStatus.RUNNING;
    private NodeRunResult nodeRunResult;
    private String failedReason;

    public RouteNodeState(String nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * Records the final result; the route status follows the result's status.
     */
    public void setFinished(NodeRunResult runResult) {
        this.nodeRunResult = runResult;
        this.status = runResult.getStatus() == WorkflowNodeExecutionStatus.SUCCEEDED ? RouteNodeStatus.SUCCESS
                : runResult.getStatus() == WorkflowNodeExecutionStatus.FAILED ? RouteNodeStatus.FAILED
                : RouteNodeStatus.EXCEPTION;
    }

    public String getId() {
        return id;
    }

    public String getNodeId() {
        return nodeId;
    }

    public long getStartAt() {
        return startAt;
    }

    public RouteNodeStatus getStatus() {
        return status;
    }

    public void setStatus(RouteNodeStatus status) {
        this.status = status;
    }

    public NodeRunResult getNodeRunResult() {
        return nodeRunResult;
    }

    public void setNodeRunResult(NodeRunResult nodeRunResult) {
        this.nodeRunResult = nodeRunResult;
    }

    public String getFailedReason() {
        return failedReason;
    }

    public void setFailedReason(String failedReason) {
        this.failedReason = failedReason;
    }
}
