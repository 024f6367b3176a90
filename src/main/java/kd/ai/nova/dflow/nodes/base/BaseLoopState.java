/*
 * Plain holder for one loop pass's state: the owning loop node's ID, an index, inputs by variable
 * name and metadata.
 */
package kd.ai.nova.dflow.nodes.base;

import java.util.Map;

public class BaseLoopState {

    /**
     * Declares no fields, so a MetaData instance carries no data.
     */
    public static class MetaData {
    }

    private String loopNodeId;
    private int index;
    private Map<String, Object> inputs;
    private MetaData metadata;

    // Getters and Setters
    public String getLoopNodeId() {
        return loopNodeId;
    }

    public void setLoopNodeId(String loopNodeId) {
        this.loopNodeId = loopNodeId;
    }

    public int getIndex() {
        return index;
    }

    public Map<String, Object> getInputs() {
        return inputs;
    }

    public void setInputs(Map<String, Object> inputs) {
        this.inputs = inputs;
    }

    public MetaData getMetadata() {
        return metadata;
    }

    public void setMetadata(MetaData metadata) {
        this.metadata = metadata;
    }
}
