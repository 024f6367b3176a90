/*
 * How one node run ended, as the value string written to events and node logs.
 */
package kd.ai.nova.dflow.runtime.entities;

public enum WorkflowNodeExecutionStatus {
    RUNNING("running"),
    SUCCEEDED("succeeded"),
    FAILED("failed"),
    EXCEPTION("exception");

    private final String value;

    WorkflowNodeExecutionStatus(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
