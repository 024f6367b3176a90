/*
 * Fields every node's data carries, bound from the node's "data" map: type, title, version, error
 * strategy, default values and retry settings. Subclasses add their own fields; fields a class
 * does not know are ignored. A node without retry_config gets a disabled one.
 */
package kd.ai.nova.dflow.nodes.base;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class BaseNodeData {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private String type;

    private String title;

    private String version;

    @JsonProperty("error_strategy")
    private String errorStrategy;

    @JsonProperty("default_value")
    private List<DefaultValue> defaultValue;

    @JsonProperty("retry_config")
    private RetryConfig retryConfig = new RetryConfig();

    public BaseNodeData() {
    }

    public static <T> T fromData(Map<String, Object> data, Class<T> cls) {
        return MAPPER.convertValue(data != null ? data : Collections.emptyMap(), cls);
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getVersion() {
        return version;
    }

    public String getErrorStrategy() {
        return errorStrategy;
    }

    public RetryConfig getRetryConfig() {
        return retryConfig;
    }

    public void setRetryConfig(RetryConfig retryConfig) {
        this.retryConfig = retryConfig != null ? retryConfig : new RetryConfig();
    }

    /**
     * The default values as key -> value.
     */
    public Map<String, Object> getDefaultValueDict() {
        Map<String, Object> dict = new LinkedHashMap<>();
        if (defaultValue != null) {
            defaultValue.forEach(item -> dict.put(item.key, item.value));
        }
        return dict;
    }

    /**
     * One entry of default_value: {key, type, value}.
     */
    public static class DefaultValue {
        public String key;
        public String type;
        public Object value;
    }
}
