/*
 * One stored record of a workflow run: saved as "running" when the run starts, then given its
 * start and end times and final status when it ends. The times are null until then.
 */
package kd.ai.nova.dflow.log.model;

/**
 * Plain bean for one stored run record. Its property names match WorkFlowLogVo's one for one, but
 * three of them have different types there: requestId is a Long here and a String there, and the
 * times are boxed Long here and primitive long there.
 */
public class WorkFlowLog {

    /**
     * id is a primitive long, so a record that has not been given an id reads 0, never null.
     */
    private long id;
    /**
     * requestId is boxed and may stay null. When a record is copied into WorkFlowLogVo, this Long
     * has to become its decimal text, for example 42 becomes "42".
     */
    private Long requestId;
    private String query;
    private String traceId;
    private String user;
    /**
     * status is free text that holds the run state, "running" while the run is under way; this
     * class does not restrict its values.
     */
    private String status;
    private String tenantId;
    private String appId;
    private String workflowType;
    private String workflowId;
    private String conversationId;
    /**
     * startTime and endTime are boxed Long so that an unfinished run can hold null; the class does
     * not fix their unit.
     */
    private Long startTime;
    private Long endTime;
    /**
     * extend is an opaque string that this class never reads or checks.
     */
    private String extend;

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

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public String getExtend() {
        return extend;
    }

    public void setExtend(String extend) {
        this.extend = extend;
    }
}
