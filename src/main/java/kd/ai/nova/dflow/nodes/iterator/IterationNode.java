/*
 * Runs a subgraph once for every element of a list variable and gathers each run's output into one
 * list. _run resolves the list, builds the subgraph from start_node_id, and creates a GraphEngine
 * over the shared variable pool. For each element, runSingleIterParallel gives it its own engine
 * copy and pool with this node's index and item set, and runSingleIter runs that copy and stores
 * the value at the output selector into the slot for its index. Items run on a fixed thread pool
 * or one after another; a failed run ends the node as FAILED unless the error handle mode goes on;
 * afterwards failed slots may be dropped, list outputs are flattened, and per-run durations and
 * token totals go into metadata.
 */
package kd.ai.nova.dflow.nodes.iterator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import kd.ai.nova.dflow.exception.FlowEngineException;
import kd.ai.nova.dflow.nodes.NodeType;
import kd.ai.nova.dflow.nodes.base.BaseNode;
import kd.ai.nova.dflow.runtime.Graph;
import kd.ai.nova.dflow.runtime.GraphEngine;
import kd.ai.nova.dflow.runtime.GraphInitParams;
import kd.ai.nova.dflow.runtime.GraphRunContext;
import kd.ai.nova.dflow.runtime.entities.GraphRuntimeState;
import kd.ai.nova.dflow.runtime.entities.NodeRunMetadataKey;
import kd.ai.nova.dflow.runtime.entities.NodeRunResult;
import kd.ai.nova.dflow.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.nova.dflow.variable.ArrayVariable;
import kd.ai.nova.dflow.variable.IntegerVariable;
import kd.ai.nova.dflow.variable.NoneVariable;
import kd.ai.nova.dflow.variable.VariablePool;
import kd.ai.nova.dflow.variable.segment.Segment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Iterator Node
 */
public class IterationNode extends BaseNode<IterationNodeData> {
    private static final Logger logger = LoggerFactory.getLogger(IterationNode.class);

