/*
 * Which branch of which parallel an event is about: the parallel and the node its branch starts
 * at, the enclosing parallel, and the iteration or loop it runs in.
 */
package kd.ai.nova.dflow.runtime.event;

public abstract class ParallelBranchRunEvent {

    private final String parallelId;
    private final String parallelStartNodeId;
    private final String parentParallelId;
    private final String parentParallelStartNodeId;
    private final String inIterationId;
    private final String inLoopId;

    protected ParallelBranchRunEvent(String parallelId, String parallelStartNodeId, String parentParallelId,
                                     String parentParallelStartNodeId, String inIterationId, String inLoopId) {
        this.parallelId = parallelId;
        this.parallelStartNodeId = parallelStartNodeId;
        this.parentParallelId = parentParallelId;
        this.parentParallelStartNodeId = parentParallelStartNodeId;
        this.inIterationId = inIterationId;
        this.inLoopId = inLoopId;
    }

    public String getParallelId() {
        return parallelId;
    }

    public String getParallelStartNodeId() {
        return parallelStartNodeId;
    }

    public String getParentParallelId() {
        return parentParallelId;
    }

    public String getParentParallelStartNodeId() {
        return parentParallelStartNodeId;
    }

    public String getInIterationId() {
        return inIterationId;
    }

    public String getInLoopId() {
        return inLoopId;
    }
}
