/*
 * Holds iteration progress: the outputs gathered so far, the current output, and metadata that
 * adds the iterator length to the base metadata.
 */
package kd.ai.nova.dflow.nodes.iterator;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.ai.nova.dflow.nodes.base.BaseIterationState;

public class IterationState extends BaseIterationState {
    private List<Object> outputs = new ArrayList<>();
    private Object currentOutput;
    private MetaData metaData;

    public List<Object> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<Object> outputs) {
        this.outputs = outputs;
    }

    /**
     * An unset current output gives an empty Optional.
     */
    public Optional<Object> getCurrentOutput() {
        return Optional.ofNullable(currentOutput);
    }

    public void setCurrentOutput(Object currentOutput) {
        this.currentOutput = currentOutput;
    }

    public MetaData getMetaData() {
        return metaData;
    }

    public void setMetaData(MetaData metaData) {
        this.metaData = metaData;
    }
    /**
     * Returns the most recently appended output, or empty when no output has been collected yet.
     */
    public Optional<Object> getLastOutput() {
        if (!outputs.isEmpty()) {
            return Optional.of(outputs.get(outputs.size() - 1));
        }
        return Optional.empty();
    }
    public static class MetaData extends BaseIterationState.MetaData {
        private int iteratorLength;

        public int getIteratorLength() {
            return iteratorLength;
        }

        public void setIteratorLength(int iteratorLength) {
            this.iteratorLength = iteratorLength;
        }
    }
}
