/*
 * Carries an HTTP request node's configuration as bound by Jackson: method, url, headers and
 * params as "Key:Value" lines, the body, the authorization and a timeout in seconds. Every string
 * may hold {{#node.key#}} references.
 */
package kd.ai.nova.dflow.nodes.httprequest;

import com.fasterxml.jackson.annotation.JsonProperty;

import kd.ai.nova.dflow.nodes.base.BaseNodeData;

public class HttpRequestNodeData extends BaseNodeData {

    private String method;

    private String url;

    private String headers;

    private String params;

    private Body body;

    private Authorization authorization;

    private Integer timeout;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getHeaders() {
        return headers;
    }

    public void setHeaders(String headers) {
        this.headers = headers;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    public Authorization getAuthorization() {
        return authorization;
    }

    public void setAuthorization(Authorization authorization) {
        this.authorization = authorization;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }

    /**
     * type none, json, raw-text or x-www-form-urlencoded. data is the JSON or raw text, or for a
     * form "key:value" lines.
     */
    public static class Body {

        private String type;

        private String data;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }
    }

    /**
     * type no-auth or api-key; an api-key one has a config.
     */
    public static class Authorization {

        private String type;

        private AuthorizationConfig config;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public AuthorizationConfig getConfig() {
            return config;
        }

        public void setConfig(AuthorizationConfig config) {
            this.config = config;
        }
    }

    /**
     * type basic or bearer puts "Basic key" or "Bearer key" in the header (Authorization unless
     * named); custom puts the key itself in the named header.
     */
    public static class AuthorizationConfig {

        private String type;

        @JsonProperty("api_key")
        private String apiKey;

        private String header;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getApiKey() {
            return apiKey;
        }

        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }

        public String getHeader() {
            return header;
        }

        public void setHeader(String header) {
            this.header = header;
        }
    }
}
