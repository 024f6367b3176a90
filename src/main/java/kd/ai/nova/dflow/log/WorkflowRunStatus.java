/*
 * Lists the run states a workflow log record can carry.
 */
package kd.ai.nova.dflow.log;

public enum WorkflowRunStatus {
    RUNNING,
    SUCCESS,
    ERROR,
}
