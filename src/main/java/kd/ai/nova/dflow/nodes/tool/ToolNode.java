/*
 * Runs a tool node: the flow its provider id names on the request runs in a nested engine of
 * workflow type "tool", with the node's parameters as that flow's start inputs. The tool flow's
 * outputs become output "json", and their JSON output "text".
 */
package kd.ai.nova.dflow.nodes.tool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.dflow.api.RequestContext;
import kd.ai.nova.dflow.api.ToolNodeContext;
import kd.ai.nova.dflow.exception.FlowEngineException;
import kd.ai.nova.dflow.nodes.NodeType;
import kd.ai.nova.dflow.nodes.base.BaseNode;
import kd.ai.nova.dflow.runtime.FlowRunner;
import kd.ai.nova.dflow.runtime.Graph;
import kd.ai.nova.dflow.runtime.GraphEngine;
import kd.ai.nova.dflow.runtime.GraphInitParams;
import kd.ai.nova.dflow.runtime.GraphRunContext;
import kd.ai.nova.dflow.runtime.entities.GraphRuntimeState;
import kd.ai.nova.dflow.runtime.entities.NodeRunResult;
import kd.ai.nova.dflow.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.nova.dflow.variable.VariablePool;
import kd.ai.nova.dflow.variable.segment.Segment;
import kd.ai.nova.util.JsonParser;

public class ToolNode extends BaseNode<ToolNodeData> {

    public ToolNode(String id, Map<String, Object> config, GraphInitParams graphInitParams,
                    Graph graph, GraphRuntimeState graphRuntimeState, String previousNodeId,
                    String threadPoolId) {
        super(NodeType.TOOL, ToolNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    /**
     * Parameters are resolved before the provider lookup so that a failed lookup can still record
     * them as the node's inputs.
     */
    @Override
    @SuppressWarnings("unchecked")
    public NodeRunResult _run(GraphRunContext graphRunContext) {
        String providerId = nodeData.getProviderId();
        Map<String, Object> parameters = getParameters();
        RequestContext requestContext = graphRunContext.getRunContext().getRequestContext();
        ToolNodeContext toolNodeContext = requestContext.getToolWorkflowContent(providerId);
        // An unknown provider id does not throw; the node returns a FAILED result carrying the
        // exception, its message and its simple class name.
        if (toolNodeContext == null) {
            FlowEngineException e = new FlowEngineException("Tool provider " + providerId + " not found");
            NodeRunResult result = NodeRunResult.error(WorkflowNodeExecutionStatus.FAILED, e, e.getMessage(),
                    e.getClass().getSimpleName());
            result.setInputs(parameters);
            return result;
        }
        // The log listener files the tool flow's node logs under this id.
        toolNodeContext.setParentNodeInstanceId(nodeInstanceId);

        // The tool flow's YAML goes through the same parser as a main flow, and its "graph" map is
        // passed both to Graph.init and to the engine.
        Map<String, Object> graphMap = (Map<String, Object>) FlowRunner.parseWorkflow(toolNodeContext.getYamlContext()).get("graph");
        Graph toolGraph = Graph.init(graphMap);
        // The tool flow gets a new pool holding the request's system variables and the resolved
        // parameters under the tool graph's root node id, so it cannot read the calling flow's
        // node outputs.
        VariablePool pool = FlowRunner.createVariablePool(requestContext.getSystemVariables(), toolGraph.getRootNodeId(), parameters);
        // The nested engine runs at one call depth deeper than this node and on the same thread
        // pool id.
        GraphEngine engine = new GraphEngine("tool", providerId, userId, workflowCallDepth + 1, toolGraph, graphMap,
                pool, Integer.MAX_VALUE, Integer.MAX_VALUE, threadPoolId);
        // The tool flow's nodes sit under this node, not in an iteration.
        engine.run(graphRunContext.derive(engine, this, null, 0));

        // "json" holds the tool flow's outputs map itself, and "text" holds that map serialized by
        // JsonParser.toJson.
        Map<String, Object> toolOutputs = engine.getGraphRuntimeState().getOutputs();
        Map<String, Object> outputs = new HashMap<>();
        outputs.put("json", toolOutputs);
        outputs.put("text", JsonParser.toJson(toolOutputs));
        return NodeRunResult.ofInputOutput(WorkflowNodeExecutionStatus.SUCCEEDED, parameters, outputs);
    }

    /**
     * Each parameter keeps its tool parameter name as its key. A "variable" value is a selector
     * list that is looked up in the calling flow's pool and gives null when absent. A "mixed"
     * value is rendered as a template. Any other type, constant included, passes its value as it
     * is. With no tool_parameters the map is empty.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<>();
        if (nodeData.getToolParameters() == null) {
            return parameters;
        }
        VariablePool pool = graphRuntimeState.getVariablePool();
        for (Map.Entry<String, ToolNodeData.ToolParameter> entry : nodeData.getToolParameters().entrySet()) {
            ToolNodeData.ToolParameter parameter = entry.getValue();
            Object value = parameter.getValue();
            if ("variable".equals(parameter.getType())) {
                Segment segment = pool.get((List<String>) value);
                value = segment != null ? segment.getValue() : null;
            } else if ("mixed".equals(parameter.getType())) {
                // String.valueOf turns a null value into the text "null", which is then rendered
                // as the template.
                value = pool.convertTemplate(String.valueOf(value));
            }
            parameters.put(entry.getKey(), value);
        }
        return parameters;
    }
}
