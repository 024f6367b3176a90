/*
 * What a run ended with: whether it succeeded, the flow's outputs, the error, and the answer text
 * it streamed.
 */
package kd.ai.nova.dflow.api;

import java.util.Map;

public class Response {

    private final boolean success;
    private final Map<String, Object> outputs;
    private final String error;
    private final String answer;

    public Response(boolean success, Map<String, Object> outputs, String error, String answer) {
        this.success = success;
        this.outputs = outputs;
        this.error = error;
        this.answer = answer;
    }

    public boolean isSuccess() {
        return success;
    }

    public Map<String, Object> getOutputs() {
        return outputs;
    }

    public String getError() {
        return error;
    }

    public String getAnswer() {
        return answer;
    }

    @Override
    public String toString() {
        return "Response{success=" + success + ", outputs=" + outputs + ", error=" + error + ", answer=" + answer + "}";
    }
}
