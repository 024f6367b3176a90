/*
 * Runs an HTTP request node. It renders the url, headers, params, body and key from the variable
 * pool, adds the params to the url's query and the authorization to the headers, and sends the
 * request through HttpToMServiceRequestFactory's current HttpToMServiceRequest. Outputs are
 * status_code, body and headers; a non-2xx answer ends FAILED with those outputs, and a request
 * that could not be sent ends FAILED with the error.
 */
package kd.ai.nova.dflow.nodes.httprequest;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.nova.dflow.nodes.NodeType;
import kd.ai.nova.dflow.nodes.base.BaseNode;
import kd.ai.nova.dflow.runtime.Graph;
import kd.ai.nova.dflow.runtime.GraphInitParams;
import kd.ai.nova.dflow.runtime.GraphRunContext;
import kd.ai.nova.dflow.runtime.entities.GraphRuntimeState;
import kd.ai.nova.dflow.runtime.entities.NodeRunResult;
import kd.ai.nova.dflow.runtime.entities.WorkflowNodeExecutionStatus;

public class HttpRequestNode extends BaseNode<HttpRequestNodeData> {

    private static final String ERROR_TYPE = "HttpRequestNodeError";

    public HttpRequestNode(String id, Map<String, Object> config, GraphInitParams graphInitParams,
                           Graph graph, GraphRuntimeState graphRuntimeState, String previousNodeId,
                           String threadPoolId) {
        super(NodeType.HTTP_REQUEST, HttpRequestNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        // The url is rendered first and the params are appended to the rendered text.
        String url = render(nodeData.getUrl());
        Map<String, String> params = parseLines(render(nodeData.getParams()));
        if (!params.isEmpty()) {
            url += (url.contains("?") ? "&" : "?") + formEncode(params);
        }
        Map<String, String> headers = parseLines(render(nodeData.getHeaders()));
        // Authorization is applied after the header lines are parsed, so it replaces a header line
        // whose name matches exactly.
        addAuthorization(headers);
        String body = null;
        HttpRequestNodeData.Body bodyConfig = nodeData.getBody();
        // A missing body, a missing type or type "none" sends no body, and the body data is not
        // rendered in that case.
        if (bodyConfig != null && bodyConfig.getType() != null && !"none".equals(bodyConfig.getType())) {
            String data = render(bodyConfig.getData());
            switch (bodyConfig.getType()) {
                case "json":
                    body = data;
                    // Each body type sets a default Content-Type only if the header text gave
                    // none; see setContentType.
                    setContentType(headers, "application/json");
                    break;
                case "x-www-form-urlencoded":
                    body = formEncode(parseLines(data));
                    setContentType(headers, "application/x-www-form-urlencoded");
                    break;
                // Any other type, including raw-text, is sent as the rendered text with
                // text/plain.
                default:
                    body = data;
                    setContentType(headers, "text/plain");
            }
        }
        // The timeout is in seconds. Null is passed on as no timeout, which waits without limit.
        Duration timeout = nodeData.getTimeout() != null ? Duration.ofSeconds(nodeData.getTimeout()) : null;

        HttpToMServiceRequest.Reply reply;
        try {
            // The sender is looked up on every run, so a replacement registered in the factory
            // applies to later runs. A null method throws here inside the try and ends FAILED.
            reply = HttpToMServiceRequestFactory.getHttpToMServiceRequest()
                    .send(nodeData.getMethod().toUpperCase(), url, headers, body, timeout);
        } catch (Exception e) {
            // A send failure carries no outputs. Its error text is toString(), which includes the
            // exception's class name.
            return NodeRunResult.error(WorkflowNodeExecutionStatus.FAILED, e, e.toString(), ERROR_TYPE);
        }
        Map<String, Object> outputs = new HashMap<>();
        outputs.put("status_code", reply.statusCode());
        outputs.put("body", reply.body());
        outputs.put("headers", reply.headers());
        // Only status codes 200 through 299 succeed, so 204 succeeds while 302 and 404 fail.
        if (reply.statusCode() >= 200 && reply.statusCode() < 300) {
            return NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED, outputs);
        }
        // A non-2xx answer keeps status_code, body and headers as outputs so later steps can still
        // read what the server returned.
        NodeRunResult result = NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.FAILED, outputs);
        result.setError("Request failed with status code " + reply.statusCode());
        result.setErrorType(ERROR_TYPE);
        return result;
    }

    private void addAuthorization(Map<String, String> headers) {
        HttpRequestNodeData.Authorization authorization = nodeData.getAuthorization();
        // Only type "api-key" with a config adds a header; every other case leaves the headers
        // unchanged.
        if (authorization == null || !"api-key".equals(authorization.getType()) || authorization.getConfig() == null) {
            return;
        }
        HttpRequestNodeData.AuthorizationConfig config = authorization.getConfig();
        String apiKey = render(config.getApiKey());
        // A null or blank header name falls back to "Authorization".
        String header = config.getHeader() == null || config.getHeader().isBlank() ? "Authorization" : config.getHeader();
        if ("bearer".equals(config.getType())) {
            headers.put(header, "Bearer " + apiKey);
        } else if ("basic".equals(config.getType())) {
            headers.put(header, "Basic " + apiKey);
        } else {
            // Any other config type puts the rendered key into the header with no prefix.
            headers.put(header, apiKey);
        }
    }

    private String render(String template) {
        // A null template renders as "", so an unset url becomes "" and unset params or headers
        // parse to an empty map.
        return template == null ? "" : graphRuntimeState.getVariablePool().convertTemplate(template);
    }

    private static void setContentType(Map<String, String> headers, String contentType) {
        // The check ignores case, so a "content-type" line from the header text blocks the
        // default.
        if (headers.keySet().stream().noneMatch("Content-Type"::equalsIgnoreCase)) {
            headers.put("Content-Type", contentType);
        }
    }

    /**
     * "Key:Value" lines to a map; blank lines are skipped, and a line without a colon gets "".
     */
    private static Map<String, String> parseLines(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        // Lines are split on "\n" only. A trailing "\r" is removed later by trim. For example,
        // "a:1\n\nb" gives {a=1, b=""}.
        for (String line : text.split("\n")) {
            if (line.isBlank()) {
                continue;
            }
            // The limit of 2 keeps colons in values: "Host:h:8080" gives key "Host" and value
            // "h:8080".
            String[] keyValue = line.split(":", 2);
            // A repeated key keeps its first position in the map but takes the value of its last
            // line.
            map.put(keyValue[0].trim(), keyValue.length > 1 ? keyValue[1].trim() : "");
        }
        return map;
    }

    private static String formEncode(Map<String, String> values) {
        // Keys and values are form-encoded as UTF-8 and joined with "&". A space becomes "+", so
        // "a b:c" gives "a+b=c".
        return values.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }
}
