/*
 * Names the three ways an iteration may handle a failed run, each tied to the string used in node
 * configuration.
 */
package kd.ai.nova.dflow.nodes.iterator;

public enum ErrorHandleMode {
    TERMINATED("terminated"),
    CONTINUE_ON_ERROR("continue-on-error"),
    REMOVE_ABNORMAL_OUTPUT("remove-abnormal-output");

    private final String value;

    ErrorHandleMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
