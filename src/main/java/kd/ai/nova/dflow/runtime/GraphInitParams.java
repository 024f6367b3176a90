/*
 * Settings a graph engine hands to every node it builds: workflow type and id, the graph config,
 * the user and the call depth of nested flows.
 */
package kd.ai.nova.dflow.runtime;

import java.util.Map;

public class GraphInitParams {

    private final String workflowType;
    private final String workflowId;
    private final Map<String, Object> graphConfig;
    private final String userId;
    private final int callDepth;

    public GraphInitParams(String workflowType, String workflowId, Map<String, Object> graphConfig,
                           String userId, int callDepth) {
        this.workflowType = workflowType;
        this.workflowId = workflowId;
        this.graphConfig = graphConfig;
        this.userId = userId;
        this.callDepth = callDepth;
    }

    public String getWorkflowType() {
        return workflowType;
    }

    public String getWorkflowId() {
        return workflowId;
    }

    public Map<String, Object> getGraphConfig() {
        return graphConfig;
    }

    public String getUserId() {
        return userId;
    }

    public int getCallDepth() {
        return callDepth;
    }
}
