/*
 * What the HTTP request node sends its request through. The default one, held by
 * HttpToMServiceRequestFactory, sends real HTTP; a caller may register its own through
 * FlowEngine.builder().httpToMServiceRequest(...).
 */
package kd.ai.nova.dflow.nodes.httprequest;

import java.time.Duration;
import java.util.Map;

public interface HttpToMServiceRequest {

    /**
     * Sends one request and returns the answer, whatever its status code. A null body sends none;
     * a null timeout waits without limit.
     */
    Reply send(String method, String url, Map<String, String> headers, String body, Duration timeout) throws Exception;

    /**
     * The answer: status code, body text and headers (several values of one header joined by ", ").
     */
    record Reply(int statusCode, String body, Map<String, String> headers) {
    }
}
