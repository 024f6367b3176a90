/*
 * Enumerates the workflow node kinds, each tied to the string used in graph configs. It also
 * groups the kinds that may continue or retry after an error.
 */
package kd.ai.nova.dflow.nodes;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum NodeType {
    START("start"),
    END("end"),
    ANSWER("answer"),
    LLM("llm"),
    KNOWLEDGE_RETRIEVAL("knowledge-retrieval"),
    IF_ELSE("if-else"),
    CODE("code"),
    TEMPLATE_TRANSFORM("template-transform"),
    QUESTION_CLASSIFIER("question-classifier"),
    HTTP_REQUEST("http-request"),
    TOOL("tool"),
    VARIABLE_AGGREGATOR("variable-aggregator"),
    LEGACY_VARIABLE_AGGREGATOR("variable-assigner"),
    LOOP("loop"),
    LOOP_START("loop-start"),
    LOOP_END("loop-end"),
    ITERATION("iteration"),
    ITERATION_START("iteration-start"),  // Fake start node for iteration.
    PARAMETER_EXTRACTOR("parameter-extractor"),
    VARIABLE_ASSIGNER("assigner"),
    DOCUMENT_EXTRACTOR("document-extractor"),
    LIST_OPERATOR("list-operator"),
    AGENT("agent");

    /**
     * Filled by the static block from every constant's value. fromValue looks up here, so an
     * unknown string such as "foo" yields null rather than an exception.
     */
    private static Map<String, NodeType> valueMap = new HashMap<>();
    private final String value;

    static {
        for (NodeType nodeType : NodeType.values()) {
            valueMap.put(nodeType.value, nodeType);
        }
    }


    /**
     * BaseNode.shouldContinueOnError and shouldRetry check membership in these lists, so only LLM,
     * code, tool and HTTP request nodes can continue or retry.
     */
    public static final List<NodeType> CONTINUE_ON_ERROR_NODE_TYPES = Collections.unmodifiableList(
            Arrays.asList(LLM, CODE, TOOL, HTTP_REQUEST)
    );

    public static final List<NodeType> RETRY_ON_ERROR_NODE_TYPES = Collections.unmodifiableList(
            Arrays.asList(LLM, CODE, TOOL, HTTP_REQUEST)
    );

    NodeType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the config string, so string concatenation such as error messages prints
     * "http-request" rather than HTTP_REQUEST.
     */
    @Override
    public String toString() {
        return value;
    }

    public static NodeType fromValue(String value) {
        return valueMap.get(value);
    }
}
