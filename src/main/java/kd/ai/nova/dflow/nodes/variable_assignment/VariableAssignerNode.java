/*
 * Runs a variable assigner node (version 2). Each item computes a new value from the variable's
 * current value and its operand and writes it into the pool. A changed conversation variable is
 * also saved to the global variable storage under the id the flow file gives it, as its
 * definition with the new value, so the next run of the same conversation loads it back.
 */
package kd.ai.nova.dflow.nodes.variable_assignment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.nova.dflow.api.RequestContext;
import kd.ai.nova.dflow.conversation.ConversationStorageFactory;
import kd.ai.nova.dflow.conversation.GlobalVariableStorage;
import kd.ai.nova.dflow.exception.FlowEngineException;
import kd.ai.nova.dflow.nodes.NodeType;
import kd.ai.nova.dflow.nodes.base.BaseNode;
import kd.ai.nova.dflow.runtime.FlowRunner;
import kd.ai.nova.dflow.runtime.Graph;
import kd.ai.nova.dflow.runtime.GraphInitParams;
import kd.ai.nova.dflow.runtime.GraphRunContext;
import kd.ai.nova.dflow.runtime.entities.GraphRuntimeState;
import kd.ai.nova.dflow.runtime.entities.NodeRunResult;
import kd.ai.nova.dflow.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.nova.dflow.variable.VariablePool;
import kd.ai.nova.dflow.variable.segment.Segment;
import kd.ai.nova.util.JsonParser;

public class VariableAssignerNode extends BaseNode<VariableAssignerNodeData> {

