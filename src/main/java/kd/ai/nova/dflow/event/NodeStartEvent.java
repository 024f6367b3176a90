/*
 * Marks the start of a node run. It passes every identifier straight to NodeEvent and fixes the
 * end time at -1. The iteration run id, iteration index and retry index keep their defaults until
 * their setters are called.
 */
package kd.ai.nova.dflow.event;

public class NodeStartEvent extends NodeEvent {

    public NodeStartEvent(
            String conversationId,
            String flowType,
            String flowId,
            String flowInstanceId,
            String parentFlowInstanceId,
            String nodeInstanceId,
            String nodeDefineId,
            String previousNodeInstanceId,
            String previousNodeDefineId,
            String parentNodeInstanceId,
            String parentNodeDefineId,
            long startTime,
            Long requestId
    ) {
        // The arguments keep NodeEvent's order, with flowType before flowId, and -1 is inserted
        // between startTime and requestId as the end time.
        super(
                conversationId,
                flowType,
                flowId,
                flowInstanceId,
                parentFlowInstanceId,
                nodeInstanceId,
                nodeDefineId,
                previousNodeInstanceId,
                previousNodeDefineId,
                parentNodeInstanceId,
                parentNodeDefineId,
                startTime,
                -1,
                requestId
        );
    }
}
