/*
 * Marks the start of a flow instance, optionally nested under a parent flow and node, with the end
 * time always set to -1. The short constructor leaves every parent field null, which describes a
 * top-level flow.
 */
package kd.ai.nova.dflow.event;

public class FlowStartEvent extends FlowEvent {

    public FlowStartEvent(String conversationId, String flowInstanceId, String parentFlowInstanceId, String parentNodeId, String parentNodeInstanceId, long startTime) {
        super(conversationId, flowInstanceId, parentFlowInstanceId, parentNodeId, parentNodeInstanceId, startTime, -1);
    }

    public FlowStartEvent(String conversationId, String flowInstanceId, long startTime) {
        super(conversationId, flowInstanceId, null, null, null, startTime, -1);
    }
}
