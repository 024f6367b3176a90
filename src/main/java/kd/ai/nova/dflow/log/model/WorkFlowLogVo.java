/*
 * View of a workflow run record listed in a FlowLogPage, with the request id as a string. It has
 * the same properties as WorkFlowLog, so it can be read from that record's JSON.
 */
package kd.ai.nova.dflow.log.model;

import java.io.Serializable;

/**
 * A serializable listing view that mirrors WorkFlowLog property by property, with requestId as
 * text and the two times as primitive longs.
 */
public class WorkFlowLogVo implements Serializable {

    private long id;
    /**
     * requestId is a String here where WorkFlowLog has a Long. A null id stays null, and a Long
     * such as 42 must be turned into "42" when the view is filled.
     */
    private String requestId;
    private String query;
    private String traceId;
    private String user;
    private String status;
    private String tenantId;
    private String appId;
    private String workflowType;
    private String workflowId;
    private String conversationId;
    /**
     * startTime and endTime are primitive, so an unset time reads 0. Passing a null Long from a
     * still-running WorkFlowLog straight to their setters throws NullPointerException on unboxing,
     * so callers have to check for null first.
     */
    private long startTime;
    private long endTime;
    /**
     * extend is passed through as the same opaque string the record holds.
     */
    private String extend;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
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

    public String getConversationId() {
        return conversationId;
    }

    public void setConversationId(String conversationId) {
        this.conversationId = conversationId;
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

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }
}
