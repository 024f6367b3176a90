/*
 * Small stand-in for the maker's SDK, written from the engine's callers: streams a reply from an
 * OpenAI-compatible model through langchain4j's OpenAiStreamingChatModel. It sends the system
 * message (when non-empty), what the advisors add (e.g. history) and the user message, emits one
 * ChatResponse per streamed piece, and tells the advisors the full reply when the model completes.
 */
package kd.ai.nova.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import dev.langchain4j.data.message.ChatMessage;
import dev.langchain4j.data.message.SystemMessage;
import dev.langchain4j.data.message.UserMessage;
import dev.langchain4j.model.chat.response.StreamingChatResponseHandler;
import dev.langchain4j.model.openai.OpenAiStreamingChatModel;
import kd.ai.nova.chat.advisor.api.Advisor;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import reactor.core.publisher.Flux;

public class ChatClient {

    private final ModelOptions modelOptions;
    private final List<Advisor> advisors;

    private ChatClient(ModelOptions modelOptions, List<Advisor> advisors) {
        this.modelOptions = modelOptions;
        this.advisors = advisors;
    }

    public static Builder builder(ModelOptions modelOptions) {
        return new Builder(modelOptions);
    }

    public RequestSpec request(RequestOptions requestOptions) {
        return new RequestSpec(requestOptions);
    }

    private OpenAiStreamingChatModel model(RequestOptions options) {
        Map<String, Object> extra = options.getAdditionalParameters();
        OpenAiStreamingChatModel.OpenAiStreamingChatModelBuilder builder = OpenAiStreamingChatModel.builder()
                .baseUrl(modelOptions.getBaseUrl())
                .apiKey(modelOptions.getApiKey())
                .modelName(modelOptions.getModelName())
                .temperature(options.getTemperature())
                .topP(options.getTopP())
                .maxTokens(options.getMaxTokens())
                .frequencyPenalty(toDouble(extra.get("frequencyPenalty")))
                .presencePenalty(toDouble(extra.get("presencePenalty")));
        if (options.getEnableThinking() != null) {
            builder.customParameters(Map.of("enable_thinking", options.getEnableThinking()));
        }
        return builder.build();
    }

    private static Double toDouble(Object value) {
        return value == null ? null : Double.valueOf(value.toString());
    }

    public static class Builder {
        private final ModelOptions modelOptions;
        private final List<Advisor> advisors = new ArrayList<>();

        private Builder(ModelOptions modelOptions) {
            this.modelOptions = modelOptions;
        }

        public Builder defaultAdvisors(Advisor... advisors) {
            this.advisors.addAll(Arrays.asList(advisors));
            return this;
        }

        public ChatClient build() {
            return new ChatClient(modelOptions, advisors);
        }
    }

    public class RequestSpec {
        private final RequestOptions requestOptions;
        private String conversationId;
        private String user;
        private String system;

        private RequestSpec(RequestOptions requestOptions) {
            this.requestOptions = requestOptions;
        }

        /** Kept with the request; memory is bound to its conversation when it is built. */
        public RequestSpec conversationId(String conversationId) {
            this.conversationId = conversationId;
            return this;
        }

        public RequestSpec user(String user) {
            this.user = user;
            return this;
        }

        public RequestSpec system(String system) {
            this.system = system;
            return this;
        }

        public Flux<ChatResponse> stream() {
            return Flux.create(sink -> {
                List<ChatMessage> messages = new ArrayList<>();
                if (system != null && !system.isEmpty()) {
                    messages.add(SystemMessage.from(system));
                }
                for (Advisor advisor : advisors) {
                    messages.addAll(advisor.before());
                }
                UserMessage userMessage = UserMessage.from(user);
                messages.add(userMessage);
                model(requestOptions).chat(messages, new StreamingChatResponseHandler() {
                    @Override
                    public void onPartialResponse(String partialResponse) {
                        sink.next(new ChatResponse(partialResponse));
                    }

                    @Override
                    public void onCompleteResponse(dev.langchain4j.model.chat.response.ChatResponse response) {
                        try {
                            for (Advisor advisor : advisors) {
                                advisor.after(userMessage, response.aiMessage());
                            }
                            sink.complete();
                        } catch (RuntimeException e) {
                            sink.error(e);
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        sink.error(error);
                    }
                });
            });
        }
    }
}
