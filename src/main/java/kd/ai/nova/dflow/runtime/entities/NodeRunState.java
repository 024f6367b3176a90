/*
 * The route states of one run, keyed by state id, and the routes taken between them.
 */
package kd.ai.nova.dflow.runtime.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NodeRunState {

    /**
     * Keyed by RouteNodeState id, a fresh UUID per visit, so a node visited twice has two entries.
     */
    private final Map<String, RouteNodeState> nodeStateMapping = new ConcurrentHashMap<>();
    private final Map<String, List<String>> routes = new ConcurrentHashMap<>();

    /**
     * Only builds the state; it is not added to nodeStateMapping, which is left to the caller.
     */
    public RouteNodeState createNodeState(String nodeId) {
        return new RouteNodeState(nodeId);
    }

    public Map<String, RouteNodeState> getNodeStateMapping() {
        return nodeStateMapping;
    }

    public void addRoute(String sourceStateId, String targetStateId) {
        // Targets keep call order per source, and a repeated pair is stored again.
        routes.computeIfAbsent(sourceStateId, k -> new ArrayList<>()).add(targetStateId);
    }

    public Map<String, List<String>> getRoutes() {
        return routes;
    }
}
