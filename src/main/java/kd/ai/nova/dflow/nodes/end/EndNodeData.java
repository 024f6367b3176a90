/*
 * An end node's data: its outputs, each a variable name and the selector of its value.
 */
package kd.ai.nova.dflow.nodes.end;

import java.util.List;

import kd.ai.nova.dflow.nodes.base.BaseNodeData;
import kd.ai.nova.dflow.variable.VariableSelector;

public class EndNodeData extends BaseNodeData {

    private List<VariableSelector> outputs;

    public List<VariableSelector> getOutputs() {
        return outputs;
    }

    public void setOutputs(List<VariableSelector> outputs) {
        this.outputs = outputs;
    }
}
