/*
 * Runs an answer node. It renders the node's answer template from the variable pool, stores the
 * full text as output "answer", and streams a message to the run. When the graph's route helper
 * holds a split route list for this node, the streamed message is rendered from that list instead.
 * The output still carries the full answer in that case.
 */
package kd.ai.nova.dflow.nodes.answer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.dflow.nodes.NodeType;
import kd.ai.nova.dflow.nodes.base.BaseNode;
import kd.ai.nova.dflow.runtime.Graph;
import kd.ai.nova.dflow.runtime.GraphInitParams;
import kd.ai.nova.dflow.runtime.GraphRunContext;
import kd.ai.nova.dflow.runtime.entities.GraphRuntimeState;
import kd.ai.nova.dflow.runtime.entities.LLMAnswerGenerateRouteHelp;
import kd.ai.nova.dflow.runtime.entities.NodeRunResult;
import kd.ai.nova.dflow.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.nova.dflow.variable.VariableSelector;
import kd.ai.nova.dflow.variable.VariableTemplateParser;

public class AnswerNode extends BaseNode<AnswerNodeData> {

    private static final NodeType NODE_TYPE = NodeType.ANSWER;

    public AnswerNode(String id, Map<String, Object> config, GraphInitParams graphInitParams,
                      Graph graph, GraphRuntimeState graphRuntimeState, String previousNodeId,
                      String threadPoolId) {
        super(NodeType.ANSWER, AnswerNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    public NodeRunResult _run(GraphRunContext graphRunContext) {
        // Null when the graph has no split routes for this node ID.
        List<GenerateRouteChunk> splitGenerateRoutes = graph.getLlmAnswerGenerateRouteHelp().getAnswerGenerateRouteMap().get(nodeId);
        List<GenerateRouteChunk> generateRoutes = LLMAnswerGenerateRouteHelp.extractGenerateRouteFromNodeData(getNodeData());
        String fullAnswer = generateAnswer(generateRoutes);
        Map<String, Object> outputs = new HashMap<>();
        outputs.put("answer", fullAnswer);
        if (splitGenerateRoutes == null) {
            emitMessage(graphRunContext, fullAnswer);
        } else {
            String splitAnswer = generateAnswer(splitGenerateRoutes);
            emitMessage(graphRunContext, splitAnswer);
        }

        return NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED, outputs);
    }


    /**
     * Keys each template variable as the node ID, a dot and the variable name, mapped to that
     * variable's value selector. For example, node "n1" with variable "x" gives "n1.x". A repeated
     * name keeps the last selector.
     */
    @Override
    protected Map<String, List<String>> _extractVariableSelectorToVariableMapping(
            Map<String, Object> graphConfig, String nodeId, AnswerNodeData nodeData) {
        VariableTemplateParser parser = new VariableTemplateParser(nodeData.getAnswer());
        List<VariableSelector> variableSelectors = parser.extractVariableSelectors();
        Map<String, List<String>> variableMapping = new HashMap<>(variableSelectors.size() * 2);
        for (VariableSelector selector : variableSelectors) {
            String fullVariableName = nodeId + "." + selector.getVariable();
            variableMapping.put(fullVariableName, selector.getValueSelector());
        }
        return variableMapping;
    }

    /**
     * Returns the same ANSWER constant that was passed to the base constructor.
     */
    @Override
    public NodeType getNodeType() {
        return NODE_TYPE;
    }
}
