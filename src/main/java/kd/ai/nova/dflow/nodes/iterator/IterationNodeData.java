/*
 * Configuration of an iteration node, bound from snake_case JSON keys: the list to iterate, where
 * each run's output is read, whether runs go in parallel and how many at once, and the error
 * handling mode.
 */
package kd.ai.nova.dflow.nodes.iterator;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;

import kd.ai.nova.dflow.nodes.base.BaseIterationNodeData;

public class IterationNodeData extends BaseIterationNodeData {
    @JsonProperty("parent_loop_id")
    private String parentLoopId;
    @JsonProperty("iterator_selector")
    private List<String> iteratorSelector;
    @JsonProperty("output_selector")
    private List<String> outputSelector;
    /**
     * Defaults: runs are sequential, a parallel run uses ten threads, and errors use the
     * terminated mode.
     */
    @JsonProperty("is_parallel")
    private boolean isParallel = false;
    @JsonProperty("parallel_nums")
    private int parallelNums = 10;
    /**
     * Kept as the raw string and compared against ErrorHandleMode values, so it must match one
     * exactly, e.g. "remove-abnormal-output".
     */
    @JsonProperty("error_handle_mode")
    private String errorHandleMode = ErrorHandleMode.TERMINATED.getValue();

    /**
     * A null id is returned as an empty Optional.
     */
    public Optional<String> getParentLoopId() {
        return Optional.ofNullable(parentLoopId);
    }

    public void setParentLoopId(String parentLoopId) {
        this.parentLoopId = parentLoopId;
    }

    public List<String> getIteratorSelector() {
        return iteratorSelector;
    }

    public void setIteratorSelector(List<String> iteratorSelector) {
        this.iteratorSelector = iteratorSelector;
    }

    public List<String> getOutputSelector() {
        return outputSelector;
    }

    public void setOutputSelector(List<String> outputSelector) {
        this.outputSelector = outputSelector;
    }

    public boolean isParallel() {
        return isParallel;
    }

    public void setParallel(boolean parallel) {
        isParallel = parallel;
    }

    public int getParallelNums() {
        return parallelNums;
    }

    public void setParallelNums(int parallelNums) {
        this.parallelNums = parallelNums;
    }

    public String getErrorHandleMode() {
        return errorHandleMode;
    }

    public void setErrorHandleMode(String errorHandleMode) {
        this.errorHandleMode = errorHandleMode;
    }
}