    public IterationNode(String id, Map<String, Object> config, GraphInitParams graphInitParams, Graph graph, GraphRuntimeState graphRuntimeState, String previousNodeId, String threadPoolId) {
        super(NodeType.ITERATION, IterationNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    @Override
    public Class<IterationNodeData> getNodeDataClass() {
        return IterationNodeData.class;
    }

    @Override
    public NodeRunResult _run(GraphRunContext graphRunContext) {
        // These checks sit outside the try, so a missing or non-list iterator variable throws
        // FlowEngineException to the caller instead of producing a FAILED result.
        Segment variable = graphRuntimeState.getVariablePool()
                .get(nodeData.getIteratorSelector());
        if (variable == null) {
            throw new FlowEngineException("iterator variable " + nodeData.getIteratorSelector() + " not found");
        }
        if (!(variable instanceof ArrayVariable) && !(variable instanceof NoneVariable)) {
            throw new FlowEngineException("invalid iterator value: " + variable + ", please provide a list.");
        }
        // A none value is treated as an empty list
        List<Object> iteratorListValue = variable instanceof ArrayVariable
                ? (List) ((ArrayVariable) variable).getValue() : null;
        // A none value or an empty list succeeds at once with an empty list as output, without
        // building the subgraph.
        if (iteratorListValue == null || iteratorListValue.size() == 0) {
            return NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED,
                    Collections.singletonMap("output", Collections.emptyList()));
        }
        Map<String, List<Object>> inputs = Collections.singletonMap("iterator_selector", iteratorListValue);
        if (nodeData.getStartNodeId() == null || nodeData.getStartNodeId().isEmpty()) {
            throw new FlowEngineException("field start_node_id in iteration " + nodeId + " not found");
        }
        Graph iterationGraph = Graph.init(graphConfig, nodeData.getStartNodeId());
        if (iterationGraph == null) {
            throw new FlowEngineException("iteration graph not found");
        }
        VariablePool variablePool = graphRuntimeState.getVariablePool();
        // Index 0 and the first item are seeded in the shared pool before the engine is built over
        // it; each run then overwrites both in its own pool copy, and the finally block removes
        // them again.
        variablePool.add(Arrays.asList(nodeId, "index"), 0);
        variablePool.add(Arrays.asList(nodeId, "item"), iteratorListValue.get(0));
        GraphEngine graphEngine = new GraphEngine(iterationGraph, graphConfig, workflowId, workflowCallDepth,
                variablePool, threadPoolId);
        long startAt = System.currentTimeMillis();
        Map<String, Double> iterRunMap = new ConcurrentHashMap<>();
        // Pre-filled with nulls so each run can write its own slot by index in any completion
        // order; a run that fails leaves its slot null.
        List<Object> outputs = new ArrayList<>(Collections.nCopies(iteratorListValue.size(), null));
        SingleIterationResult errorAndAbortResult = null;
        try {
            if (nodeData.isParallel()) {
                // At most parallelNums items run at once; the remaining tasks queue in the
                // executor.
                ExecutorService executor = Executors.newFixedThreadPool(nodeData.getParallelNums());
                CompletionService<SingleIterationResult> completionService = new ExecutorCompletionService<>(executor);
                List<Future<SingleIterationResult>> futures = new ArrayList<>(iteratorListValue.size());
                for (int index = 0; index < iteratorListValue.size(); index++) {
                    final int idx = index;
                    final Object item = iteratorListValue.get(idx);
                    futures.add(completionService.submit(() ->
                            runSingleIterParallel(graphRunContext, iteratorListValue, inputs, outputs, startAt, graphEngine,
                                    iterationGraph, idx, item, iterRunMap)));
                }
                // Futures are awaited in submission order, not completion order. After the first
                // result with error set and shouldContinue unset, every later future is cancelled
                // without interruption, so tasks already running finish but their results are not
                // read.
                for (Future<SingleIterationResult> future : futures) {
                    try {
                        if (errorAndAbortResult != null) {
                            future.cancel(false);
                        } else {
                            SingleIterationResult singleIterationResult = future.get();
                            if (singleIterationResult.error && !singleIterationResult.shouldContinue) {
                                errorAndAbortResult = singleIterationResult;
                            }
                        }
                    } catch (ExecutionException | InterruptedException e) {
                        // An exception thrown inside a task, or an interrupt while waiting,
                        // becomes FlowEngineException, which the outer catch turns into a FAILED
                        // result.
                        logger.warn("Parallel iteration failed: " + e.getMessage(), e);
                        executor.shutdown();
                        throw new FlowEngineException("Parallel iteration failed: " + e.getMessage());
                    }
                }
                // No need to open further tasks
                executor.shutdown();
            } else {
                // Items run in list order on the calling thread, each still on its own engine
                // copy; the first error without shouldContinue stops the loop.
                for (int i = 0; i < iteratorListValue.size(); i++) {
                    SingleIterationResult singleIterationResult = runSingleIterParallel(graphRunContext, iteratorListValue,
                            inputs, outputs, startAt, graphEngine, iterationGraph, i, iteratorListValue.get(i), iterRunMap);
                    if (singleIterationResult.error && !singleIterationResult.shouldContinue) {
                        errorAndAbortResult = singleIterationResult;
                        break;
                    }
                }
            }
            // An aborting error becomes FlowEngineException, which the catch below turns into a
            // FAILED result.
            if (errorAndAbortResult != null) {
                throw new FlowEngineException(errorAndAbortResult.errorMessage);
            }
            // Removes the null slots left by failed runs, e.g. [a, null, c] becomes [a, c]; in the
            // other modes the nulls stay in place.
            if (nodeData.getErrorHandleMode().equals(ErrorHandleMode.REMOVE_ABNORMAL_OUTPUT.getValue())) {
                outputs.removeIf(Objects::isNull);
            }
            List<Object> finalOutputs = outputs;
            // When every output is itself a list they are concatenated, e.g. [[1, 2], [3]] becomes
            // [1, 2, 3]; any remaining null blocks flattening because null is not a List, while an
            // empty outputs list passes allMatch and yields an empty list.
            if (outputs.stream().allMatch(o -> o instanceof List)) {
                List<Object> flattenedOutputs = new ArrayList<>();
                for (Object output : outputs) {
                    flattenedOutputs.addAll((List<?>) output);
                }
                finalOutputs = flattenedOutputs;
            }
            Map<String, Object> metadata = new HashMap<>();
            // Durations are keyed by each run's id and measured in seconds; tokens come from the
            // original engine's runtime state, not from the per-item copies.
            metadata.put(NodeRunMetadataKey.ITERATION_DURATION_MAP.getValue(), iterRunMap);
            metadata.put(NodeRunMetadataKey.TOTAL_TOKENS.getValue(), graphEngine.getGraphRuntimeState().getTotalTokens());
            NodeRunResult nodeRunResult = NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED,
                    Collections.singletonMap("output", finalOutputs));
            nodeRunResult.setMetadata(metadata);
            return nodeRunResult;
        } catch (FlowEngineException e) {
            logger.warn("Iteration run failed");
            return NodeRunResult.error(WorkflowNodeExecutionStatus.FAILED, e, e.getMessage(),
                    "IterationNodeError");
        } finally {
            // Runs on every exit from the try, including failures, so index and item never linger
            // in the shared pool.
            variablePool.remove(Arrays.asList(nodeId, "index"));
            variablePool.remove(Arrays.asList(nodeId, "item"));
        }
    }

