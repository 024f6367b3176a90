/*
 * The first node of a flow: outputs the caller's inputs, which the pool holds under its id.
 */
package kd.ai.nova.dflow.nodes.start;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.ai.nova.dflow.nodes.NodeType;
import kd.ai.nova.dflow.nodes.base.BaseNode;
import kd.ai.nova.dflow.runtime.Graph;
import kd.ai.nova.dflow.runtime.GraphInitParams;
import kd.ai.nova.dflow.runtime.GraphRunContext;
import kd.ai.nova.dflow.runtime.entities.GraphRuntimeState;
import kd.ai.nova.dflow.runtime.entities.NodeRunResult;
import kd.ai.nova.dflow.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.nova.dflow.variable.segment.Segment;

public class StartNode extends BaseNode<StartNodeData> {

    public StartNode(String id, Map<String, Object> config, GraphInitParams graphInitParams, Graph graph,
                     GraphRuntimeState graphRuntimeState, String previousNodeId, String threadPoolId) {
        super(NodeType.START, StartNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        Map<String, Object> inputs = new HashMap<>();
        if (nodeData.getVariables() != null) {
            nodeData.getVariables().forEach(variable -> {
                // Each declared variable is read from the pool at [this node's id, variable name],
                // where FlowRunner.createVariablePool puts the caller's inputs under the graph's
                // root node id; a declared input the caller did not send is put as null rather
                // than left out.
                Segment value = graphRuntimeState.getVariablePool().get(Arrays.asList(nodeId, variable.getVariable()));
                inputs.put(variable.getVariable(), value != null ? value.getValue() : null);
            });
        }
        // The same map is recorded as both inputs and outputs, so inputs the caller sent but the
        // node does not declare appear in neither, and a node with no declared variables yields an
        // empty map.
        return NodeRunResult.ofInputOutput(WorkflowNodeExecutionStatus.SUCCEEDED, inputs, inputs);
    }
}
