/*
 * What ConditionProcessor found for one group of conditions: what each condition compared, each
 * condition's result in order, and the group's combined result.
 */
package kd.ai.nova.dflow.condition;

import java.util.List;
import java.util.Map;

public class ConditionResult {

    private final List<Map<String, Object>> inputConditions;
    private final List<Boolean> groupResults;
    private final boolean finalResult;

    public ConditionResult(List<Map<String, Object>> inputConditions, List<Boolean> groupResults,
                           boolean finalResult) {
        this.inputConditions = inputConditions;
        this.groupResults = groupResults;
        this.finalResult = finalResult;
    }

    /** Per condition: actual_value, comparison_operator, expected_value. */
    public List<Map<String, Object>> getInputConditions() {
        return inputConditions;
    }

    public List<Boolean> getGroupResults() {
        return groupResults;
    }

    public boolean isFinalResult() {
        return finalResult;
    }
}