    /**
     * Outcome of one run: error is set, with its message, when the run threw FlowEngineException,
     * and shouldContinue tells the loop whether to go on after that error.
     */
    static class SingleIterationResult {
        boolean error;
        String errorMessage;
        boolean shouldContinue; // try to continue on error
    }

    /**
     * Runs the subgraph once, using the index and item already present in variablePool, and stores
     * the output in outputs at that index. The index is read back from the pool rather than passed
     * in. After the run the variables of every subgraph node are cleared and index and item are
     * advanced. A FlowEngineException marks the result as an error, while other exceptions
     * propagate.
     */
    private SingleIterationResult runSingleIter(GraphRunContext graphRunContext, List<Object> iteratorListValue,
                                                VariablePool variablePool, Map<String, List<Object>> inputs,
                                                List<Object> outputs, long startAt, GraphEngine graphEngine,
                                                Graph iterationGraph, Map<String, Double> iterRunMap, String parallelModeRunId) {
        long iterStartAt = System.currentTimeMillis();
        SingleIterationResult iterationResult = new SingleIterationResult();
        try {
            IntegerVariable indexVariable = (IntegerVariable) variablePool.get(Arrays.asList(this.nodeId, "index"));
            if (indexVariable == null) {
                throw new FlowEngineException("iteration " + this.nodeId + " current index not found");
            }
            int currentIndex = indexVariable.getValue().intValue();
            // The run id keys the duration map; callers here always pass a UUID, and the index
            // string is used only when none is given.
            String iterationRunId = parallelModeRunId != null ? parallelModeRunId : String.valueOf(currentIndex);
            int nextIndex = currentIndex + 1;
            graphEngine.run(graphRunContext);
            // Read after the run, so the output selector must name a variable that one of the
            // subgraph's nodes writes.
            Segment currentOutputSegment = variablePool.get(nodeData.getOutputSelector());
            if (currentOutputSegment == null) {
                throw new FlowEngineException("iteration output selector not found");
            }
            Object currentIterationOutput = currentOutputSegment.getValue();
            outputs.set(currentIndex, currentIterationOutput);
            // The loop variable shadows the nodeId field, so each subgraph node's variables are
            // removed under its own id; from the next statement on, nodeId again means this
            // iteration node.
            for (String nodeId : iterationGraph.getNodeIds()) {
                variablePool.remove(Collections.singletonList(nodeId));
            }
            variablePool.add(Arrays.asList(nodeId, "index"), nextIndex);
            // No item is written after the last element; e.g. with three items, the run at index 2
            // sets index to 3 and leaves item unchanged.
            if (nextIndex < iteratorListValue.size()) {
                variablePool.add(Arrays.asList(nodeId, "item"), iteratorListValue.get(nextIndex));
            }
            // Milliseconds are converted to seconds, e.g. 1500 ms is recorded as 1.5.
            double duration = (System.currentTimeMillis() - iterStartAt) / 1000.0;
            iterRunMap.put(iterationRunId, duration);
        } catch (FlowEngineException e) {
            logger.warn("Iteration run failed:" + e.getMessage());
            iterationResult.error = true;
            iterationResult.errorMessage = e.getMessage();
            iterationResult.shouldContinue = !ErrorHandleMode.TERMINATED.getValue().equals(nodeData.getErrorHandleMode());
        }
        return iterationResult;
    }

    /**
     * Prepares one isolated run: a fresh UUID run id, an engine copy whose own pool receives this
     * element's index and item, and a child context derived for it. This keeps concurrent runs
     * from overwriting each other's index or item.
     */
    private SingleIterationResult runSingleIterParallel(GraphRunContext graphRunContext, List<Object> iteratorListValue,
                                                        Map<String, List<Object>> inputs, List<Object> outputs, long startAt,
                                                        GraphEngine graphEngine, Graph iterationGraph, int index,
                                                        Object item, Map<String, Double> iterRunMap) {
        String parallelModeRunId = UUID.randomUUID().toString();
        GraphEngine graphEngineCopy = graphEngine.createCopy();
        VariablePool variablePoolCopy = graphEngineCopy.getGraphRuntimeState().getVariablePool();
        variablePoolCopy.add(Arrays.asList(nodeId, "index"), index);
        variablePoolCopy.add(Arrays.asList(nodeId, "item"), item);

        GraphRunContext graphRunContextChild = graphRunContext.derive(graphEngineCopy, this, parallelModeRunId, index);
        return runSingleIter(graphRunContextChild, iteratorListValue, variablePoolCopy, inputs, outputs, startAt, graphEngineCopy, iterationGraph, iterRunMap, parallelModeRunId);
    }
}
