/*
 * One case of an if-else node: its id (the branch handle chosen when it holds), how its
 * conditions combine ("and" | "or") and the conditions.
 */
package kd.ai.nova.dflow.nodes.ifelse;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import kd.ai.nova.dflow.condition.Condition;

public class Case {

    @JsonProperty("case_id")
    private String caseId;

    @JsonProperty("logical_operator")
    private String logicalOperator;

    private List<Condition> conditions;

    public String getCaseId() {
        return caseId;
    }

    public void setCaseId(String caseId) {
        this.caseId = caseId;
    }

    public String getLogicalOperator() {
        return logicalOperator;
    }

    public void setLogicalOperator(String logicalOperator) {
        this.logicalOperator = logicalOperator;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public void setConditions(List<Condition> conditions) {
        this.conditions = conditions;
    }
}
