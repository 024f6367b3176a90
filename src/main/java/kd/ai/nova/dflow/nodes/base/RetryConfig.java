/*
 * A node's retry settings, bound from retry_config; the interval is given in milliseconds.
 */
package kd.ai.nova.dflow.nodes.base;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RetryConfig {

    @JsonProperty("retry_enabled")
    private boolean retryEnabled;

    @JsonProperty("max_retries")
    private int maxRetries;

    @JsonProperty("retry_interval")
    private int retryInterval;

    public boolean isRetryEnabled() {
        return retryEnabled;
    }

    public int getMaxRetries() {
        return maxRetries;
    }

    public int getRetryIntervalSeconds() {
        return retryInterval / 1000;
    }
}
