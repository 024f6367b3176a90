/*
 * Source handles of the two edges leaving a node whose error strategy is fail-branch.
 */
package kd.ai.nova.dflow.runtime.entities;

public enum FailBranchSourceHandle {
    SUCCESS("success-branch"),
    FAILED("fail-branch");

    private final String value;

    FailBranchSourceHandle(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
