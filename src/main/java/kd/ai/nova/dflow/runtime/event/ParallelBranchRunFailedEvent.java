/*
 * Put on a parallel's own queue when one of its branches failed, with the error message.
 */
package kd.ai.nova.dflow.runtime.event;

public class ParallelBranchRunFailedEvent extends ParallelBranchRunEvent {

    private final String error;

    public ParallelBranchRunFailedEvent(String parallelId, String parallelStartNodeId, String parentParallelId,
                                        String parentParallelStartNodeId, String inIterationId, String inLoopId,
                                        String error) {
        super(parallelId, parallelStartNodeId, parentParallelId, parentParallelStartNodeId, inIterationId, inLoopId);
        this.error = error;
    }

    public String getError() {
        return error;
    }
}
