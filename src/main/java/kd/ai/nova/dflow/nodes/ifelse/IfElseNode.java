/*
 * Decides which outgoing branch of a workflow graph to follow by evaluating conditions against the
 * runtime variable pool. When the node data carries cases, each case's conditions go through
 * ConditionProcessor in order, and the first case whose combined result is true supplies the
 * branch id. Otherwise the flat node-level condition list is evaluated once and the branch is
 * named "true" or "false". Every evaluated group is recorded in process data, and the chosen id
 * becomes both the selected_case_id output and the edge source handle the graph uses to pick the
 * next node.
 */
package kd.ai.nova.dflow.nodes.ifelse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.nova.dflow.condition.Condition;
import kd.ai.nova.dflow.condition.ConditionProcessor;
import kd.ai.nova.dflow.condition.ConditionResult;
import kd.ai.nova.dflow.nodes.NodeType;
import kd.ai.nova.dflow.nodes.base.BaseNode;
import kd.ai.nova.dflow.runtime.Graph;
import kd.ai.nova.dflow.runtime.GraphInitParams;
import kd.ai.nova.dflow.runtime.GraphRunContext;
import kd.ai.nova.dflow.runtime.entities.GraphRuntimeState;
import kd.ai.nova.dflow.runtime.entities.NodeRunResult;
import kd.ai.nova.dflow.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.nova.dflow.variable.VariablePool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * If/Else Node
 */
public class IfElseNode extends BaseNode<IfElseNodeData> {
    private static final Logger logger = LoggerFactory.getLogger(IfElseNode.class);

    public IfElseNode(String id, Map<String, Object> config, GraphInitParams graphInitParams, Graph graph,
                      GraphRuntimeState graphRuntimeState, String previousNodeId,
                      String threadPoolId) {
        super(NodeType.IF_ELSE, IfElseNodeData.class, id, config, graphInitParams, graph, graphRuntimeState,
                previousNodeId, threadPoolId);
    }

    @Override
    public Class<IfElseNodeData> getNodeDataClass() {
        return IfElseNodeData.class;
    }

