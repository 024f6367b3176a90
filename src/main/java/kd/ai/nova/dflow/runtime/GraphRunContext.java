/*
 * Where a graph engine runs: the shared run context, the engine running the walk, the root engine
 * of the request and, for a nested flow, the parent engine, the parent node and the iteration run
 * it belongs to.
 */
package kd.ai.nova.dflow.runtime;

import kd.ai.nova.dflow.nodes.base.BaseNode;

public class GraphRunContext {

    private final RunContext runContext;
    private final GraphEngine rootGraphEngine;
    final GraphEngine graphEngine;
    GraphEngine parentGraphEngine;
    BaseNode<?> parentNode;
    String iterationRunId;
    int iterationIndex;

    public GraphRunContext(RunContext runContext, GraphEngine graphEngine) {
        this(runContext, graphEngine, graphEngine);
    }

    private GraphRunContext(RunContext runContext, GraphEngine graphEngine, GraphEngine rootGraphEngine) {
        this.runContext = runContext;
        this.graphEngine = graphEngine;
        this.rootGraphEngine = rootGraphEngine;
    }

    /**
     * A context for a nested engine run by parentNode of this context's engine.
     */
    public GraphRunContext derive(GraphEngine engine, BaseNode<?> parentNode, String iterationRunId, int index) {
        GraphRunContext child = new GraphRunContext(runContext, engine, rootGraphEngine);
        child.parentGraphEngine = this.graphEngine;
        child.parentNode = parentNode;
        child.iterationRunId = iterationRunId;
        child.iterationIndex = index;
        return child;
    }

    public RunContext getRunContext() {
        return runContext;
    }

    public GraphEngine getGraphEngine() {
        return graphEngine;
    }

    public GraphEngine getRootGraphEngine() {
        return rootGraphEngine;
    }
}
