/*
 * Put on a parallel's own queue when one of its branches started.
 */
package kd.ai.nova.dflow.runtime.event;

public class ParallelBranchRunStartedEvent extends ParallelBranchRunEvent {

    public ParallelBranchRunStartedEvent(String parallelId, String parallelStartNodeId, String parentParallelId,
                                  String parentParallelStartNodeId, String inIterationId, String inLoopId) {
        super(parallelId, parallelStartNodeId, parentParallelId, parentParallelStartNodeId, inIterationId, inLoopId);
    }
}