    @Override
    public NodeRunResult _run(GraphRunContext graphRunContext) {
        // The inputs and process data are seeded with empty lists so that a failure before any
        // evaluation still reports well-formed maps.
        Map<String, Object> nodeInputs = new HashMap<>();
        nodeInputs.put("conditions", new ArrayList<>());
        Map<String, Object> processData = new HashMap<>();
        processData.put("condition_results", new ArrayList<>());
        // Ends up holding only the input conditions of the last case evaluated, because each loop
        // pass overwrites it.
        List<?> inputConditions = new ArrayList<>();
        // Stays false when the cases list is empty; after a loop in which no case matched it holds
        // the last case's result, which is also false.
        boolean finalResult = false;
        String selectedCaseId = null;
        ConditionProcessor conditionProcessor = new ConditionProcessor();
        
        // Cases are tried in list order and evaluation stops at the first true one, so later cases
        // are neither evaluated nor recorded; e.g. with cases A false, B true and C true,
        // condition_results holds A and B, and B's case id is selected.
        try {
            // Check if using new cases format
            if (nodeData.getCases().isPresent()) {
                // Using cases structure
                for (Case caseItem : nodeData.getCases().get()) {
                    // Process each case
                    ConditionResult conditionResult = conditionProcessor.processConditions(
                            graphRuntimeState.getVariablePool(),
                            caseItem.getConditions(),
                            caseItem.getLogicalOperator());
                    inputConditions = conditionResult.getInputConditions();
                    List<Boolean> groupResult = conditionResult.getGroupResults();
                    finalResult = conditionResult.isFinalResult();
                    
                    // Add case result to process data
                    Map<String, Object> conditionResultMap = new HashMap<>();
                    // The whole case is stored as a serialisable map so the process data shows
                    // which conditions produced each result.
                    conditionResultMap.put("group", caseToMap(caseItem));
                    conditionResultMap.put("results", groupResult);
                    conditionResultMap.put("final_result", finalResult);
                    ((List<Object>) processData.get("condition_results")).add(conditionResultMap);
                    
                    // If case is true, use its case_id
                    if (finalResult) {
                        selectedCaseId = caseItem.getCaseId();
                        break;
                    }
                }
            } else {
                // Using old conditions structure
                ConditionResult conditionResult = processOldConditions(
                        conditionProcessor,
                        graphRuntimeState.getVariablePool(),
                        nodeData.getConditions(),
                        nodeData.getLogicalOperator());
                // In the flat format the branch id is the literal "true" or "false", and its group
                // is labelled "default" in process data.
                inputConditions = conditionResult.getInputConditions();
                List<Boolean> groupResult = conditionResult.getGroupResults();
                finalResult = conditionResult.isFinalResult();
                
                // Convert boolean result to string ID
                selectedCaseId = finalResult ? "true" : "false";
                
                Map<String, Object> conditionResultMap = new HashMap<>();
                conditionResultMap.put("group", "default");
                conditionResultMap.put("results", groupResult);
                conditionResultMap.put("final_result", finalResult);
                ((List<Object>) processData.get("condition_results")).add(conditionResultMap);
            }
            // Set only after evaluation succeeds, so on failure the inputs still show the empty
            // conditions list.
            nodeInputs.put("conditions", inputConditions);
        } catch (Exception e) {
            // Any exception, including one from condition evaluation, becomes a FAILED result
            // instead of propagating, and it carries whatever condition results were recorded
            // before the failure.
            logger.warn("IfElseNode run failed: " + e.getMessage());
            NodeRunResult nodeRunResult = NodeRunResult.error(WorkflowNodeExecutionStatus.FAILED, e, e.getMessage(),
                    "IfElseNodeError");
            nodeRunResult.setInputs(nodeInputs);
            nodeRunResult.setProcessData(processData);
            return nodeRunResult;
        }
        
        Map<String, Object> outputs = new HashMap<>();

        outputs.put("result", finalResult);
        outputs.put("selected_case_id", selectedCaseId);
        
        NodeRunResult nodeRunResult = NodeRunResult.ofInputOutput(
                WorkflowNodeExecutionStatus.SUCCEEDED, nodeInputs, outputs);
        // When no case matched, selectedCaseId is null and the graph follows the "false" handle,
        // which therefore acts as the else branch in both formats.
        nodeRunResult.setEdgeSourceHandle(selectedCaseId != null ? selectedCaseId : "false");
        nodeRunResult.setProcessData(processData);
        return nodeRunResult;
    }
    
    /**
     * Convert Case object to Map for JSON serialization
     */
    private Map<String, Object> caseToMap(Case caseItem) {
        Map<String, Object> map = new HashMap<>();
        map.put("case_id", caseItem.getCaseId());
        map.put("logical_operator", caseItem.getLogicalOperator());
        map.put("conditions", caseItem.getConditions().stream()
                .map(this::conditionToMap)
                .collect(Collectors.toList()));
        return map;
    }
    
    /**
     * Convert Condition object to Map for JSON serialization
     */
    private Map<String, Object> conditionToMap(Condition condition) {
        Map<String, Object> map = new HashMap<>();
        map.put("variable_selector", condition.getVariableSelector());
        map.put("comparison_operator", condition.getComparisonOperator());
        map.put("value", condition.getValue());
        map.put("sub_variable_condition", condition.getSubVariableCondition());
        return map;
    }

    /**
     * Evaluates the flat format's node-level conditions, passing an empty list when none are
     * configured so the processor never receives null.
     */
    private ConditionResult processOldConditions(ConditionProcessor conditionProcessor,
                                                 VariablePool variablePool,
                                                 List<Condition> conditions, String logicalOperator) {
        return conditionProcessor.processConditions(variablePool,
                conditions != null ? conditions : Collections.emptyList(), logicalOperator);
    }
}
