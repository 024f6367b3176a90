/*
 * The part of a flow's graph reachable from its root node: node configs by id, outgoing edges by
 * source, the parallels that fan-out nodes open (with the parallel each branch node belongs to,
 * the innermost one for nested parallels) and the LLM-to-answer stream routes.
 */
package kd.ai.nova.dflow.runtime;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.nova.dflow.condition.RunCondition;
import kd.ai.nova.dflow.runtime.entities.LLMAnswerGenerateRouteHelp;

/**
 * Built only through init; the getters return the live maps rather than copies, so a caller's
 * changes alter this graph.
 */
public class Graph {

    private final String rootNodeId;
    /**
     * Filled in breadth-first order from the root, so getNodeIds starts at the root and
     * addParallels sees outer fan-out nodes first.
     */
    private final Map<String, Map<String, Object>> nodeIdConfigMapping = new LinkedHashMap<>();
    /**
     * Only reachable sources have a key, and an edge may still name a target with no node config.
     */
    private final Map<String, List<GraphEdge>> edgeMapping = new HashMap<>();
    private final Map<String, GraphParallel> parallelMapping = new HashMap<>();
    private final Map<String, String> nodeParallelMapping = new HashMap<>();
    private final LLMAnswerGenerateRouteHelp llmAnswerGenerateRouteHelp;

    /**
     * The graph rooted at the flow's start node.
     */
    @SuppressWarnings("unchecked")
    public static Graph init(Map<String, Object> graphConfig) {
        // The first node whose data type is "start" wins; with none, the id stays null and the
        // other init returns null.
        String startNodeId = nodes(graphConfig).stream()
                .filter(node -> "start".equals(((Map<String, Object>) node.getOrDefault("data", Map.of())).get("type")))
                .map(node -> String.valueOf(node.get("id")))
                .findFirst().orElse(null);
        return init(graphConfig, startNodeId);
    }

    /**
     * Returns null when the graph holds no node rootNodeId.
     */
    public static Graph init(Map<String, Object> graphConfig, String rootNodeId) {
        Map<String, Map<String, Object>> allNodes = new HashMap<>();
        // A node without an id sits under the key "null"; a repeated id keeps the later node.
        nodes(graphConfig).forEach(node -> allNodes.put(String.valueOf(node.get("id")), node));
        if (rootNodeId == null || !allNodes.containsKey(rootNodeId)) {
            return null;
        }
        return new Graph(rootNodeId, allNodes, graphConfig);
    }

