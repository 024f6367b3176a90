/*
 * What a node that may continue on error does when it fails: follow its fail-branch edge, or go
 * on with its default output values.
 */
package kd.ai.nova.dflow.nodes.base;

public enum ErrorStrategy {
    FAIL_BRANCH("fail-branch"),
    DEFAULT_VALUE("default-value");

    private final String value;

    ErrorStrategy(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
