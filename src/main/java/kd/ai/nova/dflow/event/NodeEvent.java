/*
 * Base for node-level events inside a flow run. Construction fixes the conversation, flow type and
 * id, flow instance and parent flow instance, the node's instance and definition ids, the previous
 * node's and the parent node's ids, start and end times, and a request id. Only the iteration run
 * id, iteration index and retry index can change afterwards. toMap gathers the fields into a new
 * map that toJsonString serialises with Jackson, and toString returns that JSON.
 */
package kd.ai.nova.dflow.event;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public abstract class NodeEvent implements Event {
    /**
     * flowType and requestId have getters but are never put into toMap, so they never appear in
     * the JSON.
     */
    protected final String flowType;
    protected final Long requestId;

    protected final String conversationId;
    private final String flowId;
    protected final String flowInstanceId;
    protected final String parentFlowInstanceId;
    protected final String nodeInstanceId;
    protected final String nodeDefineId;
    protected final String previousNodeInstanceId;
    protected final String previousNodeDefineId;
    protected final String parentNodeInstanceId;
    protected final String parentNodeDefineId;
    protected final long startTime;
    /**
     * NodeStartEvent passes -1, so a start event always serialises endTime as -1.
     */
    protected final long endTime;
    /**
     * These default to null and 0 until set, and both are serialised even when never set, so an
     * event outside any iteration reports iterationIndex 0.
     */
    protected String iterationRunId;
    protected int iterationIndex;
    /**
     * Starts at 0 and changes only through setRetryIndex; an event never given a value serialises
     * retryIndex 0.
     */
    protected int retryIndex = 0;

    /**
     * The parameter order differs from the field order: flowType comes second and flowId third.
     * Swapping them still compiles because both are Strings.
     */
    protected NodeEvent(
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
        this.conversationId = conversationId;
        this.flowId = flowId;
        this.flowType = flowType;
        this.flowInstanceId = flowInstanceId;
        this.parentFlowInstanceId = parentFlowInstanceId;
        this.nodeInstanceId = nodeInstanceId;
        this.nodeDefineId = nodeDefineId;
        this.previousNodeInstanceId = previousNodeInstanceId;
        this.previousNodeDefineId = previousNodeDefineId;
        this.parentNodeInstanceId = parentNodeInstanceId;
        this.parentNodeDefineId = parentNodeDefineId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.requestId = requestId;
    }

    public String getFlowType() {
        return flowType;
    }

    public Long getRequestId() {
        return requestId;
    }

    @Override
    public String getConversationId() {
        return conversationId;
    }

    public String getFlowInstanceId() {
        return flowInstanceId;
    }

    public String getFlowId() {
        return flowId;
    }

    public String getParentFlowInstanceId() {
        return parentFlowInstanceId;
    }

    public String getNodeInstanceId() {
        return nodeInstanceId;
    }

    public String getNodeDefineId() {
        return nodeDefineId;
    }

    public String getPreviousNodeInstanceId() {
        return previousNodeInstanceId;
    }

    public String getPreviousNodeDefineId() {
        return previousNodeDefineId;
    }

    public String getParentNodeInstanceId() {
        return parentNodeInstanceId;
    }

    public String getParentNodeDefineId() {
        return parentNodeDefineId;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getIterationRunId() {
        return iterationRunId;
    }

    public void setIterationRunId(String iterationRunId) {
        this.iterationRunId = iterationRunId;
    }

    public int getIterationIndex() {
        return iterationIndex;
    }

    public void setIterationIndex(int iterationIndex) {
        this.iterationIndex = iterationIndex;
    }

    public int getRetryIndex() {
        return retryIndex;
    }

    public void setRetryIndex(int retryIndex) {
        this.retryIndex = retryIndex;
    }

    /**
     * Each call builds a new HashMap, so subclasses can add keys to super.toMap(). Null ids stay
     * in the map as null-valued keys.
     */
    protected Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // Resolved from the runtime class, so a NodeStartEvent records "NodeStartEvent".
        map.put("eventType", getEventType());
        map.put("conversationId", conversationId);
        map.put("flowInstanceId", flowInstanceId);
        map.put("parentFlowInstanceId", parentFlowInstanceId);
        map.put("nodeInstanceId", nodeInstanceId);
        map.put("nodeDefineId", nodeDefineId);
        map.put("previousNodeInstanceId", previousNodeInstanceId);
        map.put("previousNodeDefineId", previousNodeDefineId);
        map.put("parentNodeInstanceId", parentNodeInstanceId);
        map.put("parentNodeDefineId", parentNodeDefineId);
        map.put("startTime", startTime);
        map.put("endTime", endTime);
        map.put("retryIndex", retryIndex);
        map.put("iterationRunId", iterationRunId);
        map.put("iterationIndex", iterationIndex);
        map.put("flowId", flowId);
        return map;
    }

    @Override
    public String toJsonString() {
        // Each call creates a new ObjectMapper, and a JsonProcessingException is rethrown as an
        // unchecked RuntimeException.
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(toMap());
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        // toString serialises through Jackson, so logging or concatenating an event triggers
        // serialisation and can throw the RuntimeException above.
        return toJsonString();
    }
}
