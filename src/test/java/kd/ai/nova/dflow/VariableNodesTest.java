/*
 * Variable aggregator and variable assigner through FlowEngine: the aggregator picks whichever
 * if-else branch ran, groups give one output each, and the assigner's conversation variables are
 * kept per conversation in the global variable storage.
 */
package kd.ai.nova.dflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.ai.nova.dflow.api.FlowEngine;
import kd.ai.nova.dflow.api.RequestContext;
import kd.ai.nova.dflow.api.Response;
import kd.ai.nova.dflow.conversation.InMemoryGlobalVariableStorage;
import kd.ai.nova.util.JsonParser;

/**
 * Covers the aggregator choosing between branches and the assigner's conversation variables,
 * including how they are stored across runs.
 */
class VariableNodesTest {

    /**
     * The if-else sends n > 10 to hi through the "big" handle and anything else to lo through
     * "false", which is quoted so YAML keeps it a string. pick lists both branches, but only one
     * ran. The num group starts with start.missing, which is never set, so it falls back to
     * start.n. Group outputs are read with three-part selectors.
     */
    private static final String AGGREGATOR_FLOW = """
            workflow:
              graph:
                nodes:
                  - {id: start, data: {type: start, title: Start, variables: [{variable: n}]}}
                  - id: check
                    data:
                      type: if-else
                      title: Big?
                      cases: [{case_id: big, logical_operator: and, conditions: [{variable_selector: [start, n], comparison_operator: ">", value: "10"}]}]
                  - {id: hi, data: {type: answer, title: Big, answer: "big {{#start.n#}}"}}
                  - {id: lo, data: {type: answer, title: Small, answer: "small {{#start.n#}}"}}
                  - {id: pick, data: {type: variable-aggregator, title: Pick, variables: [[hi, answer], [lo, answer]]}}
                  - id: groups
                    data:
                      type: variable-aggregator
                      title: Groups
                      advanced_settings:
                        group_enabled: true
                        groups:
                          - {group_name: text, variables: [[lo, answer], [hi, answer]]}
                          - {group_name: num, variables: [[start, missing], [start, n]]}
                  - id: end
                    data:
                      type: end
                      title: End
                      outputs:
                        - {variable: picked, value_selector: [pick, output]}
                        - {variable: text, value_selector: [groups, text, output]}
                        - {variable: num, value_selector: [groups, num, output]}
                edges:
                  - {source: start, target: check, sourceHandle: source}
                  - {source: check, target: hi, sourceHandle: big}
                  - {source: check, target: lo, sourceHandle: "false"}
                  - {source: hi, target: pick, sourceHandle: source}
                  - {source: lo, target: pick, sourceHandle: source}
                  - {source: pick, target: groups, sourceHandle: source}
                  - {source: groups, target: end, sourceHandle: source}
            """;

    /**
     * count starts at 0. The version 2 assigner adds the constant 1, and the answer reads count
     * after that.
     */
    private static final String COUNTER_FLOW = """
            workflow:
              conversation_variables:
                - {id: v-count, name: count, value_type: number, value: 0}
              graph:
                nodes:
                  - {id: start, data: {type: start, title: Start}}
                  - id: add
                    data:
                      type: assigner
                      version: "2"
                      title: Count
                      items: [{variable_selector: [conversation, count], input_type: constant, operation: "+=", value: 1}]
                  - {id: answer, data: {type: answer, title: Answer, answer: "count={{#conversation.count#}}"}}
                edges:
                  - {source: start, target: add, sourceHandle: source}
                  - {source: add, target: answer, sourceHandle: source}
            """;

    @Test
    void aggregatorOutputsTheBranchThatRanAndOneOutputPerGroup() throws Exception {
        // 50 passes the "> 10" check and takes the big branch; 5 fails it and takes the small
        // branch.
        Response big = Flows.run(Flows.request(AGGREGATOR_FLOW).inputs(Map.of("n", 50)).build());
        Response small = Flows.run(Flows.request(AGGREGATOR_FLOW).inputs(Map.of("n", 5)).build());

        assertTrue(big.isSuccess(), big.getError());
        // The text group lists lo first, yet it still gives "big 50", so the branch that did not
        // run is skipped. num keeps the number 50 instead of turning it into text.
        assertEquals(Map.of("picked", "big 50", "text", "big 50", "num", 50), big.getOutputs());
        assertEquals(Map.of("picked", "small 5", "text", "small 5", "num", 5), small.getOutputs());
    }

