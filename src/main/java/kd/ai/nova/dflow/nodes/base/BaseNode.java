/*
 * Base for every workflow node. The constructor copies run-wide settings from the graph init
 * params and parses the node's typed data from its config. run wraps the subclass's _run so that
 * any exception becomes a FAILED result instead of escaping. Subclasses call emitMessage to
 * stream text to the run and generateAnswer to render route chunks against the variable pool in
 * the graph runtime state. The error-handling checks combine the node's data with the type lists
 * in NodeType.
 */
package kd.ai.nova.dflow.nodes.base;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.nova.dflow.event.MessageEvent;
import kd.ai.nova.dflow.exception.FlowEngineException;
import kd.ai.nova.dflow.nodes.NodeType;
import kd.ai.nova.dflow.nodes.answer.GenerateRouteChunk;
import kd.ai.nova.dflow.nodes.answer.TextGenerateRouteChunk;
import kd.ai.nova.dflow.nodes.answer.VarGenerateRouteChunk;
import kd.ai.nova.dflow.runtime.Graph;
import kd.ai.nova.dflow.runtime.GraphInitParams;
import kd.ai.nova.dflow.runtime.GraphRunContext;
import kd.ai.nova.dflow.runtime.entities.GraphRuntimeState;
import kd.ai.nova.dflow.runtime.entities.NodeRunResult;
import kd.ai.nova.dflow.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.nova.dflow.variable.segment.Segment;
import kd.ai.nova.util.JsonParser;

public abstract class BaseNode<GenericNodeData extends BaseNodeData> {

    protected final Class<GenericNodeData> nodeDataClass;
    protected final NodeType nodeType;
    /**
     * Instance ID passed in by the caller. It is kept apart from nodeId, which comes from the
     * config's "id" entry, and emitted messages carry both.
     */
    protected final String nodeInstanceId;
    protected final String workflowType;
    protected final String workflowId;
    protected final Map<String, Object> graphConfig;
    protected final String userId;
    protected final int workflowCallDepth;
    protected final Graph graph;
    protected final GraphRuntimeState graphRuntimeState;
    protected final String previousNodeId;
    protected final String threadPoolId;
    protected final String nodeId;
    protected final GenericNodeData nodeData;

    @SuppressWarnings("unchecked")
    public BaseNode(
            NodeType nodeType,
            Class nodeDataClass,
            String id,
            Map<String, Object> config,
            GraphInitParams graphInitParams,
            Graph graph,
            GraphRuntimeState graphRuntimeState,
            String previousNodeId,
            String threadPoolId) {

        this.nodeDataClass = nodeDataClass;
        this.nodeType = nodeType;
        this.nodeInstanceId = id;
        this.workflowType = graphInitParams.getWorkflowType();
        this.workflowId = graphInitParams.getWorkflowId();
        this.graphConfig = graphInitParams.getGraphConfig();
        this.userId = graphInitParams.getUserId();
        this.workflowCallDepth = graphInitParams.getCallDepth();
        this.graph = graph;
        this.graphRuntimeState = graphRuntimeState;
        this.previousNodeId = previousNodeId;
        this.threadPoolId = threadPoolId;
        // A missing "id" throws IllegalArgumentException before any data parsing. A non-string ID
        // such as 7 becomes "7".
        this.nodeId = Optional.ofNullable(config.get("id"))
                .map(Object::toString)
                .orElseThrow(() -> new IllegalArgumentException("Node ID is required."));

        // Any failure while converting config "data" into the given data class is rethrown as
        // RuntimeException, so no node is built with bad data.
        try {
            this.nodeData = (GenericNodeData) BaseNodeData.fromData(
                    (Map<String, Object>) config.get("data"),
                    nodeDataClass);
        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize node data", e);
        }
    }

    protected abstract NodeRunResult _run(GraphRunContext graphRunContext);

