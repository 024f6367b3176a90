/*
 * Small stand-in for the maker's SDK, written from the engine's callers: per-request sampling
 * options. Null means "not set"; additional parameters with a null value are skipped.
 */
package kd.ai.nova.chat;

import java.util.HashMap;
import java.util.Map;

public class RequestOptions {

    private final Double topP;
    private final Double temperature;
    private final Integer maxTokens;
    private final Map<String, Object> additionalParameters;
    private final Boolean enableThinking;

    private RequestOptions(Builder builder) {
        this.topP = builder.topP;
        this.temperature = builder.temperature;
        this.maxTokens = builder.maxTokens;
        this.additionalParameters = builder.additionalParameters;
        this.enableThinking = builder.enableThinking;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Double getTopP() {
        return topP;
    }

    public Double getTemperature() {
        return temperature;
    }

    public Integer getMaxTokens() {
        return maxTokens;
    }

    public Map<String, Object> getAdditionalParameters() {
        return additionalParameters;
    }

    public Boolean getEnableThinking() {
        return enableThinking;
    }

    public static class Builder {
        private Double topP;
        private Double temperature;
        private Integer maxTokens;
        private final Map<String, Object> additionalParameters = new HashMap<>();
        private Boolean enableThinking;

        public Builder topP(Double topP) {
            this.topP = topP;
            return this;
        }

        public Builder temperature(Double temperature) {
            this.temperature = temperature;
            return this;
        }

        public Builder maxTokens(Integer maxTokens) {
            this.maxTokens = maxTokens;
            return this;
        }

        public Builder additionalParameter(String name, Object value) {
            if (value != null) {
                additionalParameters.put(name, value);
            }
            return this;
        }

        public Builder enableThinking(Boolean enableThinking) {
            this.enableThinking = enableThinking;
            return this;
        }

        public RequestOptions build() {
            return new RequestOptions(this);
        }
    }
}
