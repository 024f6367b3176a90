/*
 * Plain holder for one iteration's state: the owning iteration node's ID, its position index, its
 * inputs by variable name, and metadata.
 */
package kd.ai.nova.dflow.nodes.base;

import java.util.Map;

public class BaseIterationState {

    /**
     * Declares no fields, so a MetaData instance carries no data.
     */
    public static class MetaData {
    }

    private String iterationNodeId;
    private int index;
    private Map<String, Object> inputs;
    private MetaData metadata;

    // Getters and Setters
    public String getIterationNodeId() {
        return iterationNodeId;
    }

    public int getIndex() {
        return index;
    }

    public Map<String, Object> getInputs() {
        return inputs;
    }

    public MetaData getMetadata() {
        return metadata;
    }

    public void setIterationNodeId(String iterationNodeId) {
        this.iterationNodeId = iterationNodeId;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setInputs(Map<String, Object> inputs) {
        this.inputs = inputs;
    }

    public void setMetadata(MetaData metadata) {
        this.metadata = metadata;
    }
}
