/*
 * State that every branch of one engine's run shares: the variable pool, the start time, the step
 * counter, the token total, the flow's outputs (filled by end nodes) and the route states.
 */
package kd.ai.nova.dflow.runtime.entities;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.nova.dflow.variable.VariablePool;

public class GraphRuntimeState {

    private final VariablePool variablePool;
    private final long startAt;
    private final Map<String, Object> outputs = Collections.synchronizedMap(new LinkedHashMap<>());
    private final NodeRunState nodeRunState = new NodeRunState();
    private volatile int nodeRunSteps;
    private volatile int totalTokens;

    public GraphRuntimeState(VariablePool variablePool, long startAt) {
        this.variablePool = variablePool;
        this.startAt = startAt;
    }

    public VariablePool getVariablePool() {
        return variablePool;
    }

    public long getStartAt() {
        return startAt;
    }

    public Map<String, Object> getOutputs() {
        return outputs;
    }

    public NodeRunState getNodeRunState() {
        return nodeRunState;
    }

    public int getNodeRunSteps() {
        return nodeRunSteps;
    }

    public void setNodeRunSteps(int nodeRunSteps) {
        this.nodeRunSteps = nodeRunSteps;
    }

    public int getTotalTokens() {
        return totalTokens;
    }

    public void setTotalTokens(int totalTokens) {
        this.totalTokens = totalTokens;
    }
}
