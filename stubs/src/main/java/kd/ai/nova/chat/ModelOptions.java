/*
 * Small stand-in for the maker's SDK, written from the engine's callers: where an
 * OpenAI-compatible model is reached (base URL such as "http://host:port/v1"), its key and name.
 */
package kd.ai.nova.chat;

public class ModelOptions {

    private final String baseUrl;
    private final String apiKey;
    private final String modelName;

    private ModelOptions(Builder builder) {
        this.baseUrl = builder.baseUrl;
        this.apiKey = builder.apiKey;
        this.modelName = builder.modelName;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getModelName() {
        return modelName;
    }

    public static class Builder {
        private String baseUrl;
        private String apiKey;
        private String modelName;

        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder apiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder modelName(String modelName) {
            this.modelName = modelName;
            return this;
        }

        public ModelOptions build() {
            return new ModelOptions(this);
        }
    }
}
