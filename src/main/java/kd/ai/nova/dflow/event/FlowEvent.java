/*
 * Base for flow-level events. Each carries a conversation id, the flow instance, the parent flow
 * instance and parent node identifiers when nested, and start and end times. Only the conversation
 * id is final; the other fields change through setters. Subclasses extend toMap, and toJsonString
 * serialises that map with Jackson, so any key a subclass adds appears in the JSON.
 */
package kd.ai.nova.dflow.event;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public abstract class FlowEvent implements Event {
    private final String conversationId;

    protected String flowInstanceId;
    protected String parentFlowInstanceId;
    protected String parentNodeId;
    protected String parentNodeInstanceId;
    protected long startTime;
    /**
     * FlowStartEvent passes -1 here, so a start event always serialises endTime as -1 unless it is
     * set later.
     */
    protected long endTime;

    protected FlowEvent(String conversationId, String flowInstanceId, String parentFlowInstanceId, String parentNodeId, String parentNodeInstanceId, long startTime, long endTime) {
        this.conversationId = conversationId;
        this.flowInstanceId = flowInstanceId;
        this.parentFlowInstanceId = parentFlowInstanceId;
        this.parentNodeId = parentNodeId;
        this.parentNodeInstanceId = parentNodeInstanceId;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    @Override
    public String getConversationId() {
        return conversationId;
    }

    public String getFlowInstanceId() {
        return flowInstanceId;
    }

    public void setFlowInstanceId(String flowInstanceId) {
        this.flowInstanceId = flowInstanceId;
    }

    public String getParentFlowInstanceId() {
        return parentFlowInstanceId;
    }

    public void setParentFlowInstanceId(String parentFlowInstanceId) {
        this.parentFlowInstanceId = parentFlowInstanceId;
    }

    public String getParentNodeId() {
        return parentNodeId;
    }

    public void setParentNodeId(String parentNodeId) {
        this.parentNodeId = parentNodeId;
    }

    public String getParentNodeInstanceId() {
        return parentNodeInstanceId;
    }

    public void setParentNodeInstanceId(String parentNodeInstanceId) {
        this.parentNodeInstanceId = parentNodeInstanceId;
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

    protected Map<String, Object> toMap() {
        // Each call builds a new mutable HashMap, so subclasses can add keys to the result of
        // super.toMap(). Null ids stay as null-valued keys, so every key is always present.
        HashMap<String, Object> map = new HashMap<String, Object>();
        // getEventType uses the runtime class, so a FlowEndEvent records "FlowEndEvent".
        map.put("eventType", getEventType());
        map.put("conversationId", conversationId);
        map.put("flowInstanceId", flowInstanceId);
        map.put("parentFlowInstanceId", parentFlowInstanceId);
        map.put("parentNodeId", parentNodeId);
        map.put("parentNodeInstanceId", parentNodeInstanceId);
        map.put("startTime", startTime);
        map.put("endTime", endTime);
        return map;
    }

    @Override
    public String toJsonString() {
        // Each call creates a new ObjectMapper, and a Jackson failure is rethrown wrapped in an
        // unchecked RuntimeException.
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(toMap());
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}
