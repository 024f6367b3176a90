/*
 * Reports that a flow instance finished. The outputs constructor sets success to true, and the
 * error constructor sets it to false with a message, an error count and an exception. The map form
 * adds success to the base flow fields, then adds either the error fields or the outputs, before
 * JSON serialisation.
 */
package kd.ai.nova.dflow.event;

import java.util.Map;

public class FlowEndEvent extends FlowEvent {

    private boolean success;

    private String error;

    private int errorCount;

    /**
     * This field is never put into the map, so the exception never reaches the JSON.
     */
    private Exception exception;

    private Map<String, Object> outputs;

    public FlowEndEvent(String conversationId, String flowInstanceId, String parentFlowInstanceId, String parentNodeId, String parentNodeInstanceId, long startTime, long endTime, Map<String, Object> outputs) {
        super(conversationId, flowInstanceId, parentFlowInstanceId, parentNodeId, parentNodeInstanceId, startTime, endTime);
        this.outputs = outputs;
        this.success = true;
    }

    public FlowEndEvent(String conversationId, String flowInstanceId, String parentFlowInstanceId, String parentNodeId, String parentNodeInstanceId, long startTime, long endTime, String error, int errorCount, Exception exception) {
        super(conversationId, flowInstanceId, parentFlowInstanceId, parentNodeId, parentNodeInstanceId, startTime, endTime);
        this.success = false;
        this.error = error;
        this.errorCount = errorCount;
        this.exception = exception;
    }

    public Map<String, Object> getOutputs() {
        return outputs;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getError() {
        return error;
    }

    public int getErrorCount() {
        return errorCount;
    }

    @Override
    protected Map<String, Object> toMap() {
        Map<String, Object> map = super.toMap();
        map.put("success", success);
        // Error takes precedence: a non-null error leaves outputs out, and outputs are written
        // only when non-null. A failure built with a null error writes neither.
        if (error != null) {
            map.put("error", error);
            map.put("errorCount", errorCount);
        } else if (outputs != null) {
            map.put("outputs", outputs);
        }
        return map;
    }

    public Throwable getException() {
        return exception;
    }
}
