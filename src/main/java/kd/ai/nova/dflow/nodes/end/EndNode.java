/*
 * The last node of a flow: outputs the values its outputs name, which are also the flow's outputs.
 */
package kd.ai.nova.dflow.nodes.end;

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

public class EndNode extends BaseNode<EndNodeData> {

    public EndNode(String id, Map<String, Object> config, GraphInitParams graphInitParams, Graph graph,
                   GraphRuntimeState graphRuntimeState, String previousNodeId, String threadPoolId) {
        super(NodeType.END, EndNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    /**
     * Reads each declared output from the variable pool, then publishes the results to the run
     * state.
     */
    @Override
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        Map<String, Object> outputs = new HashMap<>();
        if (nodeData.getOutputs() != null) {
            nodeData.getOutputs().forEach(output -> {
                Segment value = graphRuntimeState.getVariablePool().get(output.getValueSelector());
                // A selector with no value in the pool still yields its name, mapped to null.
                outputs.put(output.getVariable(), value != null ? value.getValue() : null);
            });
        }
        // The values are merged into the run state's shared outputs map, so an existing entry with
        // the same key is overwritten.
        graphRuntimeState.getOutputs().putAll(outputs);
        // The same map is reported as both the node's inputs and its outputs, so each end-node
        // result shows what it published.
        return NodeRunResult.ofInputOutput(WorkflowNodeExecutionStatus.SUCCEEDED, outputs, outputs);
    }
}
