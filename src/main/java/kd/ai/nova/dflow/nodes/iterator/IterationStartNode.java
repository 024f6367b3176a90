/*
 * Node type that does no work of its own: running it always yields only a succeeded status,
 * whatever its context or data.
 */
package kd.ai.nova.dflow.nodes.iterator;

import java.util.Map;

import kd.ai.nova.dflow.nodes.NodeType;
import kd.ai.nova.dflow.nodes.base.BaseNode;
import kd.ai.nova.dflow.runtime.Graph;
import kd.ai.nova.dflow.runtime.GraphInitParams;
import kd.ai.nova.dflow.runtime.GraphRunContext;
import kd.ai.nova.dflow.runtime.entities.GraphRuntimeState;
import kd.ai.nova.dflow.runtime.entities.NodeRunResult;
import kd.ai.nova.dflow.runtime.entities.WorkflowNodeExecutionStatus;

public class IterationStartNode extends BaseNode<IterationStartNodeData> {
    public IterationStartNode(String id, Map<String, Object> config, GraphInitParams graphInitParams, Graph graph, GraphRuntimeState graphRuntimeState, String previousNodeId, String threadPoolId) {
        super(NodeType.ITERATION_START, IterationStartNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    /**
     * Ignores both the run context and the node data.
     */
    @Override
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        return NodeRunResult.ofSimple(WorkflowNodeExecutionStatus.SUCCEEDED);
    }
}
