/*
 * Carries a code node's configuration as bound by Jackson: the input variables (each a name and
 * the selector of its value), the code language, the code itself and the declared outputs.
 */
package kd.ai.nova.dflow.nodes.code;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.ai.nova.dflow.nodes.base.BaseNodeData;
import kd.ai.nova.dflow.variable.VariableSelector;

public class CodeNodeData extends BaseNodeData {

    private List<VariableSelector> variables;

    @JsonProperty("code_language")
    private String codeLanguage;

    private String code;

    /**
     * Declared outputs as the flow file writes them; the node returns whatever main returns.
     */
    private Map<String, Object> outputs;

    public List<VariableSelector> getVariables() {
        return variables;
    }

    public void setVariables(List<VariableSelector> variables) {
        this.variables = variables;
    }

    public String getCodeLanguage() {
        return codeLanguage;
    }

    public void setCodeLanguage(String codeLanguage) {
        this.codeLanguage = codeLanguage;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Map<String, Object> getOutputs() {
        return outputs;
    }

    public void setOutputs(Map<String, Object> outputs) {
        this.outputs = outputs;
    }
}
