/*
 * One stored record of a finished node run, as WorkflowLogEventListener builds it from a
 * NodeEndEvent and the storages save and read it. Inputs, outputs, process data and execution
 * metadata are JSON text; the index fields are nullable because database rows may hold NULL.
 */
package kd.ai.nova.dflow.log.model;

public class NodeLog {

    /**
     * A primitive, so a record that has not been stored yet reads 0. requestId, by contrast, is a
     * nullable Long.
     */
    private long id;
    private Long requestId;
    private String tenantId;
    private String appId;
    private String workflowType;
    private String workflowId;
    private String providerId;
    private String conversationId;
    private String workflowRunId;
    /**
     * Nullable, so a NULL column stays null. Unboxing it into an int without a check throws
     * NullPointerException.
     */
    private Integer index;
    private String nodeInstanceId;
    private String nodeId;
    private String nodeType;
    private String title;
    /**
     * Inputs, processData and outputs hold text, not maps. Code that needs their fields has to
     * parse them first.
     */
    private String inputs;
    private String processData;
    private String outputs;
    /**
     * The status is kept as a string, not as WorkflowNodeExecutionStatus.
     */
    private String status;
    private String error;
    /**
     * The three times are primitives and read 0 when never set. elapsedTime is stored as its own
     * value, not worked out from startTime and endTime.
     */
    private long elapsedTime;
    private long startTime;
    private long endTime;
    private String previousNodeInstanceId;
    private String previousNodeDefineId;
    private String parentFlowInstanceId;
    private String parentNodeInstanceId;
    private String parentNodeDefineId;
    private String iterationRunId;
    /**
     * Like retryIndex, this can be null when a row holds NULL.
     */
    private Integer iterationIndex;
    private Integer retryIndex;
    /**
     * The accessors keep the spelling executionMatedata. NodeLogVo calls its field
     * executionMetadata and holds a map, so copying between the two needs explicit code rather
     * than matching names.
     */
    private String executionMatedata;

    /**
     * Returns 0 for a record without a stored id.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getRequestId() {
        return requestId;
    }

    public void setRequestId(Long requestId) {
        this.requestId = requestId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getWorkflowType() {
        return workflowType;
    }

    public void setWorkflowType(String workflowType) {
        this.workflowType = workflowType;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public void setWorkflowId(String workflowId) {
        this.workflowId = workflowId;
    }

    public String getProviderId() {
        return providerId;
    }

    public void setProviderId(String providerId) {
        this.providerId = providerId;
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

    /**
     * May return null; check before using it as an int.
     */
    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }

    public String getNodeInstanceId() {
        return nodeInstanceId;
    }

    public void setNodeInstanceId(String nodeInstanceId) {
        this.nodeInstanceId = nodeInstanceId;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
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

    public String getPreviousNodeInstanceId() {
        return previousNodeInstanceId;
    }

    public void setPreviousNodeInstanceId(String previousNodeInstanceId) {
        this.previousNodeInstanceId = previousNodeInstanceId;
    }

    public String getPreviousNodeDefineId() {
        return previousNodeDefineId;
    }

    public void setPreviousNodeDefineId(String previousNodeDefineId) {
        this.previousNodeDefineId = previousNodeDefineId;
    }

    public String getParentFlowInstanceId() {
        return parentFlowInstanceId;
    }

    public void setParentFlowInstanceId(String parentFlowInstanceId) {
        this.parentFlowInstanceId = parentFlowInstanceId;
    }

    public String getParentNodeInstanceId() {
        return parentNodeInstanceId;
    }

    public void setParentNodeInstanceId(String parentNodeInstanceId) {
        this.parentNodeInstanceId = parentNodeInstanceId;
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

    /**
     * May return null when the column is NULL.
     */
    public Integer getIterationIndex() {
        return iterationIndex;
    }

    public void setIterationIndex(Integer iterationIndex) {
        this.iterationIndex = iterationIndex;
    }

    /**
     * May return null when the column is NULL.
     */
    public Integer getRetryIndex() {
        return retryIndex;
    }

    public void setRetryIndex(Integer retryIndex) {
        this.retryIndex = retryIndex;
    }

    /**
     * Returns the metadata as stored text; NodeLogVo carries it parsed into a map.
     */
    public String getExecutionMatedata() {
        return executionMatedata;
    }

    /**
     * Expects text. A map has to be serialized before it is stored here.
     */
    public void setExecutionMatedata(String executionMatedata) {
        this.executionMatedata = executionMatedata;
    }
}
