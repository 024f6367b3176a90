/*
 * View of a NodeLog handed to callers by FlowLogProvider: ids as strings and the execution
 * metadata parsed back into a map.
 */
package kd.ai.nova.dflow.log.model;

import java.util.Map;

/**
 * There are no tenant, app, workflow type, provider, previous node instance, parent flow instance
 * or parent node instance fields here, so those NodeLog values never reach callers through this
 * view.
 */
public class NodeLogVo {

    /**
     * Holds the text form of NodeLog's numeric id.
     */
    private String id;
    /**
     * Holds text, although ChatExample looks logs up with a long request id, so comparisons need a
     * conversion.
     */
    private String requestId;
    private String workflowId;
    private String conversationId;
    private String workflowRunId;
    /**
     * Nullable like NodeLog's index; unboxing a null throws.
     */
    private Integer index;
    private String nodeId;
    private String nodeInstanceId;
    private String nodeType;
    private String title;
    /**
     * Inputs, processData and outputs stay JSON text here. Only executionMetadata comes back as a
     * map.
     */
    private String inputs;
    private String processData;
    private String outputs;
    private String status;
    private String error;
    /**
     * Primitive times read 0 when never set.
     */
    private long elapsedTime;
    private long startTime;
    private long endTime;
    private String previousNodeDefineId;
    private String parentNodeDefineId;
    private String iterationRunId;
    /**
     * iterationIndex and retryIndex may both be null.
     */
    private Integer iterationIndex;
    private Integer retryIndex;
    /**
     * Unlike the text fields above, this holds parsed data, keyed by the JSON field names.
     */
    private Map<String, Object> executionMetadata;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
    }

    public String getWorkflowRunId() {
        return workflowRunId;
    }

    public void setWorkflowRunId(String workflowRunId) {
        this.workflowRunId = workflowRunId;
    }

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeInstanceId() {
        return nodeInstanceId;
    }

    public void setNodeInstanceId(String nodeInstanceId) {
        this.nodeInstanceId = nodeInstanceId;
    }

    public String getNodeType() {
        return nodeType;
    }

    public void setNodeType(String nodeType) {
        this.nodeType = nodeType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Returns text; a caller must parse it before reading single values.
     */
    public String getInputs() {
        return inputs;
    }

    public void setInputs(String inputs) {
        this.inputs = inputs;
    }

    public String getProcessData() {
        return processData;
    }

    public void setProcessData(String processData) {
        this.processData = processData;
    }

    /**
     * Returns the stored text as is, which ChatExample prints without parsing.
     */
    public String getOutputs() {
        return outputs;
    }

    public void setOutputs(String outputs) {
        this.outputs = outputs;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    /**
     * A value of 0 can mean either no elapsed time or a value that was never set; the type does
     * not tell them apart.
     */
    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getPreviousNodeDefineId() {
        return previousNodeDefineId;
    }

    public void setPreviousNodeDefineId(String previousNodeDefineId) {
        this.previousNodeDefineId = previousNodeDefineId;
    }

    public String getParentNodeDefineId() {
        return parentNodeDefineId;
    }

    public void setParentNodeDefineId(String parentNodeDefineId) {
        this.parentNodeDefineId = parentNodeDefineId;
    }

    public String getIterationRunId() {
        return iterationRunId;
    }

    public void setIterationRunId(String iterationRunId) {
        this.iterationRunId = iterationRunId;
    }

    public Integer getIterationIndex() {
        return iterationIndex;
    }

    public void setIterationIndex(Integer iterationIndex) {
        this.iterationIndex = iterationIndex;
    }

    public Integer getRetryIndex() {
        return retryIndex;
    }

    public void setRetryIndex(Integer retryIndex) {
        this.retryIndex = retryIndex;
    }

    /**
     * May return null when no metadata was set on this view.
     */
    public Map<String, Object> getExecutionMetadata() {
        return executionMetadata;
    }

    public void setExecutionMetadata(Map<String, Object> executionMetadata) {
        this.executionMetadata = executionMetadata;
    }
}
