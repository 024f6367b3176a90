/*
 * Runs a flow file against the stand-in model server: prints each streamed message, the Response
 * and the run's node logs.
 * Usage: ChatExample <query> [flow file, default example/chat-flow.yml]
 */
package kd.ai.nova.dflow.example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.ai.nova.chat.ModelOptions;
import kd.ai.nova.dflow.api.FlowEngine;
import kd.ai.nova.dflow.api.FlowLogProvider;
import kd.ai.nova.dflow.api.RequestContext;
import kd.ai.nova.dflow.api.Response;
import kd.ai.nova.dflow.api.StreamMessageHandler;
import kd.ai.nova.dflow.event.MessageEvent;
import kd.ai.nova.dflow.log.model.NodeLogVo;
import kd.ai.nova.stub.StandInModelServer;

public class ChatExample {

    public static void main(String[] args) throws Exception {
        // Without arguments the query is "Hello". A second argument replaces the flow file path,
        // which is resolved against the working directory.
        String query = args.length > 0 ? args[0] : "Hello";
        String flow = Files.readString(Path.of(args.length > 1 ? args[1] : "example/chat-flow.yml"));
        // The flow file is read before this point, so a missing file fails before any server or
        // thread exists. The finally block closes the server.
        StandInModelServer server = StandInModelServer.start();
        // A single thread runs the flow, and the finally block shuts it down so the JVM can exit.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // Request id 1, set here, is the same key the node-log lookup below reads. The options
            // stored under chat-model point model calls at the local server's base URL.
            RequestContext request = RequestContext.builder()
                    .requestId(1L)
                    .flowId("chat-example")
                    .flowContent(flow)
                    .conversationId("conversation-1")
                    .user("example-user")
                    .query(query)
                    .inputs(Map.of("name", "Ada"))
                    .modelOptionsConfig("chat-model", ModelOptions.builder()
                            .baseUrl(server.baseUrl()).apiKey("not-needed").modelName("stand-in").build())
                    .build();
            // get() blocks until the run completes, so the response and node logs below are read
            // only after the flow has finished.
            Response response = FlowEngine.builder().build().execute(request, new StreamMessageHandler() {
                @Override
                public void onMessageEvent(MessageEvent messageEvent) {
                    System.out.println("message: " + messageEvent.getContent());
                }

                // Left empty because the same Response comes back from get() and is printed below.
                @Override
                public void onFinished(Response response) {
                }
            }, executor).get();
            System.out.println(response);
            // The id 1L must match the requestId given to the builder above, or the lookup reads
            // another run's logs.
            for (NodeLogVo log : FlowLogProvider.getMainNodeLog(1L, true)) {
                System.out.println("node " + log.getNodeId() + " (" + log.getNodeType() + "): " + log.getStatus()
                        + ", " + log.getElapsedTime() + " ms, outputs " + log.getOutputs());
            }
        } finally {
            // Runs whether the flow succeeds or throws, so the executor thread and the server are
            // always released.
            executor.shutdown();
            server.close();
        }
    }
}
