/*
 * Runs a workflow graph one node at a time. It walks from the root node, builds each node's class
 * by reflection and runs it with retry and error-strategy handling. It writes the node's outputs
 * into the shared variable pool and then follows outgoing edges, checking run conditions and
 * sending several targets to parallel branches on a thread pool. The public run methods wrap this
 * walk with flow start and end events, and only a top-level flow also puts its end event on the
 * stream message queue. Step count, timestamps, token totals and route states live in one
 * GraphRuntimeState that every branch of the run shares.
 */
package kd.ai.nova.dflow.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.ai.nova.dflow.condition.ConditionManager;
import kd.ai.nova.dflow.event.FlowEndEvent;
import kd.ai.nova.dflow.event.FlowStartEvent;
import kd.ai.nova.dflow.event.NodeEndEvent;
import kd.ai.nova.dflow.event.NodeStartEvent;
import kd.ai.nova.dflow.exception.FlowEngineException;
import kd.ai.nova.dflow.log.WorkflowLogEventListener;
import kd.ai.nova.dflow.nodes.NodeType;
import kd.ai.nova.dflow.nodes.NodeTypeClassesMapping;
import kd.ai.nova.dflow.nodes.base.BaseNode;
import kd.ai.nova.dflow.nodes.base.ErrorStrategy;
import kd.ai.nova.dflow.runtime.entities.FailBranchSourceHandle;
import kd.ai.nova.dflow.runtime.entities.GraphRuntimeState;
import kd.ai.nova.dflow.runtime.entities.NodeRunMetadataKey;
import kd.ai.nova.dflow.runtime.entities.NodeRunResult;
import kd.ai.nova.dflow.runtime.entities.RouteNodeState;
import kd.ai.nova.dflow.runtime.entities.RouteNodeStatus;
import kd.ai.nova.dflow.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.nova.dflow.runtime.event.ParallelBranchRunFailedEvent;
import kd.ai.nova.dflow.runtime.event.ParallelBranchRunStartedEvent;
import kd.ai.nova.dflow.runtime.event.ParallelBranchRunSucceededEvent;
import kd.ai.nova.dflow.variable.VariablePool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphEngine {
    /**
     * Static registry shared by every engine in the JVM and keyed by pool id. An engine built with
     * a non-null threadPoolId looks up its pool here, so the entry must still be registered when
     * that engine is constructed. releaseThread removes the entry only for the engine that created
     * it.
     */
    private static final Map<String, GraphEngineThreadPool> workflowThreadPoolMapping = new ConcurrentHashMap<>();
    private static final Logger logger = LoggerFactory.getLogger(GraphEngine.class);

    // Core components
    private final Graph graph;
    private final GraphInitParams initParams;
    private final GraphRuntimeState graphRuntimeState;
    /**
     * Upper bound on the step counter. The counter is checked before each node and increased in
     * runNode, so with a limit of 2 nodes run at counts 0, 1 and 2, and the check throws at count
     * 3.
     */
    private final int maxExecutionSteps;
    /**
     * Limit in whole seconds, measured by isTimedOut from the nanoTime stored in graphRuntimeState
     * when this engine was constructed.
     */
    private final int maxExecutionTime;
    private final GraphEngineThreadPool threadPool;
    private final String threadPoolId;
    /**
     * True only when this engine built the pool itself; only then does releaseThread delete the
     * registry entry.
     */
    private final boolean isMainThreadPool;
    /**
     * New random id for each engine instance. It tags every flow and node event, and child engines
     * report it as their parent flow instance id.
     */
    private final String flowInstanceId;

    /**
     * Builds an engine with no user id, call depth 0, no step or time limit (Integer.MAX_VALUE)
     * and a new thread pool of its own.
     */
    public GraphEngine(String workflowType,
                       String workflowId,
                       Graph graph,
                       Map<String, Object> graphConfig,
                       VariablePool variablePool) {
        this(
                workflowType,
                workflowId,
                null,
                0,
                graph,
                graphConfig,
                variablePool,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                null
        );
    }

    /**
     * Delegates with call depth 0 and a null pool id, so the engine gets its own pool and workflow
     * type "chat".
     */
    public GraphEngine(Graph graph, Map<String, Object> graphConfig,
                       VariablePool variablePool,
                       String flowId) {
        this(graph, graphConfig, flowId, 0, variablePool, null);
    }

    /**
     * Fixes the workflow type to "chat" with no step or time limits. A null threadPoolId creates a
     * new pool; any other value must name a pool that is already registered.
     */
    public GraphEngine(Graph graph,
                       Map<String, Object> graphConfig,
                       String workflowId,
                       int callDepth,
                       VariablePool variablePool,
                       String threadPoolId) {
        this(
                "chat",
                workflowId,
                null,
                callDepth,
                graph,
                graphConfig,
                variablePool,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE,
                threadPoolId
        );
    }



    /**
     * Main constructor. It resolves the thread pool first, because a bad pool id must fail before
     * any other state is built.
     */
    public GraphEngine(String workflowType,
                       String workflowId,
                       String userId,
                       int callDepth,
                       Graph graph,
                       Map<String, Object> graphConfig,
                       VariablePool variablePool,
                       int maxExecutionSteps,
                       int maxExecutionTime,
                       String threadPoolId) {
        // Initialize thread pool
        int threadPoolMaxSubmitCount = 100;
        // Fixed sizes that are passed to GraphEngineThreadPool only when this engine creates its
        // own pool; an engine joining an existing pool ignores them.
        int threadPoolMaxWorkers = 10;
        if (threadPoolId != null) {
            // A supplied id must belong to a pool whose creating engine has not finished its run.
            // Otherwise construction fails with IllegalArgumentException and no other field is
            // set.
            if (!workflowThreadPoolMapping.containsKey(threadPoolId)) {
                throw new IllegalArgumentException("Thread pool not found: " + threadPoolId);
            }
            this.threadPoolId = threadPoolId;
            threadPool = workflowThreadPoolMapping.get(threadPoolId);
            isMainThreadPool = false;
        } else {
            threadPool = new GraphEngineThreadPool(
                    threadPoolMaxWorkers,
                    "",
                    null,
                    new Object[0],
                    threadPoolMaxSubmitCount
            );
            this.threadPoolId = UUID.randomUUID().toString();
            this.isMainThreadPool = true;
            // Registering the new pool lets child engines and copies built with getThreadPoolId()
            // submit their branches to the same pool.
            workflowThreadPoolMapping.put(this.threadPoolId, threadPool);
        }
        // Initialize other fields
        this.graph = graph;
        this.initParams = new GraphInitParams(workflowType, workflowId, graphConfig, userId, callDepth);
        // The nanoTime captured here is the reference point for isTimedOut, so time spent between
        // construction and run counts toward maxExecutionTime.
        this.graphRuntimeState = new GraphRuntimeState(variablePool, System.nanoTime());
        this.maxExecutionSteps = maxExecutionSteps;
        this.maxExecutionTime = maxExecutionTime;
        this.flowInstanceId = UUID.randomUUID().toString();
    }

    /**
     * Top-level entry point. It notifies WorkflowLogEventListener before and after the graph run.
     * The inner run catches Exception and Error, so workflowRunEnd is still reached after a failed
     * flow, unless putting the end event on the stream queue is interrupted and
     * FlowEngineException escapes.
     */
    public void run(RunContext context) {
        logger.info("flow Starting run requestId:{}", context.getRequestContext().getRequestId());
        long startTime = System.currentTimeMillis();
        WorkflowLogEventListener.workflowRunStart(context.getRequestContext());
        GraphRunContext graphRunContext = new GraphRunContext(context, this);
        run(graphRunContext);
        logger.info("flow run end request:{}", graphRunContext.getRunContext().getRequestContext().getRequestId());
        WorkflowLogEventListener.workflowRunEnd(context, startTime, new Date().getTime());
    }

    /**
     * Runs the graph under a context, which may be one a parent engine prepared for a nested flow.
     * It fires a FlowStartEvent, walks from the root node, then fires a FlowEndEvent with either
     * the outputs or the error. Failures are reported through events instead of being rethrown,
     * and the pool is always released afterwards.
     */
    public void run(GraphRunContext graphRunContext) {
        // Collects the error messages of nodes that failed but continued under their error
        // strategy. The same list is shared by every parallel branch of this run.
        List<String> handleExceptions = Collections.synchronizedList(new ArrayList<>());
        long startTime = System.currentTimeMillis();
        graphRunContext.getRunContext().setStart(startTime);
        try {
            FlowStartEvent flowStartEvent = new FlowStartEvent(graphRunContext.getRunContext().getConversationId(),
                    this.flowInstanceId, startTime);
            // For a nested flow, the start event is linked to the parent engine's flow instance
            // and to the parent node through ids read from graphRunContext.
            if (graphRunContext.parentGraphEngine != null) {
                flowStartEvent.setParentFlowInstanceId(graphRunContext.parentGraphEngine.flowInstanceId);
                flowStartEvent.setParentNodeId(graphRunContext.parentNode.getNodeId());
                flowStartEvent.setParentNodeInstanceId(graphRunContext.parentNode.getNodeInstanceId());
            }
            graphRunContext.getRunContext().fireEvent(flowStartEvent);
            run(this.graph.getRootNodeId(), handleExceptions, graphRunContext);

            // For any workflow type other than "chat", the method returns here. No end timestamp
            // is set and no FlowEndEvent is fired, but the finally block still releases the pool.
            if (!"chat".equals(graphRunContext.getGraphEngine().initParams.getWorkflowType())) {
                return;
            }
            long endTime = System.currentTimeMillis();
            graphRunContext.getRunContext().setEnd(endTime);
            Map<String, Object> outputs = this.graphRuntimeState.getOutputs();

            // inner flow end event
            if (graphRunContext.parentGraphEngine != null) {
                // A nested flow fires its end event through the shared run context with parent ids
                // and returns without touching the stream queue; only the top-level flow puts
                // events there.
                FlowEndEvent event = new FlowEndEvent(graphRunContext.getRunContext().getConversationId(),
                        this.flowInstanceId, graphRunContext.parentGraphEngine.flowInstanceId,
                        graphRunContext.parentNode.getNodeId(), graphRunContext.parentNode.getNodeInstanceId(),
                        graphRunContext.getRunContext().getStart(), endTime, outputs);
                graphRunContext.getRunContext().fireEvent(event);
                return;
            }
            FlowEndEvent event = new FlowEndEvent(
                    graphRunContext.getRunContext().getConversationId(),
                    this.flowInstanceId,
                    null,
                    null,
                    null,
                    graphRunContext.getRunContext().getStart(),
                    endTime,
                    outputs);
            graphRunContext.getRunContext().fireEvent(event);
            try {
                // BlockingQueue.put waits while the queue has no room. An interruption during that
                // wait becomes a FlowEngineException, which escapes this method because it is
                // thrown inside the catch block.
                graphRunContext.getRunContext().getStreamMessageQueue().put(event);
            } catch (InterruptedException ex) {
                throw new FlowEngineException(ex);
            }
        } catch (Exception e) {
            // Catches every exception from the walk, including step or time limit breaches, failed
            // parallel branches and node exceptions. It sends an error FlowEndEvent with status 1
            // and the exception, using the same nested versus top-level split as the success path.
            logger.error("graph run error:", e);
            long endTime = System.currentTimeMillis();
            graphRunContext.getRunContext().setEnd(endTime);
            if (graphRunContext.parentGraphEngine != null) {
                FlowEndEvent event = new FlowEndEvent(graphRunContext.getRunContext().getConversationId(),
                        this.flowInstanceId, graphRunContext.parentGraphEngine.flowInstanceId,
                        graphRunContext.parentNode.getNodeId(), graphRunContext.parentNode.getNodeInstanceId(),
                        graphRunContext.getRunContext().getStart(), endTime, e.getMessage(), 1, e);
                graphRunContext.getRunContext().fireEvent(event);
                return;
            }
            FlowEndEvent event = new FlowEndEvent(graphRunContext.getRunContext().getConversationId(),
                    this.flowInstanceId, null, null, null,
                    graphRunContext.getRunContext().getStart(), endTime, e.getMessage(), 1, e);
            graphRunContext.getRunContext().fireEvent(event);
            try {
                graphRunContext.getRunContext().getStreamMessageQueue().put(event);
            } catch (InterruptedException ex) {
                throw new FlowEngineException(ex);
            }
        } catch (Error error) {
            // Errors are wrapped in a new FlowEngineException that keeps only the message. Unlike
            // the exception path, the parent ids are null even for nested flows, and the event is
            // always put on the stream queue.
            logger.error("flow run error:", error);
            long endTime = System.currentTimeMillis();
            graphRunContext.getRunContext().setEnd(endTime);

            FlowEndEvent event = new FlowEndEvent(graphRunContext.getRunContext().getConversationId(),
                    this.flowInstanceId, null, null, null,
                    graphRunContext.getRunContext().getStart(), endTime, error.getMessage(), 1,
                    new FlowEngineException(error.getMessage()));
            graphRunContext.getRunContext().fireEvent(event);
            try {
                graphRunContext.getRunContext().getStreamMessageQueue().put(event);
            } catch (InterruptedException ex) {
                throw new FlowEngineException(ex);
            }
        } finally {
            // Runs on every exit, including the early returns above, so a pool created by this
            // engine is never left in the registry after its run.
            releaseThread();
        }
    }

    // Unregisters the thread pool if this engine created it
    private void releaseThread() {
        // An engine that joined another engine's pool leaves the entry alone, so the pool stays
        // available to its siblings until the creating engine finishes.
        if (isMainThreadPool && workflowThreadPoolMapping.containsKey(threadPoolId)) {
            workflowThreadPoolMapping.remove(threadPoolId);
        }
    }

    /**
     * Starts a walk outside any parallel branch, with no parallel or parent-parallel ids.
     */
    private void run(String startNodeId,  List<String> handleExceptions, GraphRunContext graphRunContext) {
        run(startNodeId, null,  null, null, handleExceptions,graphRunContext);
    }

    /**
     * Core walk. It runs nodes one after another from startNodeId and picks each next node from
     * the outgoing edges. Inside a parallel branch, inParallelId is the branch's parallel and
     * parentParallelId is the enclosing one. Every step goes through the shared graphRuntimeState,
     * so concurrent branches add to the same step counter and route mapping.
     */
    private void run(String startNodeId,
                     String inParallelId,
                     String parentParallelId,
                     String parentParallelStartNodeId,
                     List<String> handleExceptions,
                     GraphRunContext graphRunContext) {
        // Inside a parallel branch, the start node is the branch's start node
        String parallelStartNodeId = (inParallelId != null) ? startNodeId : null;
        // The first node of a branch becomes parallelStartNodeId, which runNode records in the
        // metadata of every node in that branch.
        String nextNodeId = startNodeId;
        RouteNodeState previousRouteNodeState = null;

        // The loop condition at the bottom keeps a top-level walk (inParallelId null) going until
        // a break. A branch keeps looping only while nextNodeId is mapped to the same parallel, so
        // a target outside it is not run here; runParallelBranches continues from the parallel's
        // end node instead.
        do {
            // Check step limit
            if (this.graphRuntimeState.getNodeRunSteps() > this.maxExecutionSteps) {
                // Strict greater-than check: with maxExecutionSteps 5, a sixth node still runs,
                // and the walk throws before a seventh.
                throw new FlowEngineException("Max steps " + this.maxExecutionSteps + " reached.");
            }

            // Check time limit
            if (isTimedOut(this.graphRuntimeState.getStartAt(), this.maxExecutionTime)) {
                throw new FlowEngineException("Max execution time " + this.maxExecutionTime + "s reached.");
            }

            // Create and initialize execution state
            RouteNodeState routeNodeState = this.graphRuntimeState.getNodeRunState().createNodeState(nextNodeId);
            String nodeId = routeNodeState.getNodeId();
            Map<String, Object> nodeConfig = this.graph.getNodeIdConfigMapping().get(nodeId);
            if (nodeConfig == null) {
                throw new FlowEngineException("Node " + nodeId + " config not found.");
            }

            // Get node class
            Map<String, Object> dataConfig = (Map<String, Object>) nodeConfig.getOrDefault("data", new HashMap<>());
            // The type comes from the config's data.type. The version defaults to "1" when absent,
            // and together they select the implementing class.
            NodeType nodeType = NodeType.fromValue((String) dataConfig.get("type"));
            String nodeVersion = (String) dataConfig.getOrDefault("version", "1");
            Class<? extends BaseNode> nodeCls = NodeTypeClassesMapping.getNodeClass(nodeType, nodeVersion);

            // Instantiate node
            String previousNodeId = previousRouteNodeState != null ? previousRouteNodeState.getNodeId() : null;
            BaseNode nodeInstance;
            try {
                // Every node class must expose a public constructor with exactly these seven
                // parameter types in this order. Any reflection failure, including an exception
                // thrown inside the constructor, becomes a FlowEngineException.
                nodeInstance = nodeCls.getConstructor(
                        String.class, Map.class,
                        GraphInitParams.class, Graph.class,
                        GraphRuntimeState.class, String.class,
                        String.class
                ).newInstance(routeNodeState.getId(), nodeConfig, this.initParams,
                        this.graph, this.graphRuntimeState,
                        previousNodeId, this.threadPoolId
                );
            } catch (Exception e) {
                throw new FlowEngineException("Failed to instantiate node class", e);
            }

            try {
                // Execute node
                boolean shouldContinue = runNode(nodeInstance, routeNodeState, inParallelId,
                        parallelStartNodeId, parentParallelId, parentParallelStartNodeId,
                        handleExceptions, graphRunContext);

                // Update execution state
                this.graphRuntimeState.getNodeRunState().getNodeStateMapping().put(routeNodeState.getId(), routeNodeState);
                // The route from the previous node is recorded only after the current node has
                // returned from runNode. The first node of a walk or branch has no previous state
                // here, so it gets no incoming route from this method.
                if (previousRouteNodeState != null) {
                    this.graphRuntimeState.getNodeRunState().addRoute(previousRouteNodeState.getId(), routeNodeState.getId());
                }

                // A false result means the node failed without continue-on-error. Its NodeEndEvent
                // has reported it; the walk ends by throwing, so the run ends as failed.
                if (!shouldContinue) {
                    throw new FlowEngineException("Node " + nodeInstance.getNodeData().getTitle() + " run failed: "
                            + routeNodeState.getNodeRunResult().getError());
                }
            } catch (Exception e) {
                // A node exception marks the route state FAILED with its message and then
                // propagates. That ends this walk and, inside a branch, reports a failed branch
                // event.
                routeNodeState.setStatus(RouteNodeStatus.FAILED);
                routeNodeState.setFailedReason(e.getMessage());
                throw e;
            }

            // Update previous state to current state before moving to next node
            previousRouteNodeState = routeNodeState;

            // Determine next node
            List<GraphEdge> edgeMappings = this.graph.getEdgeMapping().get(nextNodeId);
            // A node with no outgoing edges ends this path of the walk normally.
            if (edgeMappings == null || edgeMappings.isEmpty()) {
                break;
            }

            // Process edges
            if (edgeMappings.size() == 1) {
                GraphEdge edge = edgeMappings.get(0);
                // A failed node with a fail branch stops on an unconditional edge
                if (previousRouteNodeState.getStatus() == RouteNodeStatus.EXCEPTION
                        && ErrorStrategy.FAIL_BRANCH.getValue().equals(nodeInstance.getNodeData().getErrorStrategy())
                        && edge.getRunCondition() == null) {
                    break;
                }

                // The condition handler checks the state of the node that just ran; a false result
                // ends the walk here.
                if (edge.getRunCondition() != null) {
                    boolean result = ConditionManager.getConditionHandler(this.initParams, this.graph, edge.getRunCondition())
                            .check(this.graphRuntimeState, previousRouteNodeState);
                    if (!result) {
                        break;
                    }
                }
                nextNodeId = edge.getTargetNodeId();
            } else {
                // Multi-branch handling
                String finalNodeId = null;
                // Once any edge has a run condition, only conditioned edges are considered, and
                // unconditional edges leaving the same node are never followed.
                if (edgeMappings.stream().anyMatch(edge -> edge.getRunCondition() != null)) {
                    // Group by condition hash
                    Map<String, List<GraphEdge>> conditionEdgeMappings = new HashMap<>();
                    for (GraphEdge edge : edgeMappings) {
                        if (edge.getRunCondition() != null) {
                            // Edges whose conditions have the same hash form one group, which is
                            // checked once through its first edge. Groups are visited in HashMap
                            // order, and the first one that passes wins. For example, with A and B
                            // on condition c1 and C on c2, a passing c1 runs A and B as parallel
                            // branches and C is not checked.
                            String runConditionHash = edge.getRunCondition().hash();
                            conditionEdgeMappings.computeIfAbsent(runConditionHash, k -> new ArrayList<>())
                                    .add(edge);
                        }
                    }

                    for (List<GraphEdge> subEdgeMappings : conditionEdgeMappings.values()) {
                        if (subEdgeMappings.isEmpty()) {
                            continue;
                        }
                        GraphEdge edge = subEdgeMappings.get(0);
                        if (edge.getRunCondition() == null) {
                            logger.warn("Edge " + edge.getTargetNodeId() + " run condition is null");
                            continue;
                        }

                        boolean result = ConditionManager.getConditionHandler(this.initParams, this.graph, edge.getRunCondition())
                                .check(this.graphRuntimeState, previousRouteNodeState);
                        if (!result) {
                            continue;
                        }

                        // One target continues this walk directly. Several targets under the same
                        // condition run as parallel branches, and the walk resumes at that
                        // parallel's end node.
                        if (subEdgeMappings.size() == 1) {
                            finalNodeId = edge.getTargetNodeId();
                        } else {
                            finalNodeId = runParallelBranches(subEdgeMappings, inParallelId,
                                    parallelStartNodeId, handleExceptions, graphRunContext);
                        }
                        break;
                    }

                    // Reached when no group passed, or when the parallel has no end node; either
                    // way this path stops.
                    if (finalNodeId == null) {
                        break;
                    }
                    nextNodeId = finalNodeId;
                } else {
                    // Fail branch scenario
                    if (ErrorStrategy.FAIL_BRANCH.getValue().equals(nodeInstance.getNodeData().getErrorStrategy())
                            && nodeInstance.shouldContinueOnError()
                            && previousRouteNodeState.getStatus() == RouteNodeStatus.EXCEPTION) {
                        break;
                    }

                    finalNodeId = runParallelBranches(edgeMappings, inParallelId,
                            parallelStartNodeId, handleExceptions, graphRunContext);

                    if (finalNodeId == null) {
                        break;
                    }
                    nextNodeId = finalNodeId;
                }
            }
        } while (inParallelId == null || inParallelId.equals(
                this.graph.getNodeParallelMapping().get(nextNodeId)));
    }

    /**
     * Runs the edge targets that share the first target's parallel as concurrent branches on the
     * engine's pool. The calling thread then waits on an event queue until each submitted branch
     * reports success. The first failure is rethrown as FlowEngineException. It returns the
     * parallel's end node id, which the caller uses as the next node, or stops on if it is null.
     */
    private String runParallelBranches(List<GraphEdge> edgeMappings,
                                       String inParallelId,
                                       String parallelStartNodeId,
                                       List<String> handleExceptions,
                                       GraphRunContext graphRunContext) {
        // Get parallel ID from the first target node of the edge mapping list
        String parallelId = this.graph.getNodeParallelMapping().get(edgeMappings.get(0).getTargetNodeId());

        // No parallel mapping for the first target. The error names the node's title when its
        // config exists and its id otherwise.
        if (parallelId == null) {
            // Retrieve node config and title for error message
            String nodeId = edgeMappings.get(0).getTargetNodeId();
            Map<String, Object> nodeConfig = this.graph.getNodeIdConfigMapping().get(nodeId);
            if (nodeConfig == null) {
                throw new FlowEngineException("Node " + nodeId +
                        " related parallel not found or incorrectly connected to multiple parallel branches.");
            }
            String nodeTitle = (String) ((Map<String, Object>) nodeConfig
                    .getOrDefault("data", new HashMap<>())).get("title");
            throw new FlowEngineException("Node " + nodeTitle +
                    " related parallel not found or incorrectly connected to multiple parallel branches.");
        }

        GraphParallel parallel = this.graph.getParallelMapping().get(parallelId);
        if (parallel == null) {
            throw new FlowEngineException("Parallel " + parallelId + " not found.");
        }

        // Event queue for parallel execution
        BlockingQueue<Object> queue = new LinkedBlockingQueue<>();
        // List to store returned Future objects
        List<Future<?>> futures = new ArrayList<>(edgeMappings.size());

        // Submit all branches to thread pool
        for (GraphEdge edge : edgeMappings) {
            // Skipped edges submit no task and so are not counted in futures.size(), which is the
            // number of successes the wait loop expects.
            if (!parallelId.equals(this.graph.getNodeParallelMapping().get(edge.getTargetNodeId()))) {
                continue;
            }

            // Each task runs a nested walk with this parallel as inParallelId and the current ids
            // as the parent pair, so nested parallels carry their enclosing parallel in node
            // metadata. All tasks share graphRuntimeState, handleExceptions and graphRunContext.
            Future<?> future = this.threadPool.submit(() -> {
                try {
                    // Start branch execution
                    queue.put(new ParallelBranchRunStartedEvent(parallelId, edge.getTargetNodeId(),
                            inParallelId, parallelStartNodeId, null, null));

                    // Run nodes in parallel branch
                    run(edge.getTargetNodeId(), parallelId,
                            inParallelId, parallelStartNodeId, handleExceptions, graphRunContext);

                    // Branch succeeded
                    queue.put(new ParallelBranchRunSucceededEvent(parallelId, edge.getTargetNodeId(),
                            inParallelId, parallelStartNodeId, null, null));
                } catch (Exception e) {
                    // A branch exception is logged with its stack trace but reaches the caller
                    // only as a failed event that carries the message.
                    logger.error("Unknown Error when generating in parallel", e);
                    try {
                        queue.put(new ParallelBranchRunFailedEvent(parallelId, edge.getTargetNodeId(),
                                inParallelId, parallelStartNodeId, null, null, e.getMessage()));
                    } catch (InterruptedException ie) {
                        Thread.currentThread().interrupt();
                    }
                }
            });
            futures.add(future);
        }

        // Wait for all branches to complete
        int succeededCount = 0;
        // Waits until success events equal the number of submitted tasks. The one-second poll only
        // lets the loop recheck; no overall timeout is applied here, and started events are read
        // and ignored.
        while (succeededCount < futures.size()) {
            try {
                Object event = queue.poll(1, TimeUnit.SECONDS);
                if (event == null) {
                    continue;
                }

                if (event instanceof ParallelBranchRunSucceededEvent) {
                    succeededCount++;
                } else if (event instanceof ParallelBranchRunFailedEvent) {
                    // The first failed event ends the wait at once with that branch's message.
                    // Other branches are cancelled and not awaited past this point.
                    futures.forEach(future -> future.cancel(true));
                    throw new FlowEngineException(((ParallelBranchRunFailedEvent) event).getError());
                }
            } catch (InterruptedException e) {
                // On interruption the flag is restored and waiting stops. The method then returns
                // the end node without knowing whether the remaining branches have finished.
                Thread.currentThread().interrupt();
                break;
            }
        }

        // Continue from the node the parallel block leads to. A null end node makes the caller
        // stop its walk after the parallel.
        return parallel.getEndToNodeId();
    }

    /**
     * Links the node start event to the parent engine's flow instance and parent node when the
     * flow is nested. The iteration run id and index are copied from the context.
     */
    private NodeStartEvent createNodeStartEvent(GraphRunContext graphRunContext, BaseNode nodeInstance, long startTime) {
        NodeStartEvent event = new NodeStartEvent(graphRunContext.getRunContext().getConversationId(),
                nodeInstance.getWorkflowType(),
                nodeInstance.getWorkflowId(),
                this.flowInstanceId,
                graphRunContext.parentGraphEngine != null ? graphRunContext.parentGraphEngine.flowInstanceId : null,
                nodeInstance.getNodeInstanceId(),
                nodeInstance.getNodeId(),
                null,
                nodeInstance.getPreviousNodeId(),
                graphRunContext.parentNode != null ? graphRunContext.parentNode.getNodeInstanceId() : null,
                graphRunContext.parentNode != null ? graphRunContext.parentNode.getNodeId() : null,
                startTime,
                graphRunContext.getRunContext().getRequestContext().getRequestId());
        event.setIterationRunId(graphRunContext.iterationRunId);
        event.setIterationIndex(graphRunContext.iterationIndex);
        return event;
    }

    // Helper method to create retry start events
    private NodeStartEvent createNodeRetryStartEvent(GraphRunContext graphRunContext, BaseNode nodeInstance, long startTime, int retryIndex) {
        // Retry events reuse the first attempt's start time and node ids and differ only by
        // retryIndex.
        NodeStartEvent event = createNodeStartEvent(graphRunContext, nodeInstance, startTime);
        event.setRetryIndex(retryIndex);
        return event;
    }

    private NodeEndEvent createNodeEndEvent(GraphRunContext graphRunContext, BaseNode nodeInstance,
                                            NodeRunResult runResult, long startTime) {
        // Start time comes from the route state and end time is taken now, so after retries the
        // span covers every attempt and every wait.
        NodeEndEvent endEvent = new NodeEndEvent(graphRunContext.getRunContext().getConversationId(),
                nodeInstance.getWorkflowType(),
                nodeInstance.getWorkflowId(),
                this.flowInstanceId,
                graphRunContext.parentGraphEngine != null ? graphRunContext.parentGraphEngine.flowInstanceId : null,
                nodeInstance.getNodeInstanceId(),
                nodeInstance.getNodeId(),
                null,
                nodeInstance.getPreviousNodeId(),
                graphRunContext.parentNode != null ? graphRunContext.parentNode.getNodeInstanceId() : null,
                graphRunContext.parentNode != null ? graphRunContext.parentNode.getNodeId() : null,
                startTime,
                System.currentTimeMillis(),
                graphRunContext.getRunContext().getRequestContext().getRequestId());
        endEvent.setStatus(runResult.getStatus());
        endEvent.setOutputs(runResult.getOutputs());
        endEvent.setError(runResult.getError());
        endEvent.setException(runResult.getException());
        endEvent.setInputs(runResult.getInputs());
        endEvent.setProcessData(runResult.getProcessData());
        endEvent.setRetryIndex(runResult.getRetryIndex());
        endEvent.setIterationIndex(graphRunContext.iterationIndex);
        endEvent.setIterationRunId(graphRunContext.iterationRunId);
        // The index is the shared step counter at this moment. In parallel runs it can already
        // include nodes started by other branches.
        endEvent.setIndex(graphRunContext.graphEngine.graphRuntimeState.getNodeRunSteps());
        endEvent.setExecutionMetadata(runResult.getMetadata());
        endEvent.setNodeType(nodeInstance.getNodeType().getValue());
        endEvent.setNodeTitle(nodeInstance.getNodeData().getTitle());
        endEvent.setToolNodeContext(graphRunContext.getRunContext().getRequestContext()
                .getToolWorkflowContent(nodeInstance.getWorkflowId()));
        endEvent.setRequestContext(graphRunContext.getRunContext().getRequestContext());
        return endEvent;
    }

    /**
     * Runs one node with retries and applies its error strategy. On success or continued failure
     * it writes outputs into the variable pool and returns true; it returns false to stop the
     * walk. Each outcome fires exactly one NodeEndEvent, and node exceptions are logged and
     * rethrown.
     */
    private boolean runNode(BaseNode nodeInstance,
                            RouteNodeState routeNodeState,
                            String parallelId,
                            String parallelStartNodeId,
                            String parentParallelId,
                            String parentParallelStartNodeId,
                            List<String> handleExceptions,
                            GraphRunContext graphRunContext) {
        long startTime = routeNodeState.getStartAt();
        NodeStartEvent event = createNodeStartEvent(graphRunContext, nodeInstance, startTime);
        // The step counter grows once per node visit before the first attempt, so retries do not
        // count toward maxExecutionSteps.
        synchronized (graphRunContext.graphEngine.graphRuntimeState) {
            graphRunContext.graphEngine.graphRuntimeState.setNodeRunSteps(
                    graphRunContext.graphEngine.graphRuntimeState.getNodeRunSteps() + 1
            );
        }
        graphRunContext.getRunContext().fireEvent(event);
        int maxRetries = nodeInstance.getNodeData().getRetryConfig().getMaxRetries();
        int retryInterval = nodeInstance.getNodeData().getRetryConfig().getRetryIntervalSeconds();
        int retries = 0;
        boolean shouldContinueRetry = true;
        // Up to maxRetries + 1 attempts: with maxRetries 2, attempts run at retries 0, 1 and 2.
        // Each pass returns, throws or retries, so the final return false is reached only when
        // maxRetries is negative, and then without any end event.
        while (shouldContinueRetry && retries <= maxRetries) {
            try {
                try {
                    // A one-millisecond pause before every attempt; an interruption only restores
                    // the flag and the attempt still runs.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                NodeRunResult runResult = nodeInstance.run(graphRunContext);
                runResult.setRetryIndex(retries);
                if (runResult.getStatus() ==  WorkflowNodeExecutionStatus.FAILED) {
                    // On the last allowed attempt, a failed HTTP request node that produced
                    // outputs and has no continue-on-error is treated as succeeded, so its outputs
                    // are stored and the walk continues.
                    if (retries == maxRetries &&
                            nodeInstance.getNodeType() == NodeType.HTTP_REQUEST &&
                            runResult.getOutputs() != null &&
                            !nodeInstance.shouldContinueOnError()) {
                        runResult.setStatus(WorkflowNodeExecutionStatus.SUCCEEDED);
                    }
                    // Retries only while shouldRetry holds and attempts remain. The failed result
                    // is kept on the route state, then the thread waits retryIntervalSeconds
                    // before firing a retry start event; with interval 2 and maxRetries 3, a node
                    // can wait up to 6 seconds.
                    if (nodeInstance.shouldRetry() && retries < maxRetries) {
                        retries++;
                        routeNodeState.setNodeRunResult(runResult);

                        try {
                            Thread.sleep(retryInterval * 1000L);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }

                        NodeStartEvent retryEvent = createNodeRetryStartEvent(graphRunContext, nodeInstance, startTime, retries);
                        graphRunContext.getRunContext().fireEvent(retryEvent);
                        continue;
                    }
                }

                // Records the raw result first; a continue-on-error failure below replaces it on
                // the route state.
                routeNodeState.setFinished(runResult);

                if (runResult.getStatus() == WorkflowNodeExecutionStatus.FAILED) {
                    // Continue-on-error swaps in the result from handleContinueOnError and marks
                    // the route EXCEPTION, which the walk's edge logic checks. It stores any
                    // outputs and returns true so the walk goes on.
                    if (nodeInstance.shouldContinueOnError()) {
                        runResult = handleContinueOnError(
                                nodeInstance,
                                runResult,
                                graphRuntimeState.getVariablePool(),
                                handleExceptions);
                        routeNodeState.setNodeRunResult(runResult);
                        routeNodeState.setStatus(RouteNodeStatus.EXCEPTION);
                        if (runResult.getOutputs() != null) {
                            for (Map.Entry<String, ?> entry : runResult.getOutputs().entrySet()) {
                                appendVariablesRecursively(nodeInstance.getNodeId(),
                                        Collections.singletonList(entry.getKey()),
                                        entry.getValue());
                            }
                        }
                        NodeEndEvent endEvent = createNodeEndEvent(graphRunContext, nodeInstance, runResult, startTime);
                        graphRunContext.getRunContext().fireEvent(endEvent);
                        return true;
                    } else {
                        // Failure without continue-on-error: the end event carries the error, and
                        // false makes the walk stop and the run end as failed.
                        NodeEndEvent endEvent = createNodeEndEvent(graphRunContext, nodeInstance, runResult, startTime);
                        graphRunContext.getRunContext().fireEvent(endEvent);
                        return false;
                    }
                } else if (runResult.getStatus() ==  WorkflowNodeExecutionStatus.SUCCEEDED) {
                    // Route successful runs of fail-branch nodes through the success handle
                    if (nodeInstance.shouldContinueOnError() &&
                            graph.getEdgeMapping().get(nodeInstance.getNodeId()) != null &&
                            ErrorStrategy.FAIL_BRANCH.getValue().equals(
                                    nodeInstance.getNodeData().getErrorStrategy())) {
                        runResult.setEdgeSourceHandle(FailBranchSourceHandle.SUCCESS.getValue());
                    }

                    // Handle token tracking
                    if (runResult.getMetadata() != null &&
                            runResult.getMetadata().get(NodeRunMetadataKey.TOTAL_TOKENS.getValue()) != null) {
                        // The token count is read with toString and Integer.parseInt, so text that
                        // is not an int throws NumberFormatException, which fails the node. A
                        // value of "1500" adds 1500 to the running total.
                        synchronized (graphRuntimeState) {
                            graphRuntimeState.setTotalTokens(
                                    graphRuntimeState.getTotalTokens() +
                                            Integer.parseInt(runResult.getMetadata().get(
                                                    NodeRunMetadataKey.TOTAL_TOKENS.getValue()).toString()
                                            )
                            );
                        }
                    }

                    // Process outputs
                    if (runResult.getOutputs() != null) {
                        // Each top-level output key is stored under the node id, along with the
                        // entries of nested maps.
                        for (Map.Entry<String, ?> entry : runResult.getOutputs().entrySet()) {
                            appendVariablesRecursively(nodeInstance.getNodeId(),
                                    Collections.singletonList(entry.getKey()),
                                    entry.getValue());
                        }
                    }

                    // Process metadata
                    if (runResult.getMetadata() == null) {
                        // Makes sure metadata is never null before it is copied below and attached
                        // to the end event.
                        runResult.setMetadata(new HashMap<>());
                    }
                    // Only nodes inside a parallel branch get parallel ids, written into a new map
                    // that holds the original metadata. The parent pair is added only when the
                    // branch sits inside another parallel.
                    if (parallelId != null && parallelStartNodeId != null) {
                        Map<String, Object> metadata = new HashMap<>();
                        metadata.putAll(runResult.getMetadata());
                        metadata.put(NodeRunMetadataKey.PARALLEL_ID.getValue(), parallelId);
                        metadata.put(NodeRunMetadataKey.PARALLEL_START_NODE_ID.getValue(), parallelStartNodeId);
                        if (parentParallelId != null && parentParallelStartNodeId != null) {
                            metadata.put(NodeRunMetadataKey.PARENT_PARALLEL_ID.getValue(), parentParallelId);
                            metadata.put(NodeRunMetadataKey.PARENT_PARALLEL_START_NODE_ID.getValue(),
                                    parentParallelStartNodeId);
                        }
                        runResult.setMetadata(metadata);
                    }

                    NodeEndEvent endEvent = createNodeEndEvent(graphRunContext, nodeInstance, runResult, startTime);
                    graphRunContext.getRunContext().fireEvent(endEvent);
                    return true;
                }

                // Other statuses
                NodeEndEvent endEvent = createNodeEndEvent(graphRunContext, nodeInstance, runResult, startTime);
                graphRunContext.getRunContext().fireEvent(endEvent);
                return true;
            } catch (Exception e) {
                // The caller marks the route state FAILED; this method only logs the node title
                // and rethrows.
                logger.error("Node " + nodeInstance.getNodeData().getTitle() + " run failed", e);
                throw e;
            }
        }
        return false;
    }

    /**
     * Stores the value under the path [nodeId, keys...], then descends into maps, adding one entry
     * per nested key. For output data = {a: {b: 1}} on node n it writes [n, data], [n, data, a]
     * and [n, data, a, b]. Keys are converted with toString, and values that are not maps, lists
     * included, are not descended into.
     */
    private void appendVariablesRecursively(String nodeId, List<String> variableKeyList, Object variableValue) {
        this.graphRuntimeState.getVariablePool().add(
                Stream.concat(Stream.of(nodeId), variableKeyList.stream())
                        .collect(Collectors.toList()),
                variableValue
        );

        if (variableValue instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) variableValue).entrySet()) {
                List<String> newKeyList = new ArrayList<>(variableKeyList);
                newKeyList.add(entry.getKey().toString());
                appendVariablesRecursively(nodeId, newKeyList, entry.getValue());
            }
        }
    }

    private boolean isTimedOut(long startAt, int maxExecutionTime) {
        // Whole seconds by integer division: with a limit of 10, an elapsed time of 10.9 s counts
        // as 10 and passes, so the limit trips only after 11 full seconds.
        return (System.nanoTime() - startAt) / 1_000_000_000L > maxExecutionTime;
    }

    // Method to create copy of GraphEngine
    public GraphEngine createCopy() {
        // The copy shares the graph, config, limits and pool id, and gets a variable pool made by
        // copy(). It also gets a new runtime state with a new start time and a new flow instance
        // id. Reusing the pool id means the original's pool must still be registered, or the
        // constructor throws.
        GraphEngine newInstance = new GraphEngine(
                this.initParams.getWorkflowType(),
                this.initParams.getWorkflowId(),
                this.initParams.getUserId(),
                this.initParams.getCallDepth(),
                this.graph,
                this.initParams.getGraphConfig(),
                this.graphRuntimeState.getVariablePool().copy(),
                this.maxExecutionSteps,
                this.maxExecutionTime,
                this.threadPoolId
        );
        // Starts the copy's token total from zero, independent of the original's running total.
        newInstance.graphRuntimeState.setTotalTokens(0);
        return newInstance;
    }

    // Method to handle continue on error
    private NodeRunResult handleContinueOnError(BaseNode nodeInstance, NodeRunResult errorResult,
                                                VariablePool variablePool, List<String> handleExceptions) {
        // Error message and type are written into the variable pool under the node id for every
        // strategy, before the strategy is chosen. A null error is added to handleExceptions as an
        // empty string.
        variablePool.add(Arrays.asList(nodeInstance.getNodeId(), "error_message"), errorResult.getError());
        variablePool.add(Arrays.asList(nodeInstance.getNodeId(), "error_type"), errorResult.getErrorType());
        handleExceptions.add(errorResult.getError() != null ? errorResult.getError() : "");

        NodeRunResult result = new NodeRunResult();
        // The replacement result carries EXCEPTION status, the original error and inputs. Its
        // metadata is an immutable single-entry map holding the strategy.
        result.setStatus(WorkflowNodeExecutionStatus.EXCEPTION);
        result.setError(errorResult.getError());
        result.setInputs(errorResult.getInputs());

        result.setMetadata(Collections.singletonMap(
                NodeRunMetadataKey.ERROR_STRATEGY.getValue(),
                nodeInstance.getNodeData().getErrorStrategy()
        ));

        // Default-value strategy: the outputs are the configured defaults plus error_message and
        // error_type, which replace any defaults with those keys. Defaults {text: ""} give outputs
        // {text: "", error_message: ..., error_type: ...}.
        if (ErrorStrategy.DEFAULT_VALUE.getValue().equals(nodeInstance.getNodeData().getErrorStrategy())) {
            Map<String, Object> outputs = new HashMap<>(nodeInstance.getNodeData().getDefaultValueDict());
            outputs.put("error_message", errorResult.getError());
            outputs.put("error_type", errorResult.getErrorType());
            result.setOutputs(outputs);
            return result;
        } else if (ErrorStrategy.FAIL_BRANCH.getValue().equals(nodeInstance.getNodeData().getErrorStrategy())) {
            // The failed source handle is set only when the node has outgoing edges; the outputs
            // then hold just the two error fields.
            if (graph.getEdgeMapping().get(nodeInstance.getNodeId()) != null) {
                result.setEdgeSourceHandle(FailBranchSourceHandle.FAILED.getValue());
            }
            Map<String, Object> outputs = new HashMap<>();
            outputs.put("error_message", errorResult.getError());
            outputs.put("error_type", errorResult.getErrorType());
            result.setOutputs(outputs);
            return result;
        }

        // Any other strategy returns the original failed result unchanged. runNode still marks the
        // route EXCEPTION and continues the walk.
        return errorResult;
    }

    // Getters
    public Graph getGraph() {
        return graph;
    }

    public GraphInitParams getInitParams() {
        return initParams;
    }

    public GraphRuntimeState getGraphRuntimeState() {
        return graphRuntimeState;
    }

    public int getMaxExecutionSteps() {
        return maxExecutionSteps;
    }

    public int getMaxExecutionTime() {
        return maxExecutionTime;
    }

    /**
     * This may be a pool created by another engine and shared through the static registry.
     */
    public GraphEngineThreadPool getThreadPool() {
        return threadPool;
    }

    public String getThreadPoolId() {
        return threadPoolId;
    }

    /**
     * Tells whether this engine created its pool and so removes the registry entry when its run
     * ends.
     */
    public boolean isMainThreadPool() {
        return isMainThreadPool;
    }

    /**
     * Child engines read this to fill the parent flow instance id in their events.
     */
    public String getFlowInstanceId(){
        return flowInstanceId;
    }
}