    public VariableAssignerNode(String id, Map<String, Object> config, GraphInitParams graphInitParams,
                                Graph graph, GraphRuntimeState graphRuntimeState, String previousNodeId,
                                String threadPoolId) {
        super(NodeType.VARIABLE_ASSIGNER, VariableAssignerNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    /**
     * Items run in order, and each one reads the variable's current value just before writing it,
     * so a later item on the same variable sees the earlier item's result. A missing target
     * throws, leaving the writes of earlier items in the pool with nothing saved to storage.
     */
    @Override
    @SuppressWarnings("unchecked")
    public NodeRunResult _run(GraphRunContext graphRunContext) {
        VariablePool pool = graphRuntimeState.getVariablePool();
        // The set compares selectors by list equality and keeps first-change order, so a
        // conversation variable changed by several items is saved only once.
        Set<List<String>> changedConversationVariables = new LinkedHashSet<>();
        for (VariableAssignerNodeData.Item item : nodeData.getItems()) {
            List<String> selector = item.getVariableSelector();
            Segment current = pool.get(selector);
            if (current == null) {
                throw new FlowEngineException("Variable " + selector + " not found");
            }
            Object operand = item.getValue();
            // For input type "variable" the operand is a selector that is replaced by its value,
            // or by null if the pool lacks it; a null operand skips the lookup and stays null.
            if ("variable".equals(item.getInputType()) && operand != null) {
                Segment segment = pool.get((List<String>) operand);
                operand = segment != null ? segment.getValue() : null;
            }
            pool.add(selector, apply(item.getOperation(), current.getValue(), operand));
            // The "conversation" prefix matches the path FlowRunner.create uses when it loads
            // conversation variables into the pool.
            if ("conversation".equals(selector.get(0))) {
                changedConversationVariables.add(selector);
            }
        }
        if (!changedConversationVariables.isEmpty()) {
            // Saving happens once, after all items, so storage receives each variable's final
            // value.
            saveConversationVariables(graphRunContext.getRunContext().getRequestContext(), changedConversationVariables);
        }
        return NodeRunResult.ofSimple(WorkflowNodeExecutionStatus.SUCCEEDED);
    }

    /**
     * List operations copy the current list and return the copy, so the old list object is left
     * unchanged. For example, append 3 to [1, 2] gives [1, 2, 3], extend it with [3, 4] gives [1,
     * 2, 3, 4], and remove-first or remove-last on an empty list gives an empty list.
     */
    @SuppressWarnings("unchecked")
    private static Object apply(String operation, Object current, Object operand) {
        switch (operation) {
            case "over-write":
            case "set":
                return operand;
            case "clear":
                // Clear returns an empty value of the current value's type: "" for a string,
                // Integer 0 for a number, and a new list or map; any other type becomes null.
                if (current instanceof String) {
                    return "";
                } else if (current instanceof Number) {
                    return 0;
                } else if (current instanceof List) {
                    return new ArrayList<>();
                } else if (current instanceof Map) {
                    return new HashMap<>();
                }
                return null;
            case "append": {
                List<Object> list = new ArrayList<>((List<Object>) current);
                list.add(operand);
                return list;
            }
            case "extend": {
                List<Object> list = new ArrayList<>((List<Object>) current);
                list.addAll((List<Object>) operand);
                return list;
            }
            case "remove-first": {
                List<Object> list = new ArrayList<>((List<Object>) current);
                if (!list.isEmpty()) {
                    list.remove(0);
                }
                return list;
            }
            case "remove-last": {
                List<Object> list = new ArrayList<>((List<Object>) current);
                if (!list.isEmpty()) {
                    list.remove(list.size() - 1);
                }
                return list;
            }
            case "+=":
            case "-=":
            case "*=":
            case "/=":
                return arithmetic(operation, (Number) current, (Number) operand);
            default:
                throw new FlowEngineException("Unsupported operation " + operation);
        }
    }

    /**
     * Whole numbers stay whole except under division, which gives a double.
     */
    private static Number arithmetic(String operation, Number a, Number b) {
        // The operation is whole only if both values are Integer or Long. For example, 5 += 2
        // gives Long 7, 5 += 2.5 gives 7.5, and 7 /= 2 gives 3.5. Long results wrap on overflow as
        // Java long arithmetic does, and double division by zero gives Infinity or NaN instead of
        // throwing.
        boolean whole = isWhole(a) && isWhole(b);
        switch (operation) {
            case "+=":
                // Casting the long branch to Number makes the conditional a reference type, so the
                // long is boxed as a Long instead of being widened to double to match the other
                // branch.
                return whole ? (Number) (a.longValue() + b.longValue()) : a.doubleValue() + b.doubleValue();
            case "-=":
                return whole ? (Number) (a.longValue() - b.longValue()) : a.doubleValue() - b.doubleValue();
            case "*=":
                return whole ? (Number) (a.longValue() * b.longValue()) : a.doubleValue() * b.doubleValue();
            default:
                return a.doubleValue() / b.doubleValue();
        }
    }

    /**
     * Short, Byte, BigInteger and BigDecimal are not counted as whole, so they go through double
     * arithmetic.
     */
    private static boolean isWhole(Number n) {
        return n instanceof Integer || n instanceof Long;
    }

    /**
     * Saves each changed variable as the flow file's definition of it ({id, name, value_type,
     * value}) carrying the new value.
     */
    @SuppressWarnings("unchecked")
    private void saveConversationVariables(RequestContext requestContext, Set<List<String>> selectors) {
        // Storage is chosen the same way as in FlowRunner.create: the request's own storage, or
        // else the factory default.
        GlobalVariableStorage storage = requestContext.getGlobalVariableStorage() != null
                ? requestContext.getGlobalVariableStorage() : ConversationStorageFactory.getStorage();
        List<Map<String, Object>> definitions = (List<Map<String, Object>>) FlowRunner
                .parseWorkflow(requestContext.getFlowContent()).get("conversation_variables");
        // When the flow file has no conversation_variables section, nothing is saved, although the
        // pool has already been changed.
        if (definitions == null) {
            return;
        }
        VariablePool pool = graphRuntimeState.getVariablePool();
        for (List<String> selector : selectors) {
            for (Map<String, Object> definition : definitions) {
                // Matching is by name, the selector's second element, but the record is stored
                // under the definition's id, which FlowRunner.create matches on when it loads the
                // record back. Copying the definition leaves the parsed map untouched.
                if (selector.get(1).equals(definition.get("name"))) {
                    Map<String, Object> variable = new HashMap<>(definition);
                    variable.put("value", pool.get(selector).getValue());
                    storage.updateVariableJson(requestContext.getConversationId(), String.valueOf(definition.get("id")),
                            JsonParser.toJson(variable), requestContext.getExtraData());
                }
            }
        }
    }
}