    /**
     * Catches Exception but not Error. A failure becomes status FAILED with the localized message
     * as its error and outputs {"output": {"error": ...}}, where the error text is the JSON stack
     * trace followed directly by the localized message.
     */
    public NodeRunResult run(GraphRunContext graphRunContext) {
        try {
            return _run(graphRunContext);
        } catch (Exception e) {
            NodeRunResult result = NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.FAILED,
                    Collections.singletonMap("output", Collections.singletonMap("error", JsonParser.toJson(e.getStackTrace()) + e.getLocalizedMessage())));
            result.setError(e.getLocalizedMessage());
            return result;
        }
    }

    protected void emitMessage(GraphRunContext graphRunContext, String content) {
        // The event names the conversation, the root engine's flow instance, the node type string
        // and both node IDs.
        MessageEvent event = new MessageEvent(
                graphRunContext.getRunContext().getConversationId(),
                graphRunContext.getRootGraphEngine().getFlowInstanceId(),
                nodeType.getValue(), nodeInstanceId, nodeId, content);
        try {
            // The event is queued for streaming before listeners are fired. put may block, and an
            // interruption is rethrown as FlowEngineException, so fireEvent is then skipped.
            graphRunContext.getRunContext().getStreamMessageQueue().put(event);
        } catch (InterruptedException e) {
            throw new FlowEngineException(e);
        }
        graphRunContext.getRunContext().fireEvent(event);
    }

    /**
     * Concatenates chunks in order. VAR chunks resolve their selector in the variable pool and
     * append its markdown, and all other chunks are cast to text chunks. For example, [text "Hi ",
     * var ["n1","name"]] gives "Hi " plus that variable's markdown, or just "Hi " when the pool
     * holds nothing for it.
     */
    protected String generateAnswer(List<GenerateRouteChunk> generateRoutes) {
        StringBuilder answerBuilder = new StringBuilder();
        for (GenerateRouteChunk part : generateRoutes) {
            if (part.getType() == GenerateRouteChunk.ChunkType.VAR) {
                VarGenerateRouteChunk varPart = (VarGenerateRouteChunk) part;
                List<String> valueSelector = varPart.getValueSelector();
                Segment variable = getGraphRuntimeState().getVariablePool().get(valueSelector);
                if (variable != null) {
                    answerBuilder.append(variable.getMarkdown());
                }
            } else {
                TextGenerateRouteChunk textPart = (TextGenerateRouteChunk) part;
                answerBuilder.append(textPart.getText());
            }
        }
        return answerBuilder.toString();
    }

    public Map<String, List<String>> extractVariableSelectorToVariableMapping(
            Map<String, Object> graphConfig, Map<String, Object> config) {
        // Reads the ID from the given config rather than this node's field, so the method works
        // for any node config.
        String nodeId = Optional.ofNullable(config.get("id"))
                .map(Object::toString)
                .orElseThrow(() -> new IllegalArgumentException("Node ID is required."));

        try {
            // Builds a fresh data object from "data" as the constructor does, using an empty map
            // when "data" is absent; a failure is wrapped below.
            GenericNodeData nodeData = BaseNodeData.fromData((Map<String, Object>) config.getOrDefault("data", new HashMap<>()), nodeDataClass);
            return _extractVariableSelectorToVariableMapping(graphConfig, nodeId, nodeData);
        } catch (Exception e) {
            throw new RuntimeException("Failed to extract variable mapping", e);
        }
    }

    /**
     * Hook for subclasses; the default reports no variable references.
     */
    protected Map<String, List<String>> _extractVariableSelectorToVariableMapping(Map<String, Object> graphConfig, String nodeId, GenericNodeData nodeData) {
        return new HashMap<>();
    }

    /**
     * Static, so subclasses can only hide it. Every filter value yields an empty map.
     */
    public static Map<String, Object> getDefaultConfig(Map<String, Object> filters) {
        return new HashMap<>();
    }

    public NodeType getNodeType() {
        return nodeType;
    }

    public GenericNodeData getNodeData() {
        return nodeData;
    }

    public Graph getGraph() {
        return graph;
    }

    /**
     * True only when the node data names an error strategy and the type is in
     * CONTINUE_ON_ERROR_NODE_TYPES. For example, an IF_ELSE node with a strategy still returns
     * false.
     */
    public boolean shouldContinueOnError() {
        return nodeData.getErrorStrategy() != null && NodeType.CONTINUE_ON_ERROR_NODE_TYPES.contains(nodeType);
    }

    /**
     * Expects the retry config to be present. Retrying needs that config enabled and the type in
     * RETRY_ON_ERROR_NODE_TYPES.
     */
    public boolean shouldRetry() {
        return nodeData.getRetryConfig().isRetryEnabled() && NodeType.RETRY_ON_ERROR_NODE_TYPES.contains(nodeType);
    }

    public Class<GenericNodeData> getNodeDataClass() {
        return nodeDataClass;
    }

    public String getNodeInstanceId() {
        return nodeInstanceId;
    }

    public String getWorkflowType() {
        return workflowType;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public Map<String, Object> getGraphConfig() {
        return graphConfig;
    }

    public String getUserId() {
        return userId;
    }

    public int getWorkflowCallDepth() {
        return workflowCallDepth;
    }

    public GraphRuntimeState getGraphRuntimeState() {
        return graphRuntimeState;
    }

    public String getPreviousNodeId() {
        return previousNodeId;
    }

    public String getThreadPoolId() {
        return threadPoolId;
    }

    public String getNodeId() {
        return nodeId;
    }
}
