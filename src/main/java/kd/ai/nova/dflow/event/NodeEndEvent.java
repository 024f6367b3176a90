/*
 * Marks the end of a node run. Besides NodeEvent's identifiers it carries what the run produced:
 * status, inputs, outputs, process data, execution metadata, error text and exception, the step
 * index, the node's type and title, and the request and tool contexts the log listener reads.
 * The map form leaves out the exception and the two contexts, which are not JSON data.
 */
package kd.ai.nova.dflow.event;

import java.util.Map;

import kd.ai.nova.dflow.api.RequestContext;
import kd.ai.nova.dflow.api.ToolNodeContext;
import kd.ai.nova.dflow.runtime.entities.WorkflowNodeExecutionStatus;

/**
 * Apart from the identifiers and times passed to the constructor, every field stays null, or 0 for
 * index, until its setter runs.
 */
public class NodeEndEvent extends NodeEvent {

    private WorkflowNodeExecutionStatus status;
    private Map<String, Object> outputs;
    private Map<String, Object> inputs;
    private Map<String, Object> processData;
    private Map<String, Object> executionMetadata;
    private String error;
    /**
     * Kept only as an object for listeners in the same process; toMap leaves it out.
     */
    private Exception exception;
    /**
     * A primitive, so an unset index reads as 0 rather than null.
     */
    private int index;
    private String nodeType;
    private String nodeTitle;
    /**
     * Like requestContext, this is handed to listeners as is and never copied into the map form.
     */
    private ToolNodeContext toolNodeContext;
    private RequestContext requestContext;

    /**
     * Takes only the identifiers and timing, which go straight to NodeEvent. The run's results are
     * attached afterwards through the setters, so a listener given the event before that sees
     * nulls.
     */
    public NodeEndEvent(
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
            long endTime,
            Long requestId
    ) {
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
                endTime,
                requestId
        );
    }

    public WorkflowNodeExecutionStatus getStatus() {
        return status;
    }

    public void setStatus(WorkflowNodeExecutionStatus status) {
        this.status = status;
    }

    public Map<String, Object> getOutputs() {
        return outputs;
    }

    public void setOutputs(Map<String, Object> outputs) {
        this.outputs = outputs;
    }

    public Map<String, Object> getInputs() {
        return inputs;
    }

    public void setInputs(Map<String, Object> inputs) {
        this.inputs = inputs;
    }

    public Map<String, Object> getProcessData() {
        return processData;
    }

    public void setProcessData(Map<String, Object> processData) {
        this.processData = processData;
    }

    public Map<String, Object> getExecutionMetadata() {
        return executionMetadata;
    }

    public void setExecutionMetadata(Map<String, Object> executionMetadata) {
        this.executionMetadata = executionMetadata;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getNodeTitle() {
        return nodeTitle;
    }

    public void setNodeTitle(String nodeTitle) {
        this.nodeTitle = nodeTitle;
    }

    public ToolNodeContext getToolNodeContext() {
        return toolNodeContext;
    }

    public void setToolNodeContext(ToolNodeContext toolNodeContext) {
        this.toolNodeContext = toolNodeContext;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public void setRequestContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    @Override
    protected Map<String, Object> toMap() {
        // Builds on the parent's map. put replaces any parent entry that has the same key as one
        // added here.
        Map<String, Object> map = super.toMap();
        // The status is stored as its getValue() form rather than the enum itself, and is null
        // when no status was set.
        map.put("status", status != null ? status.getValue() : null);
        map.put("inputs", inputs);
        map.put("outputs", outputs);
        // The key is camel case, processData, the same as the Java field.
        map.put("processData", processData);
        map.put("error", error);
        map.put("executionMetadata", executionMetadata);
        map.put("nodeType", nodeType);
        map.put("nodeTitle", nodeTitle);
        // Always present as a number, even when never set, because index is an int.
        map.put("index", index);
        return map;
    }
}
