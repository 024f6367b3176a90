/*
 * The core run through FlowEngine: a chat flow streams through the stand-in model server, a node
 * that throws ends the run as failed, a start -> end flow returns its outputs, and a request
 * without a query is refused; an answer node reports the variables its template uses.
 */
package kd.ai.nova.dflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ai.nova.dflow.api.FlowLogProvider;
import kd.ai.nova.dflow.api.RequestContext;
import kd.ai.nova.dflow.api.Response;
import kd.ai.nova.dflow.log.model.NodeLogVo;
import kd.ai.nova.dflow.nodes.answer.AnswerNode;
import kd.ai.nova.dflow.runtime.FlowRunner;
import kd.ai.nova.dflow.runtime.Graph;
import kd.ai.nova.dflow.runtime.GraphInitParams;
import kd.ai.nova.dflow.runtime.entities.GraphRuntimeState;
import kd.ai.nova.dflow.variable.VariablePool;
import kd.ai.nova.stub.StandInModelServer;

class FlowEngineTest {

    @Test
    void chatFlowStreamsTheModelReplyThroughTheAnswer() throws Exception {
        StandInModelServer server = StandInModelServer.start();
        try {
            RequestContext request = Flows.request(Files.readString(Path.of("example/chat-flow.yml")), server.baseUrl())
                    .query("how are you").inputs(Map.of("name", "Ada")).build();
            List<String> messages = new ArrayList<>();
            // The messages list collects the streamed pieces; joined together they must equal the
            // final answer.
            Response response = Flows.run(request, messages);

            String expected = "Dear Ada, the model says: Echo: how are you (from Ada) (2 messages received) -- end of answer.";
            assertTrue(response.isSuccess(), response.getError());
            assertEquals(expected, response.getAnswer());
            assertEquals(expected, String.join("", messages));
            // More than four pieces shows that the reply was streamed, not sent as a single
            // message.
            assertTrue(messages.size() > 4, "streamed in pieces: " + messages);
            List<NodeLogVo> logs = FlowLogProvider.getMainNodeLog(request.getRequestId(), true);
            // Node logs come in run order, and answer's log is present only because it ran after
            // llm.
            assertEquals(List.of("start", "llm", "answer"), logs.stream().map(NodeLogVo::getNodeId).toList());
            assertTrue(logs.stream().allMatch(log -> "succeeded".equals(log.getStatus())));
        } finally {
            server.close();
        }
    }

    @Test
    void nodeThatThrowsEndsTheRunAsFailed() throws Exception {
        // The LLM node's prompt names a variable that no node gives, so the node throws.
        String flow = """
                workflow:
                  graph:
                    nodes:
                      - {id: start, data: {type: start, title: Start}}
                      - {id: llm, data: {type: llm, title: Reply, model: {name: chat-model}, prompt_template: [{role: user, text: "{{#start.city#}}"}]}}
                      - {id: answer, data: {type: answer, title: Answer, answer: "{{#llm.text#}}"}}
                    edges:
                      - {source: start, target: llm, sourceHandle: source}
                      - {source: llm, target: answer, sourceHandle: source}
                """;
        // No inputs are given, so start.city is not in the pool when the prompt is filled.
        RequestContext request = Flows.request(flow).build();
        Response response = Flows.run(request);

        assertFalse(response.isSuccess());
        // The error names the missing reference in its written form, #start.city#.
        assertTrue(response.getError().contains("#start.city# not found"), response.getError());
        // answer never ran, so only two logs exist.
        assertEquals(List.of("start succeeded", "llm failed"), FlowLogProvider.getMainNodeLog(request.getRequestId(), true)
                .stream().map(log -> log.getNodeId() + " " + log.getStatus()).toList());
    }

    @Test
    void answerNodeReportsTheVariablesOfItsTemplate() throws Exception {
        // Parses the chat flow and builds an AnswerNode by hand from its graph config, without
        // running anything; the state gets an empty VariablePool.
        @SuppressWarnings("unchecked")
        Map<String, Object> graphConfig = (Map<String, Object>) FlowRunner.parseWorkflow(
                Files.readString(Path.of("example/chat-flow.yml"))).get("graph");
        Graph graph = Graph.init(graphConfig);
        Map<String, Object> config = graph.getNodeIdConfigMapping().get("answer");
        AnswerNode answer = new AnswerNode("answer-1", config, new GraphInitParams("chat", "f", graphConfig, null, 0),
                graph, new GraphRuntimeState(new VariablePool(), 0), null, null);

        // Each key is the node id, a dot and the reference with its hashes, and each value is the
        // selector, one entry for every reference in the answer template.
        assertEquals(Map.of("answer.#start.name#", List.of("start", "name"), "answer.#llm.text#", List.of("llm", "text")),
                answer.extractVariableSelectorToVariableMapping(graphConfig, config));
    }

    @Test
    void startToEndFlowReturnsItsOutputs() throws Exception {
        String flow = """
                workflow:
                  graph:
                    nodes:
                      - {id: start, data: {type: start, title: Start, variables: [{variable: city}]}}
                      - id: end
                        data: {type: end, title: End, outputs: [{variable: place, value_selector: [start, city]}]}
                    edges:
                      - {source: start, target: end, sourceHandle: source}
                """;
        // The end node's output reads start.city and names it place, so the outputs hold place
        // rather than city.
        Response response = Flows.run(Flows.request(flow).inputs(Map.of("city", "Lisbon")).build());

        assertTrue(response.isSuccess());
        assertEquals(Map.of("place", "Lisbon"), response.getOutputs());
    }

    @Test
    void requestWithoutQueryIsRefused() {
        // A query of only whitespace is refused by build itself, before any run, and the message
        // names query.
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> Flows.request("workflow: {}").query(" ").build());
        assertTrue(error.getMessage().contains("query"));
    }
}