    @Test
    void assignerCountsPerConversation() throws Exception {
        // Every Flows.request gets a new conversation id built from its request id, so each
        // request starts a conversation of its own.
        RequestContext first = Flows.request(COUNTER_FLOW).build();
        assertEquals("count=1", Flows.run(first).getAnswer());
        // Reusing the first conversation id carries count on from 1 to 2.
        assertEquals("count=2", Flows.run(Flows.request(COUNTER_FLOW).conversationId(first.getConversationId()).build()).getAnswer());
        // A new conversation starts again from the declared 0, so the count is 1.
        assertEquals("count=1", Flows.run(Flows.request(COUNTER_FLOW).build()).getAnswer());
    }

    @Test
    void storageGivenToTheEngineReceivesTheSavedVariable() throws Exception {
        InMemoryGlobalVariableStorage storage = new InMemoryGlobalVariableStorage();
        // The engine is discarded and Flows.run builds another. The test relies on the storage
        // given here being the one that later run saves into.
        FlowEngine.builder().globalVariableStorage(storage).build();
        RequestContext request = Flows.request(COUNTER_FLOW).build();
        Flows.run(request);

        // Storage is keyed by conversation id and then by the variable id "v-count". Each value is
        // a JSON string holding the whole variable definition.
        Map<?, ?> saved = JsonParser.fromJson(storage.getVariables(request.getConversationId()).get("v-count"), Map.class);
        assertEquals(Map.of("id", "v-count", "name", "count", "value_type", "number", "value", 1), saved);
    }

    @Test
    void assignerOperations() throws Exception {
        // The items run in list order. n goes 10 + 5 = 15, 15 − 3 = 12, 12 × 2 = 24, 24 / 8 = 3. l
        // goes [1,2,3], then append 4 gives [1,2,3,4], extend [5,6] gives [1..6], removing the
        // first and last gives [2,3,4,5]. s is overwritten with start.word "b", and t is cleared
        // to "".
        String flow = """
                workflow:
                  conversation_variables:
                    - {id: v-s, name: s, value_type: string, value: a}
                    - {id: v-t, name: t, value_type: string, value: keep}
                    - {id: v-n, name: n, value_type: number, value: 10}
                    - {id: v-l, name: l, value_type: "array[number]", value: [1, 2, 3]}
                  graph:
                    nodes:
                      - {id: start, data: {type: start, title: Start, variables: [{variable: word}]}}
                      - id: assign
                        data:
                          type: assigner
                          version: "2"
                          title: Assign
                          items:
                            - {variable_selector: [conversation, s], input_type: variable, operation: over-write, value: [start, word]}
                            - {variable_selector: [conversation, t], input_type: constant, operation: clear}
                            - {variable_selector: [conversation, n], input_type: constant, operation: "+=", value: 5}
                            - {variable_selector: [conversation, n], input_type: constant, operation: "-=", value: 3}
                            - {variable_selector: [conversation, n], input_type: constant, operation: "*=", value: 2}
                            - {variable_selector: [conversation, n], input_type: constant, operation: "/=", value: 8}
                            - {variable_selector: [conversation, l], input_type: constant, operation: append, value: 4}
                            - {variable_selector: [conversation, l], input_type: constant, operation: extend, value: [5, 6]}
                            - {variable_selector: [conversation, l], input_type: constant, operation: remove-first}
                            - {variable_selector: [conversation, l], input_type: constant, operation: remove-last}
                      - id: end
                        data:
                          type: end
                          title: End
                          outputs:
                            - {variable: s, value_selector: [conversation, s]}
                            - {variable: t, value_selector: [conversation, t]}
                            - {variable: n, value_selector: [conversation, n]}
                            - {variable: l, value_selector: [conversation, l]}
                    edges:
                      - {source: start, target: assign, sourceHandle: source}
                      - {source: assign, target: end, sourceHandle: source}
                """;
        Response response = Flows.run(Flows.request(flow).inputs(Map.of("word", "b")).build());

        assertTrue(response.isSuccess(), response.getError());
        // TreeMap sorts the keys, so the JSON text has the fixed order l, n, s, t. n shows as 3.0
        // after the division.
        assertEquals("{\"l\":[2,3,4,5],\"n\":3.0,\"s\":\"b\",\"t\":\"\"}", JsonParser.toJson(new TreeMap<>(response.getOutputs())));
    }
}
