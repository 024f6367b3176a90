/*
 * Carries content that a node produced within a flow instance. The node is identified by its type,
 * instance id and definition id, and the event is stamped with the wall-clock time at
 * construction. It has no base class: it builds its own map of these fields and serialises it with
 * Jackson.
 */
package kd.ai.nova.dflow.event;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

public class MessageEvent implements Event {
    private final String conversationId;
    private String flowInstanceId;
    private final String nodeType;
    private String nodeInstanceId;
    private String nodeDefineId;
    // 内容
    private String content;
    // 事件时间
    private long time;

    public MessageEvent(
            String conversationId,
            String flowInstanceId,
            String nodeType,
            String nodeInstanceId,
            String nodeDefineId,
            String content
    ) {
        this.conversationId = conversationId;
        this.flowInstanceId = flowInstanceId;
        this.nodeType = nodeType;
        this.nodeInstanceId = nodeInstanceId;
        this.nodeDefineId = nodeDefineId;
        this.content = content;
        // The time is taken from the clock rather than passed in, so it records when the event
        // object was built, not when the content was produced.
        this.time = System.currentTimeMillis();
    }

    @Override
    public String getConversationId() {
        return conversationId;
    }

    public String getFlowInstanceId() {
        return flowInstanceId;
    }

    public String getNodeInstanceId() {
        return nodeInstanceId;
    }

    public String getNodeDefineId() {
        return nodeDefineId;
    }

    public String getContent() {
        return content;
    }

    public String getNodeType() {
        return nodeType;
    }

    protected Map<String, Object> toMap() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        // getEventType resolves from the runtime class, so a subclass would report its own simple
        // name here.
        map.put("eventType", getEventType());
        map.put("conversationId", getConversationId());
        map.put("flowInstanceId", flowInstanceId);
        map.put("nodeType", nodeType);
        map.put("nodeInstanceId", nodeInstanceId);
        map.put("nodeDefineId", nodeDefineId);
        map.put("content", content);
        map.put("time", time);
        return map;
    }

    @Override
    public String toJsonString() {
        // Same pattern as the flow and node events: a new ObjectMapper on each call, with
        // JsonProcessingException rethrown as an unchecked RuntimeException.
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(toMap());
        } catch (JsonProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}
