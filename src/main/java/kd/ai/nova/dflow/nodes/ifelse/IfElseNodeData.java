/*
 * An if-else node's configuration as bound by Jackson: either `cases` (tried in order) or the older
 * flat `conditions` with one `logical_operator`, which chooses the branch "true" or "false".
 */
package kd.ai.nova.dflow.nodes.ifelse;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Optional;

import kd.ai.nova.dflow.condition.Condition;
import kd.ai.nova.dflow.nodes.base.BaseNodeData;

public class IfElseNodeData extends BaseNodeData {

    /** Bound through the field: the Optional getter is not a Jackson property. */
    @JsonProperty("cases")
    private List<Case> cases;

    private List<Condition> conditions;

    @JsonProperty("logical_operator")
    private String logicalOperator;

    /** Empty when the node uses the flat conditions. */
    @JsonIgnore
    public Optional<List<Case>> getCases() {
        return Optional.ofNullable(cases);
    }

    public void setCases(List<Case> cases) {
        this.cases = cases;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public void setConditions(List<Condition> conditions) {
        this.conditions = conditions;
    }

    public String getLogicalOperator() {
        return logicalOperator;
    }

    public void setLogicalOperator(String logicalOperator) {
        this.logicalOperator = logicalOperator;
    }
}
