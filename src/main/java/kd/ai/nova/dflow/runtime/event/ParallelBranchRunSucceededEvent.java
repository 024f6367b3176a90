/*
 * Put on a parallel's own queue when one of its branches succeeded.
 */
package kd.ai.nova.dflow.runtime.event;

public class ParallelBranchRunSucceededEvent extends ParallelBranchRunEvent {

    public ParallelBranchRunSucceededEvent(String parallelId, String parallelStartNodeId, String parentParallelId,
                                  String parentParallelStartNodeId, String inIterationId, String inLoopId) {
        super(parallelId, parallelStartNodeId, parentParallelId, parentParallelStartNodeId, inIterationId, inLoopId);
    }
}
