/*
 * Starts one run of a request. create parses the YAML flow file, builds the graph from its start
 * node, a variable pool holding the system variables, the caller's inputs and the conversation
 * variables (the file's defaults, overridden by what the conversation's storage holds), and the
 * main graph engine. run executes the engine on the caller's executor while a daemon thread
 * drains the run's stream queue: each message goes to the handler, and the flow end event
 * becomes the Response that completes the future.
 */
package kd.ai.nova.dflow.runtime;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import kd.ai.nova.dflow.api.RequestContext;
import kd.ai.nova.dflow.api.Response;
import kd.ai.nova.dflow.api.StreamMessageHandler;
import kd.ai.nova.dflow.conversation.ConversationStorageFactory;
import kd.ai.nova.dflow.conversation.GlobalVariableStorage;
import kd.ai.nova.dflow.event.Event;
import kd.ai.nova.dflow.event.FlowEndEvent;
import kd.ai.nova.dflow.event.MessageEvent;
import kd.ai.nova.dflow.exception.FlowEngineException;
import kd.ai.nova.dflow.variable.VariablePool;
import kd.ai.nova.util.JsonParser;

public class FlowRunner {

    /**
     * A single YAML-backed Jackson mapper is shared by all parses.
     */
    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());

    /**
     * Built once by create; run executes this same engine.
     */
    private final GraphEngine graphEngine;

    private FlowRunner(GraphEngine graphEngine) {
        this.graphEngine = graphEngine;
    }

    @SuppressWarnings("unchecked")
    public static FlowRunner create(RequestContext requestContext) {
        Map<String, Object> workflow = parseWorkflow(requestContext.getFlowContent());
        Map<String, Object> graphConfig = (Map<String, Object>) workflow.get("graph");
        // A missing graph section, or a graph that Graph.init returns as null, both end in the
        // no-start-node error.
        Graph graph = graphConfig != null ? Graph.init(graphConfig) : null;
        if (graph == null) {
            throw new FlowEngineException("Flow " + requestContext.getFlowId() + " has no start node.");
        }
        // Inputs go under the root node's id, where StartNode reads them.
        VariablePool variablePool = createVariablePool(requestContext.getSystemVariables(), graph.getRootNodeId(),
                requestContext.getInputs());
        GlobalVariableStorage storage = requestContext.getGlobalVariableStorage() != null
                ? requestContext.getGlobalVariableStorage() : ConversationStorageFactory.getStorage();
        // Definitions are keyed by id, so a later definition with the same id replaces an earlier
        // one. A stored value is written into the parsed definition map itself.
        Map<Object, Map<String, Object>> conversationVariables = new HashMap<>();
        for (Map<String, Object> variable : (List<Map<String, Object>>) workflow.getOrDefault("conversation_variables", List.of())) {
            conversationVariables.put(variable.get("id"), variable);
        }
        for (String json : storage.queryVariableJsons(requestContext.getConversationId(), requestContext.getExtraData())) {
            Map<String, Object> stored = JsonParser.fromJson(json, Map.class);
            // A stored record whose id is no longer defined in the flow file is ignored. A record
            // without a value puts null over the file's default.
            if (conversationVariables.containsKey(stored.get("id"))) {
                conversationVariables.get(stored.get("id")).put("value", stored.get("value"));
            }
        }
        conversationVariables.values().forEach(variable ->
                variablePool.add(Arrays.asList("conversation", String.valueOf(variable.get("name"))), variable.get("value")));
        return new FlowRunner(new GraphEngine(graph, graphConfig, variablePool, requestContext.getFlowId()));
    }

    /**
     * The flow file's "workflow" map.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseWorkflow(String flowContent) {
        // Any read or cast failure is wrapped with an "Invalid flow file" message, while a
        // FlowEngineException, such as the missing-workflow one, is rethrown as it is so its
        // message is not prefixed.
        try {
            Map<String, Object> content = YAML.readValue(flowContent, Map.class);
            Map<String, Object> workflow = (Map<String, Object>) content.get("workflow");
            if (workflow == null) {
                throw new FlowEngineException("Flow file has no workflow.");
            }
            return workflow;
        } catch (Exception e) {
            throw e instanceof FlowEngineException ? (FlowEngineException) e
                    : new FlowEngineException("Invalid flow file: " + e.getMessage(), e);
        }
    }

    /**
     * A pool with the system variables under "sys" and the inputs under the start node's id.
     */
    public static VariablePool createVariablePool(Map<String, Object> systemVariables, String startNodeId,
                                                  Map<String, Object> inputs) {
        // Null maps are skipped. For example, input key "x" goes to [startNodeId, "x"] and system
        // key "k" to ["sys", "k"].
        VariablePool variablePool = new VariablePool();
        if (systemVariables != null) {
            systemVariables.forEach((key, value) -> variablePool.add(Arrays.asList("sys", key), value));
        }
        if (inputs != null) {
            inputs.forEach((key, value) -> variablePool.add(Arrays.asList(startNodeId, key), value));
        }
        return variablePool;
    }

    public CompletableFuture<Response> run(RequestContext requestContext, StreamMessageHandler streamMessageHandler,
                                           ExecutorService executor) {
        // Each call gets a new RunContext, whose stream queue connects the engine to the drain
        // thread.
        RunContext runContext = new RunContext(requestContext);
        CompletableFuture<Response> result = new CompletableFuture<>();
        CompletableFuture<Void> running = CompletableFuture.runAsync(() -> graphEngine.run(runContext), executor);
        Thread drain = new Thread(() -> {
            StringBuilder answer = new StringBuilder();
            Response response = null;
            try {
                while (response == null) {
                    // The 100 ms timeout lets the loop wake up and notice an engine that finished
                    // without sending an end event; events other than messages and the end event
                    // are dropped.
                    Event event = runContext.getStreamMessageQueue().poll(100, TimeUnit.MILLISECONDS);
                    if (event instanceof MessageEvent) {
                        // The answer concatenates message contents in arrival order, so "Hel"
                        // followed by "lo" gives "Hello".
                        answer.append(((MessageEvent) event).getContent());
                        streamMessageHandler.onMessageEvent((MessageEvent) event);
                    } else if (event instanceof FlowEndEvent) {
                        FlowEndEvent end = (FlowEndEvent) event;
                        response = new Response(end.isSuccess(), end.getOutputs(), end.getError(), answer.toString());
                    } else if (event == null && running.isDone() && runContext.getStreamMessageQueue().isEmpty()) {
                        response = new Response(false, null, "Flow run ended without a result.", answer.toString());
                    }
                }
                // The run's log is closed after the end event; wait for it before finishing.
                running.exceptionally(e -> null).join();
                // The handler's onFinished runs before the future completes, and an exception from
                // the handler completes the future exceptionally instead.
                streamMessageHandler.onFinished(response);
                result.complete(response);
            } catch (Exception e) {
                // This also catches an interruption of the poll.
                result.completeExceptionally(e);
            }
        }, "flow-run-" + requestContext.getRequestId());
        // As a daemon thread, the drain thread does not keep the JVM alive.
        drain.setDaemon(true);
        drain.start();
        return result;
    }
}
