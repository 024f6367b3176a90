/*
 * The code node through FlowEngine: a JavaScript main's returned entries reach the next nodes,
 * and a throwing script or a language other than javascript fails the node.
 */
package kd.ai.nova.dflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ai.nova.dflow.api.FlowLogProvider;
import kd.ai.nova.dflow.api.RequestContext;
import kd.ai.nova.dflow.api.Response;
import kd.ai.nova.dflow.log.model.NodeLogVo;

class CodeNodeTest {

    /**
     * The language and code are put into the YAML with formatted. The code sits inside a
     * double-quoted scalar, so it must hold no unescaped double quotes, which is why the scripts
     * use single quotes.
     */
    private static String flow(String language, String code) {
        return """
                workflow:
                  graph:
                    nodes:
                      - {id: start, data: {type: start, title: Start, variables: [{variable: a}, {variable: b}]}}
                      - id: code
                        data:
                          type: code
                          title: Code
                          code_language: %s
                          code: "%s"
                          variables: [{variable: a, value_selector: [start, a]}, {variable: b, value_selector: [start, b]}]
                          outputs: {sum: {type: number}, items: {type: "array[number]"}}
                      - {id: answer, data: {type: answer, title: Answer, answer: "Sum: {{#code.sum#}}"}}
                      - id: end
                        data: {type: end, title: End, outputs: [{variable: sum, value_selector: [code, sum]}, {variable: items, value_selector: [code, items]}]}
                    edges:
                      - {source: start, target: code, sourceHandle: source}
                      - {source: code, target: answer, sourceHandle: source}
                      - {source: answer, target: end, sourceHandle: source}
                """.formatted(language, code);
    }

    @Test
    void javascriptMainOutputsReachTheNextNodes() throws Exception {
        // main takes one object that it destructures; the variables list fills its a and b from
        // start's inputs.
        String flow = flow("javascript", "function main({a, b}) { return {sum: a + b, items: [a, b]} }");
        Response response = Flows.run(Flows.request(flow).inputs(Map.of("a", 2, "b", 3)).build());

        assertTrue(response.isSuccess(), response.getError());
        assertEquals("Sum: 5", response.getAnswer());
        // Map equality compares boxed types, so the outputs must hold Long values, 5L and [2L,
        // 3L], even though the inputs were the Integers 2 and 3.
        assertEquals(Map.of("sum", 5L, "items", List.of(2L, 3L)), response.getOutputs());
    }

    @Test
    void throwingScriptAndOtherLanguagesFailTheNode() throws Exception {
        // With a = 2 the thrown message is "bad input 2". Only the code node's log is checked, not
        // the response.
        NodeLogVo thrown = codeNodeLog(flow("javascript", "function main({a}) { throw new Error('bad input ' + a) }"));
        assertEquals("failed", thrown.getStatus());
        assertTrue(thrown.getError().contains("bad input 2"), thrown.getError());

        // The node's error text must name the language it refused.
        NodeLogVo python = codeNodeLog(flow("python3", "def main(a, b): return {}"));
        assertEquals("failed", python.getStatus());
        assertTrue(python.getError().contains("python3"), python.getError());
    }

    /**
     * The flow runs first, then the main node logs are read by the request's id; orElseThrow fails
     * the test if the code node left no log.
     */
    private static NodeLogVo codeNodeLog(String flow) throws Exception {
        RequestContext request = Flows.request(flow).inputs(Map.of("a", 2, "b", 3)).build();
        Flows.run(request);
        return FlowLogProvider.getMainNodeLog(request.getRequestId(), true).stream()
                .filter(log -> "code".equals(log.getNodeId())).findFirst().orElseThrow();
    }
}
