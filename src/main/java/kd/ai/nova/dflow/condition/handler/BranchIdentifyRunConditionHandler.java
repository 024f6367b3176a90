/*
 * Decides whether the route after a finished node may continue by comparing the run condition's
 * branch identify with the edge source handle in the previous node's run result. A missing branch
 * identify is a configuration error and throws. A missing result or an empty handle yields false,
 * and only an exact, case-sensitive string match yields true.
 */
package kd.ai.nova.dflow.condition.handler;

import kd.ai.nova.dflow.condition.RunCondition;
import kd.ai.nova.dflow.runtime.Graph;
import kd.ai.nova.dflow.runtime.GraphInitParams;
import kd.ai.nova.dflow.runtime.entities.GraphRuntimeState;
import kd.ai.nova.dflow.runtime.entities.NodeRunResult;
import kd.ai.nova.dflow.runtime.entities.RouteNodeState;

public class BranchIdentifyRunConditionHandler extends RunConditionHandler {
    public BranchIdentifyRunConditionHandler(GraphInitParams initParams, Graph graph, RunCondition condition) {
        super(initParams, graph, condition);
    }

    @Override
    public boolean check(GraphRuntimeState graphRuntimeState, RouteNodeState previousRouteNodeState) {
        // This check runs before the result is read, so a misconfigured condition fails even when
        // the previous node produced no result.
        if (condition.getBranchIdentify() == null || condition.getBranchIdentify().isEmpty()) {
            throw new RuntimeException("Branch identify is required");
        }
        NodeRunResult runResult = previousRouteNodeState.getNodeRunResult();
        if (runResult == null) {
            return false;
        }
        // 检查runResult上是否存在edgeSourceHandle，不存在则为false
        if (runResult.getEdgeSourceHandle() == null || runResult.getEdgeSourceHandle().isEmpty()) {
            return false;
        }
        // 检查runResult上的edgeSourceHandle是否与branchIdentify匹配, 匹配则为true，否则为false
        return condition.getBranchIdentify().equals(runResult.getEdgeSourceHandle());
    }
}
