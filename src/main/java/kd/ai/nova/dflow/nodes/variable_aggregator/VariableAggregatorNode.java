/*
 * Runs a variable aggregator node: output "output" is the value of the first listed variable the
 * pool holds (typically the one branch that ran). With groups enabled, each group gives
 * {group_name: {output: value}}.
 */
package kd.ai.nova.dflow.nodes.variable_aggregator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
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

public class VariableAggregatorNode extends BaseNode<VariableAggregatorNodeData> {

    public VariableAggregatorNode(String id, Map<String, Object> config, GraphInitParams graphInitParams,
                                  Graph graph, GraphRuntimeState graphRuntimeState, String previousNodeId,
                                  String threadPoolId) {
        super(NodeType.VARIABLE_AGGREGATOR, VariableAggregatorNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    /**
     * Group mode applies only when advanced settings exist and group_enabled is true; otherwise
     * the top-level variables are used even if groups are configured.
     */
    @Override
    public NodeRunResult _run(GraphRunContext graphRunContext) {
        Map<String, Object> outputs = new HashMap<>();
        VariableAggregatorNodeData.AdvancedSettings settings = nodeData.getAdvancedSettings();
        if (settings != null && settings.isGroupEnabled()) {
            for (VariableAggregatorNodeData.Group group : settings.getGroups()) {
                // Each group's entry is keyed by its name and wraps its value under "output"; for
                // example, groups "a" and "b" give {a: {output: …}, b: {output: …}}. A later group
                // with the same name replaces an earlier one in the HashMap.
                outputs.put(group.getGroupName(), Collections.singletonMap("output", firstPresent(group.getVariables())));
            }
        } else {
            outputs.put("output", firstPresent(nodeData.getVariables()));
        }
        return NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED, outputs);
    }

    /**
     * Selectors are tried in listed order, and one whose segment is missing or holds null is
     * skipped. For example, [[llm1, text], [llm2, text]] where only llm2 ran gives llm2's text.
     * When none matches, the result is null, so the output key is still present with a null value.
     */
    private Object firstPresent(List<List<String>> selectors) {
        for (List<String> selector : selectors) {
            Segment segment = graphRuntimeState.getVariablePool().get(selector);
            if (segment != null && segment.getValue() != null) {
                return segment.getValue();
            }
        }
        return null;
    }
}