    @SuppressWarnings("unchecked")
    private Graph(String rootNodeId, Map<String, Map<String, Object>> allNodes, Map<String, Object> graphConfig) {
        this.rootNodeId = rootNodeId;
        Map<String, List<GraphEdge>> allEdges = new HashMap<>();
        for (Map<String, Object> edge : (List<Map<String, Object>>) graphConfig.getOrDefault("edges", List.of())) {
            String source = String.valueOf(edge.get("source"));
            Object sourceHandle = edge.get("sourceHandle");
            // A sourceHandle other than "source" wins over run_condition: handle "fail-branch"
            // gives a branch-identify condition, while no handle (or "source") and no
            // run_condition gives null, an edge that is always followed.
            RunCondition runCondition = sourceHandle != null && !"source".equals(sourceHandle)
                    ? RunCondition.ofBranchIdentify(sourceHandle.toString())
                    : edge.get("run_condition") != null
                    ? RunCondition.fromConfig((Map<String, Object>) edge.get("run_condition")) : null;
            allEdges.computeIfAbsent(source, k -> new ArrayList<>())
                    .add(new GraphEdge(source, String.valueOf(edge.get("target")), runCondition));
        }
        // Reachable sets by start node, shared by this walk, addParallels and the route helper's
        // upstream test.
        Map<String, Set<String>> reachable = new HashMap<>();
        for (String nodeId : reachableFrom(rootNodeId, allEdges, reachable)) {
            // Ids reached through edges but missing from the nodes list get neither config nor
            // edges here.
            if (allNodes.containsKey(nodeId)) {
                nodeIdConfigMapping.put(nodeId, allNodes.get(nodeId));
                if (allEdges.containsKey(nodeId)) {
                    edgeMapping.put(nodeId, allEdges.get(nodeId));
                }
            }
        }
        // Runs once edgeMapping is complete, since addParallels walks it; the breadth-first order
        // means a fan-out node's own parallel is already recorded when that node becomes a parent.
        nodeIdConfigMapping.keySet().forEach(nodeId -> addParallels(nodeId, reachable));
        // With edges A to B and B to C, the test holds for (A, C) but not for (C, A) or (A, A).
        llmAnswerGenerateRouteHelp = new LLMAnswerGenerateRouteHelp(nodeIdConfigMapping,
                (upstream, downstream) -> !upstream.equals(downstream)
                        && reachableFrom(upstream, edgeMapping, reachable).contains(downstream));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> nodes(Map<String, Object> graphConfig) {
        return (List<Map<String, Object>>) graphConfig.getOrDefault("nodes", List.of());
    }

    /**
     * The node itself and every node after it, in breadth-first order; results are cached.
     */
    private static Set<String> reachableFrom(String nodeId, Map<String, List<GraphEdge>> edges,
                                             Map<String, Set<String>> cache) {
        Set<String> cached = cache.get(nodeId);
        // A hit returns the cached set itself, so callers copy before changing it, as addParallels
        // does.
        if (cached != null) {
            return cached;
        }
        Set<String> visited = new LinkedHashSet<>();
        // The node is always first in its own result, and the visited check ends cycles.
        Deque<String> queue = new ArrayDeque<>(List.of(nodeId));
        while (!queue.isEmpty()) {
            String current = queue.poll();
            if (visited.add(current)) {
                edges.getOrDefault(current, List.of()).forEach(edge -> queue.add(edge.getTargetNodeId()));
            }
        }
        cache.put(nodeId, visited);
        return visited;
    }

    /**
     * A node whose unconditional edges, or one condition group's edges, reach several targets
     * opens a parallel. Nodes are visited outer first, so a nested parallel's branch nodes end up
     * mapped to the nested one.
     */
    private void addParallels(String nodeId, Map<String, Set<String>> reachable) {
        List<GraphEdge> edges = edgeMapping.get(nodeId);
        if (edges == null || edges.size() < 2) {
            return;
        }
        // If any edge has a condition, unconditional edges are dropped and the rest are grouped by
        // condition hash; otherwise all edges form one group. Edges to B and C under one condition
        // and to D under another give {B, C} and {D}, and only {B, C} opens a parallel.
        Collection<List<GraphEdge>> groups = edges.stream().anyMatch(edge -> edge.getRunCondition() != null)
                ? edges.stream().filter(edge -> edge.getRunCondition() != null)
                .collect(Collectors.groupingBy(edge -> edge.getRunCondition().hash())).values()
                : List.of(edges);
        for (List<GraphEdge> group : groups) {
            if (group.size() < 2) {
                continue;
            }
            List<Set<String>> branches = group.stream()
                    .map(edge -> reachableFrom(edge.getTargetNodeId(), edgeMapping, reachable))
                    .collect(Collectors.toList());
            // Copying first leaves the first branch's cached set untouched.
            Set<String> common = new LinkedHashSet<>(branches.get(0));
            branches.forEach(common::retainAll);
            // The meeting node is the common node that every other common node comes after.
            String endToNodeId = common.stream()
                    .filter(candidate -> reachableFrom(candidate, edgeMapping, reachable).containsAll(common))
                    .findFirst().orElse(null);
            // For B to D to E and C to D to E, common is {D, E}, D is the meeting node because it
            // reaches E, and after is {D, E}, so only B and C map to the new parallel. A null end
            // maps every branch node.
            Set<String> after = endToNodeId != null ? reachableFrom(endToNodeId, edgeMapping, reachable) : Set.of();
            // The parent is the parallel the fan-out node already belongs to, null at top level.
            GraphParallel parallel = new GraphParallel(nodeId, nodeParallelMapping.get(nodeId), endToNodeId);
            // Keyed by random id, since one node can open a parallel per condition group.
            parallelMapping.put(parallel.getId(), parallel);
            branches.forEach(branch -> branch.stream().filter(branchNode -> !after.contains(branchNode))
                    .forEach(branchNode -> nodeParallelMapping.put(branchNode, parallel.getId())));
        }
    }

    public String getRootNodeId() {
        return rootNodeId;
    }

    public Map<String, Map<String, Object>> getNodeIdConfigMapping() {
        return nodeIdConfigMapping;
    }

    public Map<String, List<GraphEdge>> getEdgeMapping() {
        return edgeMapping;
    }

    public Map<String, GraphParallel> getParallelMapping() {
        return parallelMapping;
    }

    public Map<String, String> getNodeParallelMapping() {
        return nodeParallelMapping;
    }

    public LLMAnswerGenerateRouteHelp getLlmAnswerGenerateRouteHelp() {
        return llmAnswerGenerateRouteHelp;
    }

    public Iterable<String> getNodeIds() {
        return nodeIdConfigMapping.keySet();
    }
}
