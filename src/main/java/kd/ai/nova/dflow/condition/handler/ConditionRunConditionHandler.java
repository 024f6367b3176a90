/*
 * Lets a route continue only when every condition attached to the run condition holds against the
 * graph's current variable pool. The conditions go to ConditionProcessor combined with the "and"
 * operator, and its final result is the answer.
 */
package kd.ai.nova.dflow.condition.handler;

import kd.ai.nova.dflow.condition.ConditionProcessor;
import kd.ai.nova.dflow.condition.ConditionResult;
import kd.ai.nova.dflow.condition.RunCondition;
import kd.ai.nova.dflow.runtime.Graph;
import kd.ai.nova.dflow.runtime.GraphInitParams;
import kd.ai.nova.dflow.runtime.entities.GraphRuntimeState;
import kd.ai.nova.dflow.runtime.entities.RouteNodeState;

public class ConditionRunConditionHandler extends RunConditionHandler {
    public ConditionRunConditionHandler(GraphInitParams initParams, Graph graph, RunCondition condition) {
        super(initParams, graph, condition);
    }

    @Override
    public boolean check(GraphRuntimeState graphRuntimeState, RouteNodeState previousRouteNodeState) {
        // A null or empty list short-circuits to true, so an unconfigured condition never blocks
        // the route and no processor is built.
        if (condition.getConditions() == null || condition.getConditions().isEmpty()) {
            return true;
        }
        ConditionProcessor conditionProcessor = new ConditionProcessor();
        ConditionResult result = conditionProcessor.processConditions(graphRuntimeState.getVariablePool(),
                condition.getConditions(), "and");
        return result.isFinalResult();
    }
}
