/*
 * Hands out the handler that checks an edge's run condition: branch_identify conditions compare the
 * edge's handle with the one the previous node chose, condition ones evaluate their conditions.
 */
package kd.ai.nova.dflow.condition;

import kd.ai.nova.dflow.condition.handler.BranchIdentifyRunConditionHandler;
import kd.ai.nova.dflow.condition.handler.ConditionRunConditionHandler;
import kd.ai.nova.dflow.condition.handler.RunConditionHandler;
import kd.ai.nova.dflow.exception.FlowEngineException;
import kd.ai.nova.dflow.runtime.Graph;
import kd.ai.nova.dflow.runtime.GraphInitParams;

public class ConditionManager {

    private ConditionManager() {
    }

    public static RunConditionHandler getConditionHandler(GraphInitParams initParams, Graph graph,
                                                          RunCondition runCondition) {
        if ("branch_identify".equals(runCondition.getType())) {
            return new BranchIdentifyRunConditionHandler(initParams, graph, runCondition);
        }
        if ("condition".equals(runCondition.getType())) {
            return new ConditionRunConditionHandler(initParams, graph, runCondition);
        }
        throw new FlowEngineException("Unknown run condition type: " + runCondition.getType());
    }
}
