/*
 * Runs a code node. Only javascript is run, in Rhino with ES6 on: the code's main function is
 * called with one object holding the node's input variables, and the entries of the object it
 * returns become the node's outputs. Java maps and lists go in as JS objects and arrays and come
 * back as maps and lists; whole numbers come back as Long. A script error, a main that returns no
 * object, or another language ends FAILED.
 */
package kd.ai.nova.dflow.nodes.code;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

import kd.ai.nova.dflow.exception.FlowEngineException;
import kd.ai.nova.dflow.nodes.NodeType;
import kd.ai.nova.dflow.nodes.base.BaseNode;
import kd.ai.nova.dflow.runtime.Graph;
import kd.ai.nova.dflow.runtime.GraphInitParams;
import kd.ai.nova.dflow.runtime.GraphRunContext;
import kd.ai.nova.dflow.runtime.entities.GraphRuntimeState;
import kd.ai.nova.dflow.runtime.entities.NodeRunResult;
import kd.ai.nova.dflow.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.nova.dflow.variable.VariableSelector;
import kd.ai.nova.dflow.variable.segment.Segment;

public class CodeNode extends BaseNode<CodeNodeData> {

    public CodeNode(String id, Map<String, Object> config, GraphInitParams graphInitParams,
                    Graph graph, GraphRuntimeState graphRuntimeState, String previousNodeId,
                    String threadPoolId) {
        super(NodeType.CODE, CodeNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
    }

    /**
     * Inputs are gathered before the try, so every result, including a failed one, reports the
     * values the script was or would have been given.
     */
    @Override
    protected NodeRunResult _run(GraphRunContext graphRunContext) {
        Map<String, Object> inputs = new HashMap<>();
        if (nodeData.getVariables() != null) {
            for (VariableSelector variable : nodeData.getVariables()) {
                Segment segment = graphRuntimeState.getVariablePool().get(variable.getValueSelector());
                // A selector that finds nothing in the pool still adds its name, mapped to null,
                // so the script sees the key with a JS null value.
                inputs.put(variable.getVariable(), segment != null ? segment.getValue() : null);
            }
        }
        try {
            // The language check sits inside the try, so an unsupported language becomes a FAILED
            // result that still carries the inputs instead of an exception thrown out of the node.
            if (!"javascript".equals(nodeData.getCodeLanguage())) {
                throw new FlowEngineException("Unsupported code language: " + nodeData.getCodeLanguage());
            }
            Map<String, Object> outputs = runJavascript(nodeData.getCode(), inputs);
            return NodeRunResult.ofInputOutput(WorkflowNodeExecutionStatus.SUCCEEDED, inputs, outputs);
        } catch (Exception e) {
            // The error type is always "CodeNodeError". The message comes from getMessage() and
            // can be null for an exception built without one.
            NodeRunResult result = NodeRunResult.error(WorkflowNodeExecutionStatus.FAILED, e, e.getMessage(), "CodeNodeError");
            result.setInputs(inputs);
            return result;
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> runJavascript(String code, Map<String, Object> inputs) {
        // try-with-resources exits the Rhino context on every path, including the exceptions
        // thrown below, so the current thread is not left inside a context.
        try (Context cx = Context.enter()) {
            cx.setLanguageVersion(Context.VERSION_ES6);
            Scriptable scope = cx.initStandardObjects();
            // The whole script is evaluated first, so its top-level statements run once. Only
            // after that is "main" looked up in the top scope, so main must be defined at top
            // level.
            cx.evaluateString(scope, code, "code", 1, null);
            Object main = scope.get("main", scope);
            if (!(main instanceof Function)) {
                throw new FlowEngineException("The code defines no main function");
            }
            // The inputs map is converted into one JS object and passed as the only argument, with
            // the top scope as "this". The return value is then converted back to Java.
            Object result = toJava(((Function) main).call(cx, scope, scope, new Object[]{toJs(cx, scope, inputs)}));
            // A JS array comes back as a List, not a Map, so a main that returns [1, 2] or a plain
            // number fails here.
            if (!(result instanceof Map)) {
                throw new FlowEngineException("main must return an object");
            }
            return (Map<String, Object>) result;
        }
    }

    /**
     * Recursive Java-to-JS conversion. Map keys pass through String.valueOf, so a key 1 becomes
     * the property "1".
     */
    private static Object toJs(Context cx, Scriptable scope, Object value) {
        if (value instanceof Map) {
            Scriptable object = cx.newObject(scope);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), object, toJs(cx, scope, entry.getValue()));
            }
            return object;
        }
        if (value instanceof List) {
            List<?> list = (List<?>) value;
            Object[] items = new Object[list.size()];
            for (int i = 0; i < items.length; i++) {
                items[i] = toJs(cx, scope, list.get(i));
            }
            return cx.newArray(scope, items);
        }
        if (value instanceof Number) {
            // Every Java Number enters as a double, so Long 3 becomes 3.0. toJava turns whole
            // results back into Long, but a long beyond 2^53 loses precision on the way in.
            return ((Number) value).doubleValue();
        }
        // Everything else, such as strings, booleans and null, is left to Rhino's javaToJS.
        return Context.javaToJS(value, scope);
    }

    /**
     * Recursive JS-to-Java conversion: null and undefined both become null.
     */
    private static Object toJava(Object value) {
        if (value == null || value instanceof Undefined) {
            return null;
        }
        // NativeArray is tested before the general Scriptable branch because an array is also a
        // Scriptable and would otherwise come back as a map keyed "0", "1" and so on.
        if (value instanceof NativeArray) {
            NativeArray array = (NativeArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.getLength(); i++) {
                list.add(toJava(array.get(i, array)));
            }
            return list;
        }
        if (value instanceof Scriptable) {
            Scriptable object = (Scriptable) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Object id : object.getIds()) {
                String key = String.valueOf(id);
                // Integer ids are indexed properties and must be read with the index overload; the
                // map key is still their text, for example 0 becomes "0".
                Object item = id instanceof Integer ? object.get((Integer) id, object) : object.get(key, object);
                map.put(key, toJava(item));
            }
            return map;
        }
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            // Whole finite numbers become Long, for example 3.0 becomes 3L while 2.5 stays Double.
            // Infinity is kept as Double by the second test. NaN fails the equality and stays
            // Double.
            if (number == Math.rint(number) && !Double.isInfinite(number)) {
                return (long) number;
            }
            return number;
        }
        // Any CharSequence is flattened into a plain java.lang.String.
        if (value instanceof CharSequence) {
            return value.toString();
        }
        // Remaining values, such as booleans and wrapped Java objects, go through Rhino's generic
        // jsToJava.
        return Context.jsToJava(value, Object.class);
    }
}
