/*
 * Plain holder linking a tool node's provider id to its workflow id, workflow path, workflow YAML
 * content and parent node instance id; RequestContext stores these keyed by provider id.
 */
package kd.ai.nova.dflow.api;

/**
 * 此类用来存放ProviderId和yamlContext
 *
 **/
public class ToolNodeContext {

    private String providerId;

    private String workFlowId;

    private String workFlowPath;

    private String yamlContext;

    private String parentNodeInstanceId;

    /**
     * Sets only provider id, workflow id and YAML content; workflow path and parent node instance
     * id stay null until their setters are called.
     */
    public ToolNodeContext(String providerId, String workFlowId, String yamlContext) {
        this.providerId = providerId;
        this.yamlContext = yamlContext;
        this.workFlowId = workFlowId;
    }

    public void setYamlContext(String yamlContext) {
        this.yamlContext = yamlContext;
    }

    public String getWorkFlowPath() {
        return workFlowPath;
    }

    public void setWorkFlowPath(String workFlowPath) {
        this.workFlowPath = workFlowPath;
    }

    public String getParentNodeInstanceId() {
        return parentNodeInstanceId;
    }

    public void setParentNodeInstanceId(String parentNodeInstanceId) {
        this.parentNodeInstanceId = parentNodeInstanceId;
    }

    public ToolNodeContext() {
    }

    public String getWorkFlowId() {
        return workFlowId;
    }

    public String getProviderId() {
        return providerId;
    }

    public String getYamlContext() {
        return yamlContext;
    }
}
