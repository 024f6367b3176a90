/*
 * Branching through FlowEngine: if-else cases with an else, the older flat true/false form, and an
 * edge followed only while its run condition holds.
 */
package kd.ai.nova.dflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ai.nova.dflow.api.Response;

class BranchingTest {

    /**
     * The test fails with the run's error text unless the run succeeds, so every answer compared
     * below comes from a successful run.
     */
    private static String answer(String flow, Map<String, Object> inputs) throws Exception {
        Response response = Flows.run(Flows.request(flow).inputs(inputs).build());
        assertTrue(response.isSuccess(), response.getError());
        return response.getAnswer();
    }

    @Test
    void casesAndElseRouteToOneOfThreeAnswers() throws Exception {
        // Each case's id is the sourceHandle of its edge, and the edge with handle "false" is the
        // else. greet's two conditions are joined by or; big's two conditions must both hold.
        String flow = """
                workflow:
                  graph:
                    nodes:
                      - {id: start, data: {type: start, variables: [{variable: word}, {variable: n}]}}
                      - id: choose
                        data:
                          type: if-else
                          cases:
                            - case_id: greet
                              logical_operator: or
                              conditions:
                                - {variable_selector: [start, word], comparison_operator: start with, value: hel}
                                - {variable_selector: [start, word], comparison_operator: is, value: hi}
                            - case_id: big
                              logical_operator: and
                              conditions:
                                - {variable_selector: [start, n], comparison_operator: ">", value: 10}
                                - {variable_selector: [start, word], comparison_operator: not empty}
                      - {id: a, data: {type: answer, answer: "greeting {{#start.word#}}"}}
                      - {id: b, data: {type: answer, answer: "big {{#start.n#}}"}}
                      - {id: c, data: {type: answer, answer: "else"}}
                    edges:
                      - {source: start, target: choose, sourceHandle: source}
                      - {source: choose, target: a, sourceHandle: greet}
                      - {source: choose, target: b, sourceHandle: big}
                      - {source: choose, target: c, sourceHandle: "false"}
                """;
        // hello meets greet through "start with hel". n = 50 with a non-empty word also meets big,
        // and the expected greeting shows that the first listed case is the one taken.
        assertEquals("greeting hello", answer(flow, Map.of("word", "hello", "n", 50)));
        // bye fails both greet conditions, while 50 > 10 and the non-empty word meet both of big's
        // and-ed conditions.
        assertEquals("big 50", answer(flow, Map.of("word", "bye", "n", 50)));
        // With n = 5, big fails and greet fails too, so no case holds and the run takes the
        // "false" edge to c.
        assertEquals("else", answer(flow, Map.of("word", "bye", "n", 5)));
    }

    @Test
    void flatConditionsRouteTrueAndFalse() throws Exception {
        // There is no cases list here: the top-level conditions decide, and edges are picked by
        // the handles "true" and "false". The compared value is itself a template, the text of
        // {{#sys.query#}}.
        String flow = """
                workflow:
                  graph:
                    nodes:
                      - {id: start, data: {type: start, variables: [{variable: tags}]}}
                      - id: check
                        data:
                          type: if-else
                          logical_operator: and
                          conditions:
                            - {variable_selector: [start, tags], comparison_operator: contains, value: "{{#sys.query#}}"}
                      - {id: yes, data: {type: answer, answer: "yes"}}
                      - {id: no, data: {type: answer, answer: "no"}}
                    edges:
                      - {source: start, target: check, sourceHandle: source}
                      - {source: check, target: yes, sourceHandle: "true"}
                      - {source: check, target: no, sourceHandle: "false"}
                """;
        // The two expected answers hold only if the query text is an element of [x, hello] but not
        // of [x].
        assertEquals("yes", answer(flow, Map.of("tags", List.of("x", "hello"))));
        assertEquals("no", answer(flow, Map.of("tags", List.of("x"))));
    }

    @Test
    void runConditionEdgeIsFollowedOnlyWhenItHolds() throws Exception {
        // The edge from first to gated has no sourceHandle, only a run_condition, so gated runs
        // only when that condition holds after first.
        String flow = """
                workflow:
                  graph:
                    nodes:
                      - {id: start, data: {type: start, variables: [{variable: n}]}}
                      - {id: first, data: {type: answer, answer: "first;"}}
                      - {id: gated, data: {type: answer, answer: "gated"}}
                    edges:
                      - {source: start, target: first, sourceHandle: source}
                      - source: first
                        target: gated
                        run_condition:
                          type: condition
                          conditions:
                            - {variable_selector: [start, n], comparison_operator: "≥", value: "3"}
                """;
        // n = 3 meets "≥ 3" at the boundary even though the value is written as the string "3".
        // Both answers then join into one text, first's before gated's.
        assertEquals("first;gated", answer(flow, Map.of("n", 3)));
        // n = 2 fails the condition, yet the run still succeeds and gives only first's text.
        assertEquals("first;", answer(flow, Map.of("n", 2)));
    }
}
