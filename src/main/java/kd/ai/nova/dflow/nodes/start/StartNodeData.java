/*
 * A start node's data: the inputs it declares, each by its variable name.
 */
package kd.ai.nova.dflow.nodes.start;

import java.util.List;

import kd.ai.nova.dflow.nodes.base.BaseNodeData;
import kd.ai.nova.dflow.variable.VariableSelector;

public class StartNodeData extends BaseNodeData {

    private List<VariableSelector> variables;

    public List<VariableSelector> getVariables() {
        return variables;
    }

    public void setVariables(List<VariableSelector> variables) {
        this.variables = variables;
    }
}
