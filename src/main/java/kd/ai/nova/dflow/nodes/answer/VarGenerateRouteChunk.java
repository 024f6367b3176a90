/*
 * A route chunk of type VAR that carries a variable selector. BaseNode.generateAnswer casts VAR
 * chunks to this class and appends the selected variable's markdown, or nothing when the pool
 * lacks the variable.
 */
package kd.ai.nova.dflow.nodes.answer;

import java.util.List;

public class VarGenerateRouteChunk extends GenerateRouteChunk {
    private List<String> valueSelector;

    public VarGenerateRouteChunk(List<String> valueSelector) {
        super(ChunkType.VAR);
        this.valueSelector = valueSelector;
    }

    public List<String> getValueSelector() {
        return valueSelector;
    }

    public void setValueSelector(List<String> valueSelector) {
        this.valueSelector = valueSelector;
    }
}
