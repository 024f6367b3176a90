/*
 * What one node run produced: its status, inputs, outputs, process data, metadata, error, the
 * attempt it came from and, for branching nodes, the source handle of the edge to follow.
 */
package kd.ai.nova.dflow.runtime.entities;

import java.util.Map;

/**
 * A mutable holder: each factory sets only some fields and leaves the rest null, with retryIndex
 * 0, so readers must expect null inputs, outputs, process data and metadata.
 */
public class NodeRunResult {

    /**
     * RouteNodeState.setFinished turns SUCCEEDED into SUCCESS and FAILED into FAILED; any other
     * status, RUNNING included, becomes EXCEPTION.
     */
    private WorkflowNodeExecutionStatus status;
    private Map<String, Object> inputs;
    private Map<String, Object> outputs;
    private Map<String, Object> processData;
    private Map<String, Object> metadata;
    private String error;
    private String errorType;
    /**
     * Only the error factory sets this; there is no setter.
     */
    private Exception exception;
    private int retryIndex;
    private String edgeSourceHandle;

    /**
     * The base of every factory: the others call it, directly or through ofOutput, and then fill
     * their extra fields.
     */
    public static NodeRunResult ofSimple(WorkflowNodeExecutionStatus status) {
        NodeRunResult result = new NodeRunResult();
        result.status = status;
        return result;
    }

    public static NodeRunResult ofOutput(WorkflowNodeExecutionStatus status, Map<String, Object> outputs) {
        NodeRunResult result = ofSimple(status);
        result.outputs = outputs;
        return result;
    }

    /**
     * Built through ofOutput, so inputs is the only field set here; processData and metadata stay
     * null.
     */
    public static NodeRunResult ofInputOutput(WorkflowNodeExecutionStatus status, Map<String, Object> inputs,
                                              Map<String, Object> outputs) {
        NodeRunResult result = ofOutput(status, outputs);
        result.inputs = inputs;
        return result;
    }

    /**
     * The status is taken as given and not forced to FAILED, so a caller may record an error under
     * EXCEPTION or any other status.
     */
    public static NodeRunResult error(WorkflowNodeExecutionStatus status, Exception exception, String error,
                                      String errorType) {
        NodeRunResult result = ofSimple(status);
        result.exception = exception;
        result.error = error;
        result.errorType = errorType;
        return result;
    }

    public WorkflowNodeExecutionStatus getStatus() {
        return status;
    }

    /**
     * Changing status after setFinished has run does not update the route status already stored
     * there.
     */
    public void setStatus(WorkflowNodeExecutionStatus status) {
        this.status = status;
    }

    public Map<String, Object> getInputs() {
        return inputs;
    }

    public void setInputs(Map<String, Object> inputs) {
        this.inputs = inputs;
    }

    public Map<String, Object> getOutputs() {
        return outputs;
    }

    /**
     * Stores the map passed in as is, so later changes to that map show through this result.
     */
    public void setOutputs(Map<String, Object> outputs) {
        this.outputs = outputs;
    }

    public Map<String, Object> getProcessData() {
        return processData;
    }

    public void setProcessData(Map<String, Object> processData) {
        this.processData = processData;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public Exception getException() {
        return exception;
    }

    public int getRetryIndex() {
        return retryIndex;
    }

    public void setRetryIndex(int retryIndex) {
        this.retryIndex = retryIndex;
    }

    public String getEdgeSourceHandle() {
        return edgeSourceHandle;
    }

    public void setEdgeSourceHandle(String edgeSourceHandle) {
        this.edgeSourceHandle = edgeSourceHandle;
    }
}
