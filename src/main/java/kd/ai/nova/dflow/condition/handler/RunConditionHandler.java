/*
 * Base for checks that decide whether a route may continue past a node. Each subclass reads the
 * run condition, graph and init params fixed at construction, then answers through check using the
 * runtime state and the previous node's route state.
 */
package kd.ai.nova.dflow.condition.handler;

import kd.ai.nova.dflow.condition.RunCondition;
import kd.ai.nova.dflow.runtime.Graph;
import kd.ai.nova.dflow.runtime.GraphInitParams;
import kd.ai.nova.dflow.runtime.entities.GraphRuntimeState;
import kd.ai.nova.dflow.runtime.entities.RouteNodeState;

public abstract class RunConditionHandler {

    protected final GraphInitParams initParams;
    protected final Graph graph;
    protected final RunCondition condition;

    public RunConditionHandler(GraphInitParams initParams, Graph graph, RunCondition condition) {
        this.initParams = initParams;
        this.graph = graph;
        this.condition = condition;
    }

    public abstract boolean check(GraphRuntimeState graphRuntimeState, RouteNodeState previousRouteNodeState); //是否可以继续执行
}
