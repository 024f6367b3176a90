/*
 * State of one node visit on the run's route.
 */
package kd.ai.nova.dflow.runtime.entities;

public enum RouteNodeStatus {
    RUNNING,
    SUCCESS,
    FAILED,
    EXCEPTION
}
