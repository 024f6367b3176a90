/*
 * Holds registered log storages keyed by each storage's toString() value. When nothing is
 * registered or nothing matches, it falls back to one shared in-memory storage.
 */
package kd.ai.nova.dflow.log.storage;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class WorkflowLogStorageFactory {

    private static final Map<String, WorkflowLogStorage> STORAGE_MAP = Collections.synchronizedMap(new TreeMap<>());

    private static final WorkflowLogStorage DEFAULT_STORAGE = new InMemoryWorkflowLogStorage();


    /**
     * With storages registered, returns the one whose key sorts first in the TreeMap's string
     * order, not the most recently registered one.
     */
    public static WorkflowLogStorage getStorage() {
        if (STORAGE_MAP.isEmpty()) {
            return DEFAULT_STORAGE;
        } else {
            return STORAGE_MAP.values().iterator().next();
        }
    }

    public static WorkflowLogStorage getStorage(String identifier) {
        return STORAGE_MAP.getOrDefault(identifier, DEFAULT_STORAGE);
    }

    /**
     * Registering two storages with equal toString() values keeps only the later one.
     */
    public static void resStorage(WorkflowLogStorage workflowLogStorage) {
        STORAGE_MAP.put(workflowLogStorage.toString(), workflowLogStorage);
    }
}
