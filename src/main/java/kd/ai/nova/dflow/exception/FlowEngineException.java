/*
 * Unchecked error of the flow engine: raised for bad flow configuration, failed nodes and
 * interrupted waits, and caught by the engine and the iteration node.
 */
package kd.ai.nova.dflow.exception;

public class FlowEngineException extends RuntimeException {

    public FlowEngineException(String message) {
        super(message);
    }

    public FlowEngineException(String message, Throwable cause) {
        super(message, cause);
    }

    public FlowEngineException(Throwable cause) {
        super(cause);
    }
}
