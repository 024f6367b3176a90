/*
 * Holds the HttpToMServiceRequest that HTTP request nodes send through. Until a caller replaces
 * it, the held one sends real HTTP/1.1 with java.net.http.
 */
package kd.ai.nova.dflow.nodes.httprequest;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Static holder for the process-wide sender that HttpRequestNode calls; there are no instances and
 * no per-flow state.
 */
public class HttpToMServiceRequestFactory {

    /**
     * A single HTTP/1.1 client is shared by every default send.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * volatile makes a sender registered on one thread visible to node runs on other threads; each
     * run reads it once per request.
     */
    private static volatile HttpToMServiceRequest httpToMServiceRequest = HttpToMServiceRequestFactory::sendHttp;

    /**
     * The given sender replaces the current one for all later requests. A null argument is stored
     * as given, without a check.
     */
    public static void resHttpToMServiceRequest(HttpToMServiceRequest request) {
        httpToMServiceRequest = request;
    }

    public static HttpToMServiceRequest getHttpToMServiceRequest() {
        return httpToMServiceRequest;
    }

    private static HttpToMServiceRequest.Reply sendHttp(String method, String url, Map<String, String> headers,
                                                        String body, Duration timeout) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers are added one by one. java.net.http rejects restricted names such as "Host" or
        // "Content-Length" with an IllegalArgumentException, which the node turns into FAILED.
        headers.forEach(builder::header);
        if (timeout != null) {
            builder.timeout(timeout);
        }
        // Blocks until the whole response body has been read as a String.
        HttpResponse<String> response = CLIENT.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        Map<String, String> replyHeaders = new LinkedHashMap<>();
        // Repeated headers are joined into one value; for example, two Set-Cookie values become
        // "a=1, b=2".
        response.headers().map().forEach((name, values) -> replyHeaders.put(name, String.join(", ", values)));
        return new HttpToMServiceRequest.Reply(response.statusCode(), response.body(), replyHeaders);
    }
}
