/*
 * Test helper: builds requests for flow files and runs them through FlowEngine as a caller does.
 */
package kd.ai.nova.dflow;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import kd.ai.nova.chat.ModelOptions;
import kd.ai.nova.dflow.api.FlowEngine;
import kd.ai.nova.dflow.api.RequestContext;
import kd.ai.nova.dflow.api.Response;
import kd.ai.nova.dflow.api.StreamMessageHandler;
import kd.ai.nova.dflow.event.MessageEvent;

public final class Flows {

    private static final AtomicLong REQUEST_IDS = new AtomicLong(System.currentTimeMillis());
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });

    private Flows() {
    }

    /**
     * A request for the flow with a fresh request and conversation id, query "hello" and model
     * options under "default" pointing at baseUrl.
     */
    public static RequestContext.Builder request(String flowContent, String baseUrl) {
        long requestId = REQUEST_IDS.incrementAndGet();
        return RequestContext.builder()
                .requestId(requestId)
                .flowId("test-flow")
                .flowContent(flowContent)
                .conversationId("conversation-" + requestId)
                .user("tester")
                .query("hello")
                .defaultModelOptionsConfig(ModelOptions.builder().baseUrl(baseUrl).apiKey("test").modelName("stand-in").build());
    }

    public static RequestContext.Builder request(String flowContent) {
        return request(flowContent, "http://127.0.0.1:9/v1");
    }

    /**
     * Runs the request, adding each streamed message's content to messages.
     */
    public static Response run(RequestContext requestContext, List<String> messages) throws Exception {
        return FlowEngine.builder().build().execute(requestContext, new StreamMessageHandler() {
            @Override
            public void onMessageEvent(MessageEvent messageEvent) {
                messages.add(messageEvent.getContent());
            }

            @Override
            public void onFinished(Response response) {
            }
        }, EXECUTOR).get(60, TimeUnit.SECONDS);
    }

    public static Response run(RequestContext requestContext) throws Exception {
        return run(requestContext, new java.util.ArrayList<>());
    }
}
