/*
 * Keeps conversation variables in process memory as a concurrent map from conversation id to a
 * concurrent map from variable id to JSON string, and ignores the context argument. Writing the
 * same variable id again replaces its value. Null ids or a null JSON value are dropped without
 * error.
 */
package kd.ai.nova.dflow.conversation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class InMemoryGlobalVariableStorage implements GlobalVariableStorage {

    private final ConcurrentMap<String, ConcurrentMap<String, String>> storage = new ConcurrentHashMap<>();

    @Override
    public List<String> queryVariableJsons(String conversationId, Map<String, Object> context) {
        if (conversationId == null) {
            return Collections.emptyList();
        }
        ConcurrentMap<String, String> variables = storage.get(conversationId);
        // Returns a new list copy of the values, in no defined order.
        return variables != null ? new ArrayList<>(variables.values()) : Collections.emptyList();
    }

    @Override
    public void updateVariableJson(String conversationId, String variableId, String variableJson, Map<String, Object> context) {
        if (conversationId == null || variableId == null || variableJson == null) {
            return;
        }
        // computeIfAbsent creates the inner map atomically, so concurrent first writes for one
        // conversation share one map.
        storage.computeIfAbsent(conversationId, k -> new ConcurrentHashMap<>()).put(variableId, variableJson);
    }

    public void clear() {
        storage.clear();
    }

    // 获取指定会话的所有变量
    public Map<String, String> getVariables(String conversationId) {
        // A known id returns the live inner map. An unknown id returns a new empty map that is
        // never stored.
        return storage.getOrDefault(conversationId, new ConcurrentHashMap<>());
    }
}
