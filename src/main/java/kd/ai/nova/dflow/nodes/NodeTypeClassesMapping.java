/*
 * Maps each node type to a table from version string to the node class that implements it, built
 * once in the static block. Each table holds the class under its own version and under "latest",
 * so both lookups resolve to the same class. getNodeClass reads these tables, and updateVersionMap
 * replaces a type's whole table at runtime.
 */
package kd.ai.nova.dflow.nodes;

import java.util.HashMap;
import java.util.Map;

import kd.ai.nova.dflow.exception.FlowEngineException;
import kd.ai.nova.dflow.nodes.answer.AnswerNode;
import kd.ai.nova.dflow.nodes.base.BaseNode;
import kd.ai.nova.dflow.nodes.code.CodeNode;
import kd.ai.nova.dflow.nodes.end.EndNode;
import kd.ai.nova.dflow.nodes.httprequest.HttpRequestNode;
import kd.ai.nova.dflow.nodes.ifelse.IfElseNode;
import kd.ai.nova.dflow.nodes.iterator.IterationNode;
import kd.ai.nova.dflow.nodes.iterator.IterationStartNode;
import kd.ai.nova.dflow.nodes.llm.LLMNode;
import kd.ai.nova.dflow.nodes.start.StartNode;
import kd.ai.nova.dflow.nodes.tool.ToolNode;
import kd.ai.nova.dflow.nodes.variable_aggregator.VariableAggregatorNode;
import kd.ai.nova.dflow.nodes.variable_assignment.VariableAssignerNode;

public class NodeTypeClassesMapping {

    public static final String LATEST_VERSION = "latest";

    private static final Map<NodeType, Map<String, Class<? extends BaseNode>>> NODE_TYPE_CLASSES_MAPPING;

    static {
        // Only the types put below are registered. Types such as LOOP or AGENT have no entry, so
        // getNodeClass fails for them.
        Map<NodeType, Map<String, Class<? extends BaseNode>>> mapping = new HashMap<>();
        mapping.put(NodeType.START, createVersionMap(StartNode.class));
        mapping.put(NodeType.END, createVersionMap(EndNode.class));

        mapping.put(NodeType.ANSWER, createVersionMap(AnswerNode.class));

        mapping.put(NodeType.LLM, createVersionMap(LLMNode.class));
        mapping.put(NodeType.IF_ELSE, createVersionMap(IfElseNode.class));
        mapping.put(NodeType.CODE, createVersionMap(CodeNode.class));
        mapping.put(NodeType.HTTP_REQUEST, createVersionMap(HttpRequestNode.class));
        mapping.put(NodeType.TOOL, createVersionMap(ToolNode.class));
        mapping.put(NodeType.VARIABLE_AGGREGATOR, createVersionMap(VariableAggregatorNode.class));
        mapping.put(NodeType.ITERATION, createVersionMap(IterationNode.class));
        mapping.put(NodeType.ITERATION_START, createVersionMap(IterationStartNode.class));
        // The variable assigner is registered under "2" and "latest", so asking for version "1"
        // fails.
        mapping.put(NodeType.VARIABLE_ASSIGNER, createVersionMap(VariableAssignerNode.class, "2"));

        NODE_TYPE_CLASSES_MAPPING = mapping;
    }

    private static Map<String, Class<? extends BaseNode>> createVersionMap(Class<? extends BaseNode> nodeClass) {
        return createVersionMap(nodeClass, "1");
    }

    /**
     * Builds a new two-entry table. If version is "latest" itself, both entries collapse into one.
     */
    private static Map<String, Class<? extends BaseNode>> createVersionMap(Class<? extends BaseNode> nodeClass, String version) {
        Map<String, Class<? extends BaseNode>> map = new HashMap<>();
        map.put(LATEST_VERSION, nodeClass);
        map.put(version, nodeClass);
        return map;
    }

    /**
     * Replaces rather than merges: after updating TOOL to version "3", TOOL's version "1" is gone
     * and only "3" and "latest" remain. A null or empty version becomes "1".
     */
    public static Map<String, Class<? extends BaseNode>> updateVersionMap(
            NodeType nodeType,
            Class<? extends BaseNode> nodeClass,
            String version) {
        if (version == null || version.isEmpty()) {
            version = "1";
        }
        Map<String, Class<? extends BaseNode>> newVersionMap = createVersionMap(nodeClass, version);
        NODE_TYPE_CLASSES_MAPPING.put(nodeType, newVersionMap);
        return newVersionMap;
    }

    /**
     * Returns the live map, so changes made through it or through updateVersionMap are seen by
     * every caller.
     */
    public static Map<NodeType, Map<String, Class<? extends BaseNode>>> getMapping() {
        return NODE_TYPE_CLASSES_MAPPING;
    }

    public static Class<? extends BaseNode> getNodeClass(NodeType nodeType, String version) {
        try {
            // An unregistered type makes the outer get return null and throw NullPointerException.
            // That exception and the missing-version FlowEngineException are both caught below and
            // rethrown as "Unsupported node type ..." with the original as cause.
            Class<? extends BaseNode> clazz = NODE_TYPE_CLASSES_MAPPING.get(nodeType).get(version);
            if (clazz == null) {
                throw new FlowEngineException("Node type " + nodeType + " not found");
            }
            return clazz;
        } catch (Exception e) {
            throw new FlowEngineException("Unsupported node type " + nodeType, e);
        }
    }
}
