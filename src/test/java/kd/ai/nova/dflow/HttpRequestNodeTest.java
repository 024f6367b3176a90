/*
 * The HTTP request node through FlowEngine against a loopback server: a POST with a JSON body and
 * a bearer key, a GET with params, a 500 answer retried once whose outputs then pass on, and a
 * caller's own HttpToMServiceRequest.
 */
package kd.ai.nova.dflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.ai.nova.dflow.api.FlowEngine;
import kd.ai.nova.dflow.api.Response;
import kd.ai.nova.dflow.nodes.httprequest.HttpToMServiceRequest;
import kd.ai.nova.dflow.nodes.httprequest.HttpToMServiceRequestFactory;

/**
 * Each test gets a fresh loopback server, and the test reads `received` once the run is done. A
 * CopyOnWriteArrayList is used because the server's handler thread adds lines while the test
 * thread reads them.
 */
class HttpRequestNodeTest {

    private HttpServer server;
    private String baseUrl;
    /** One line per request received: method, URI, Authorization and Content-Type headers, body. */
    private final List<String> received = new CopyOnWriteArrayList<>();

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system choose a free port, so tests never clash on a fixed one. The
        // backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context on "/" catches every path. A header the request lacks is written as "null",
        // since getFirst returns null for it; this is why the GET test expects "null null".
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("Authorization") + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
            // Only the path /fail answers 500 with "down". Every other path answers 200 with "got
            // " followed by the request body, so a test can see exactly what the node sent.
            boolean fail = exchange.getRequestURI().getPath().equals("/fail");
            byte[] reply = (fail ? "down" : "got " + body).getBytes(StandardCharsets.UTF_8);
            // The reply length passed here sets a fixed Content-Length. Closing the exchange
            // finishes the response.
            exchange.sendResponseHeaders(fail ? 500 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        // The URL is read after start so it carries the port the system actually bound.
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
    }

    /** start (name) -> http (the given data lines) -> end (status, reply). */
    private static String flow(String httpData) {
        // The given lines lose their shared indent and are moved ten spaces in, which puts them
        // under the http node's `data:` beside type and title. stripTrailing drops the newline
        // that indent adds, so no blank line is left before the end node.
        return """
                workflow:
                  graph:
                    nodes:
                      - {id: start, data: {type: start, title: Start, variables: [{variable: name}]}}
                      - id: http
                        data:
                          type: http-request
                          title: Call
                %s
                      - id: end
                        data: {type: end, title: End, outputs: [{variable: status, value_selector: [http, status_code]}, {variable: reply, value_selector: [http, body]}]}
                    edges:
                      - {source: start, target: http, sourceHandle: source}
                      - {source: http, target: end, sourceHandle: source}
                """.formatted(httpData.stripIndent().indent(10).stripTrailing());
    }

    private static Response run(String flow) throws Exception {
        // Every run passes name "Ada", which the {{#start.name#}} templates in the node data
        // resolve to.
        return Flows.run(Flows.request(flow).inputs(Map.of("name", "Ada")).build());
    }

    @Test
    void postJsonWithBearerKeyReachesTheServerAndTheNextNode() throws Exception {
        Response response = run(flow("""
                method: post
                url: %s/items
                body: {type: json, data: '{"name": "{{#start.name#}}"}'}
                authorization: {type: api-key, config: {type: bearer, api_key: secret}}
                """.formatted(baseUrl)));

        // Exactly one request arrived. It has the method in upper case, the key sent as "Bearer
        // secret", a JSON content type, and the body with the template already filled in.
        assertEquals(List.of("POST /items Bearer secret application/json {\"name\": \"Ada\"}"), received);
        // The end node reads status_code as the number 200 and body as the server's echo.
        assertEquals(Map.of("status", 200, "reply", "got {\"name\": \"Ada\"}"), response.getOutputs());
    }

    @Test
    void getWithParamsSendsTheQueryString() throws Exception {
        // In Java the text is written as \\n, so YAML sees \n inside double quotes and turns it
        // into a newline. That gives two key:value lines, one per query parameter.
        run(flow("""
                method: get
                url: %s/search
                params: "q:{{#start.name#}} Lovelace\\nlimit:2"
                """.formatted(baseUrl)));

        // The space in "Ada Lovelace" arrives encoded as "+". With no auth and no body, both
        // headers print as null and the body part is empty.
        assertEquals(List.of("GET /search?q=Ada+Lovelace&limit=2 null null "), received);
    }

    @Test
    void failingAnswerIsRetriedThenItsOutputsPassOn() throws Exception {
        // With max_retries at 1, the original call plus one retry makes the two requests counted
        // below.
        Response response = run(flow("""
                method: get
                url: %s/fail
                retry_config: {retry_enabled: true, max_retries: 1, retry_interval: 50}
                """.formatted(baseUrl)));

        assertEquals(2, received.size());
        // Once the retries are used up, the 500 answer still reaches the end node as outputs
        // instead of stopping the run.
        assertEquals(Map.of("status", 500, "reply", "down"), response.getOutputs());
    }

    @Test
    void callersOwnHttpToMServiceRequestIsUsed() throws Exception {
        // The factory holds the request implementation the node uses. It is saved here and put
        // back in finally, so later tests use real HTTP again.
        HttpToMServiceRequest previous = HttpToMServiceRequestFactory.getHttpToMServiceRequest();
        try {
            // The built engine is discarded, and Flows.run builds its own engine. The test
            // therefore relies on the lambda registered by this builder still being used by that
            // later engine.
            FlowEngine.builder().httpToMServiceRequest((method, url, headers, body, timeout) ->
                    new HttpToMServiceRequest.Reply(201, "mine " + method + " " + url, Map.of())).build();
            Response response = run(flow("""
                    method: get
                    url: %s/x?n={{#start.name#}}
                    """.formatted(baseUrl)));

            // No request reached the loopback server, so the caller's lambda took the place of the
            // network call.
            assertTrue(received.isEmpty());
            // The lambda received the method in upper case and the URL with {{#start.name#}}
            // already filled in as "Ada".
            assertEquals(Map.of("status", 201, "reply", "mine GET " + baseUrl + "/x?n=Ada"), response.getOutputs());
        } finally {
            HttpToMServiceRequestFactory.resHttpToMServiceRequest(previous);
        }
    }
}
