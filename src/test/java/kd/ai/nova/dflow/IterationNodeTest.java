/*
 * The iteration node through FlowEngine: a code child runs once per item, in order, one after
 * another or in parallel; an empty list skips the children; a failing item is dropped, kept as
 * null or fails the node by the error handle mode; an LLM child streams through the run's handler.
 */
package kd.ai.nova.dflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ai.nova.dflow.api.FlowLogProvider;
import kd.ai.nova.dflow.api.RequestContext;
import kd.ai.nova.dflow.api.Response;
import kd.ai.nova.dflow.log.model.NodeLogVo;
import kd.ai.nova.stub.StandInModelServer;

/**
 * Every test feeds a list under "items" and reads the collected results from the end node's
 * "result" output.
 */
class IterationNodeTest {

    /**
     * The children text is spliced into the node list and childEdges into the edge list. Because
     * the iter_start → child edge is fixed, every children text must contain a node with id child.
     * output_selector names the child output gathered per item, and parallel_nums is always 2
     * here.
     */
    private static String flow(boolean parallel, String errorHandleMode, String children, String childEdges,
                               String outputSelector) {
        return """
                workflow:
                  graph:
                    nodes:
                      - {id: start, data: {type: start, title: Start, variables: [{variable: items}]}}
                      - id: iter
                        data:
                          type: iteration
                          title: Each
                          start_node_id: iter_start
                          iterator_selector: [start, items]
                          output_selector: %s
                          is_parallel: %s
                          parallel_nums: 2
                          error_handle_mode: %s
                      - {id: iter_start, parentId: iter, data: {type: iteration-start, title: Begin}}
                %s
                      - {id: answer, data: {type: answer, title: Answer, answer: "Got {{#iter.output#}}"}}
                      - id: end
                        data: {type: end, title: End, outputs: [{variable: result, value_selector: [iter, output]}]}
                    edges:
                      - {source: start, target: iter, sourceHandle: source}
                      - {source: iter_start, target: child, sourceHandle: source}
                      - {source: iter, target: answer, sourceHandle: source}
                      - {source: answer, target: end, sourceHandle: source}
                %s
                """.formatted(outputSelector, parallel, errorHandleMode, children, childEdges);
    }

    /**
     * The JavaScript child throws on 'bad' and otherwise joins item and index, so "b" at index 1
     * gives "b1". No extra edges are needed beyond the fixed iter_start → child one.
     */
    private static String codeFlow(boolean parallel, String errorHandleMode) {
        return flow(parallel, errorHandleMode, """
                      - id: child
                        parentId: iter
                        data:
                          type: code
                          title: Code
                          code_language: javascript
                          code: "function main({item, index}) { if (item == 'bad') throw new Error('bad item'); return {out: item + index} }"
                          variables: [{variable: item, value_selector: [iter, item]}, {variable: index, value_selector: [iter, index]}]
                """, "", "[child, out]");
    }

    /**
     * This helper asserts success, so the "terminated" failure cases build and run their request
     * directly.
     */
    private static Response run(String flow, List<String> items) throws Exception {
        Response response = Flows.run(Flows.request(flow).inputs(Map.of("items", items)).build());
        assertTrue(response.isSuccess(), response.getError());
        return response;
    }

    @Test
    void eachItemRunsTheChildrenInOrder() throws Exception {
        // Both modes expect the same list, so parallel runs must still keep results in item order.
        for (boolean parallel : new boolean[] {false, true}) {
            Response response = run(codeFlow(parallel, "terminated"), List.of("a", "b", "c"));

            assertEquals(Map.of("result", List.of("a0", "b1", "c2")), response.getOutputs(), "parallel " + parallel);
            // The answer node renders the list output as JSON text.
            assertEquals("Got [\"a0\",\"b1\",\"c2\"]", response.getAnswer());
        }
    }

    @Test
    void emptyListAndFailingItemsFollowTheMode() throws Exception {
        RequestContext empty = Flows.request(codeFlow(false, "terminated")).inputs(Map.of("items", List.of())).build();
        Response response = Flows.run(empty);
        assertTrue(response.isSuccess(), response.getError());
        assertEquals(Map.of("result", List.of()), response.getOutputs());
        // The log has no child or iter_start entries, which shows the children never ran for the
        // empty list.
        assertEquals(List.of("start", "iter", "answer", "end"),
                FlowLogProvider.getMainNodeLog(empty.getRequestId(), true).stream().map(NodeLogVo::getNodeId).toList());

        for (boolean parallel : new boolean[] {false, true}) {
            // The failing "bad" item is dropped. Survivors keep their original index, so the last
            // one is "c2", not "c1".
            assertEquals(List.of("a0", "c2"),
                    run(codeFlow(parallel, "remove-abnormal-output"), List.of("a", "bad", "c")).getOutputs().get("result"));
            // The failed item's slot holds null. Arrays.asList is used because List.of rejects
            // null elements.
            assertEquals(Arrays.asList("a0", null, "c2"),
                    run(codeFlow(parallel, "continue-on-error"), List.of("a", "bad", "c")).getOutputs().get("result"));
            // In terminated mode the whole run fails, and the iteration node's own log entry
            // carries the status "failed".
            RequestContext terminated = Flows.request(codeFlow(parallel, "terminated")).inputs(Map.of("items", List.of("a", "bad", "c"))).build();
            assertFalse(Flows.run(terminated).isSuccess(), "parallel " + parallel);
            assertEquals("failed", FlowLogProvider.getMainNodeLog(terminated.getRequestId(), true).stream()
                    .filter(log -> log.getNodeId().equals("iter")).findFirst().orElseThrow().getStatus());
        }
    }

    @Test
    void llmInsideTheIterationStreamsThroughTheHandler() throws Exception {
        StandInModelServer server = StandInModelServer.start();
        try {
            // child_answer streams each item's text followed by ";". The extra edge is indented
            // six spaces so it lines up with the other entries under edges.
            String flow = flow(false, "terminated", """
                          - id: child
                            parentId: iter
                            data:
                              type: llm
                              title: Reply
                              model: {name: chat-model}
                              prompt_template: [{role: user, text: "item {{#iter.item#}}"}]
                          - {id: child_answer, parentId: iter, data: {type: answer, title: Item, answer: "{{#child.text#}};"}}
                    """, "      - {source: child, target: child_answer, sourceHandle: source}", "[child, text]");
            List<String> messages = new ArrayList<>();
            Response response = Flows.run(Flows.request(flow, server.baseUrl()).inputs(Map.of("items", List.of("x", "y"))).build(), messages);

            assertTrue(response.isSuccess(), response.getError());
            // The echo counts one message per call, because each prompt holds only the single user
            // template.
            List<String> replies = List.of("Echo: item x (1 messages received)", "Echo: item y (1 messages received)");
            assertEquals(Map.of("result", replies), response.getOutputs());
            String streamed = String.join("", messages);
            // startsWith is used because the top-level answer's "Got ..." text is streamed after
            // the two item answers.
            assertTrue(streamed.startsWith(replies.get(0) + ";" + replies.get(1) + ";"), streamed);
            // More than six pieces shows the replies arrived in chunks rather than as whole
            // strings.
            assertTrue(messages.size() > 6, "streamed in pieces: " + messages);
        } finally {
            server.close();
        }
    }
}
