/*
 * Failed nodes, retries and the default-value and fail-branch strategies, seen in the answer and
 * in the node logs.
 */
package kd.ai.nova.dflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.ai.nova.dflow.api.FlowLogProvider;
import kd.ai.nova.dflow.api.RequestContext;
import kd.ai.nova.dflow.api.Response;
import kd.ai.nova.dflow.log.model.NodeLogVo;
import kd.ai.nova.dflow.log.model.QueryLogParam;
import kd.ai.nova.dflow.log.model.WorkFlowLogVo;

class ErrorHandlingTest {

    /** start -> code (throws when x is "bad") -> answer, with the code node's extra data lines. */
    private static String codeFlow(String codeExtra, String edges) {
        // codeExtra is placed right after the code node's code line, so its lines must be indented
        // like the other data keys of that node. edges is appended under the edges key. The done
        // and failed answers are always in the graph; only the edges decide which one can run.
        return """
                workflow:
                  graph:
                    nodes:
                      - {id: start, data: {type: start, variables: [{variable: x}]}}
                      - id: code
                        data:
                          type: code
                          title: Check
                          code_language: javascript
                          variables: [{variable: x, value_selector: [start, x]}]
                          code: "function main({x}) { if (x == 'bad') throw new Error('bad input ' + x); return {result: 'ok ' + x} }"
                """ + codeExtra + """
                      - {id: done, data: {type: answer, answer: "done {{#code.result#}}"}}
                      - {id: failed, data: {type: answer, answer: "failed {{#code.error_message#}}"}}
                    edges:
                """ + edges;
    }

    /**
     * Maps each node id to the status of its log; if a node has several logs, a later one replaces
     * an earlier one.
     */
    private static Map<String, String> statuses(RequestContext request) {
        Map<String, String> statuses = new java.util.HashMap<>();
        FlowLogProvider.getMainNodeLog(request.getRequestId(), true).forEach(log -> statuses.put(log.getNodeId(), log.getStatus()));
        return statuses;
    }

    @Test
    void failureWithoutStrategyStopsTheRunAndIsLoggedAsError() throws Exception {
        // With no error_strategy and no edge to failed, the thrown error has nowhere to go.
        RequestContext request = Flows.request(codeFlow("", """
                      - {source: start, target: code, sourceHandle: source}
                      - {source: code, target: done, sourceHandle: source}
                """)).inputs(Map.of("x", "bad")).build();
        Response response = Flows.run(request);

        assertFalse(response.isSuccess());
        assertTrue(response.getError().contains("bad input bad"), response.getError());
        // done never ran, so the answer is the empty string, while the error carries the script's
        // message.
        assertEquals("", response.getAnswer());
        NodeLogVo code = FlowLogProvider.getMainNodeLog(request.getRequestId(), true).stream()
                .filter(log -> log.getNodeId().equals("code")).findFirst().orElseThrow();
        assertEquals("failed", code.getStatus());
        assertTrue(code.getError().contains("bad input bad"), code.getError());
        // done is missing from the map: a node that never started leaves no log.
        assertEquals(Map.of("start", "succeeded", "code", "failed"), statuses(request));
        // The run is found among all workflow logs by comparing request ids as text, since the run
        // log holds its id as a String.
        WorkFlowLogVo run = FlowLogProvider.getWorkFlowLogs(new QueryLogParam()).getFlowLogList().stream()
                .filter(log -> log.getRequestId().equals(String.valueOf(request.getRequestId()))).findFirst().orElseThrow();
        // The run's status is "error" while the node's is "failed", so run and node logs use
        // different words for a failure.
        assertEquals("error", run.getStatus());
    }

    @Test
    void defaultValueStrategyGoesOnWithTheDefaults() throws Exception {
        // default_value gives result the string fallback, so done's template {{#code.result#}}
        // still resolves after the throw.
        RequestContext request = Flows.request(codeFlow("""
                          error_strategy: default-value
                          default_value: [{key: result, type: string, value: fallback}]
                """, """
                      - {source: start, target: code, sourceHandle: source}
                      - {source: code, target: done, sourceHandle: source}
                """)).inputs(Map.of("x", "bad")).build();
        Response response = Flows.run(request);

        assertEquals("done fallback", response.getAnswer());
        // A node rescued by default-value is logged as "exception", not "failed", and the run goes
        // on to done.
        assertEquals("exception", statuses(request).get("code"));
    }

    @Test
    void failBranchStrategyFollowsTheEdgeOfTheOutcome() throws Exception {
        // With fail-branch, the node's outcome picks the edge: the handle success-branch leads to
        // done and fail-branch leads to failed.
        String flow = codeFlow("""
                          error_strategy: fail-branch
                """, """
                      - {source: start, target: code, sourceHandle: source}
                      - {source: code, target: done, sourceHandle: success-branch}
                      - {source: code, target: failed, sourceHandle: fail-branch}
                """);
        Response failed = Flows.run(Flows.request(flow).inputs(Map.of("x", "bad")).build());
        Response succeeded = Flows.run(Flows.request(flow).inputs(Map.of("x", "fine")).build());

        // After a failure, code.error_message starts with "Error: " and then the script's message;
        // startsWith allows any text after it.
        assertTrue(failed.getAnswer().startsWith("failed Error: bad input bad"), failed.getAnswer());
        // After a success only the success-branch edge is followed, so failed's answer does not
        // appear.
        assertEquals("done ok fine", succeeded.getAnswer());
    }

    @Test
    void retriedNodeSucceedsOnALaterAttempt() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back through getAddress when
        // the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The first request gets status 500 with the body busy, and every later request gets
            // 200 with fine. calls.get() reads the count just incremented, so the status matches
            // the body.
            byte[] body = (calls.incrementAndGet() == 1 ? "busy" : "fine").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(calls.get() == 1 ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // max_retries 2 allows up to two retries, but the second call succeeds, so only one
            // retry is expected.
            String flow = """
                    workflow:
                      graph:
                        nodes:
                          - {id: start, data: {type: start}}
                          - id: http
                            data:
                              type: http-request
                              title: Call
                              method: get
                              url: "http://127.0.0.1:%d/"
                              retry_config: {retry_enabled: true, max_retries: 2, retry_interval: 10}
                          - {id: answer, data: {type: answer, answer: "{{#http.status_code#}} {{#http.body#}}"}}
                        edges:
                          - {source: start, target: http, sourceHandle: source}
                          - {source: http, target: answer, sourceHandle: source}
                    """.formatted(server.getAddress().getPort());
            List<Integer> retryStarts = new ArrayList<>();
            // Records the retry index of each NodeStartEvent above zero; the first attempt has
            // index 0 and is left out.
            RequestContext request = Flows.request(flow).eventListener(event -> {
                if (event instanceof kd.ai.nova.dflow.event.NodeStartEvent start && start.getRetryIndex() > 0) {
                    retryStarts.add(start.getRetryIndex());
                }
            }).build();
            Response response = Flows.run(request);

            assertEquals("200 fine", response.getAnswer());
            // Exactly two calls and one retry start, with index 1: the 500 caused one retry, and
            // the success stopped any more.
            assertEquals(2, calls.get());
            assertEquals(List.of(1), retryStarts);
            NodeLogVo http = FlowLogProvider.getMainNodeLog(request.getRequestId(), true).stream()
                    .filter(log -> log.getNodeId().equals("http")).findFirst().orElseThrow();
            assertEquals("succeeded", http.getStatus());
            // The http node's log ends as succeeded and keeps retry index 1, the attempt that
            // succeeded.
            assertEquals(1, http.getRetryIndex());
        } finally {
            server.stop(0);
        }
    }
}
