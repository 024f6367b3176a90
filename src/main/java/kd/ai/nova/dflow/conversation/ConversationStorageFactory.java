/*
 * Chooses the GlobalVariableStorage used for conversation variables. When the class loads, every
 * implementation that ServiceLoader finds is registered under its simple class name. Lookups fall
 * back to one shared in-memory store when nothing is registered or the identifier is unknown.
 */
package kd.ai.nova.dflow.conversation;

import java.util.Collections;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.TreeMap;

public class ConversationStorageFactory {

    private static final Map<String, GlobalVariableStorage> STORAGE_MAP = Collections.synchronizedMap(new TreeMap<>());

    private static final GlobalVariableStorage DEFAULT_STORAGE = new InMemoryGlobalVariableStorage();

    static {
        ServiceLoader<GlobalVariableStorage> loader = ServiceLoader.load(GlobalVariableStorage.class);
        for (GlobalVariableStorage storage : loader) {
            String id = storage.getClass().getSimpleName();
            STORAGE_MAP.put(id, storage);
        }
    }

    public static GlobalVariableStorage getStorage() {
        if (STORAGE_MAP.isEmpty()) {
            return DEFAULT_STORAGE;
        }
        // The TreeMap sorts its keys, so with several providers this returns the one whose simple
        // class name sorts first.
        return STORAGE_MAP.values().iterator().next();
    }

    public static GlobalVariableStorage getStorage(String identifier) {
        return STORAGE_MAP.getOrDefault(identifier, DEFAULT_STORAGE);
    }

    public static void resStorage(GlobalVariableStorage globalVariableStorage) {
        // This entry is keyed by toString, not by simple class name, so getStorage(identifier)
        // finds it only under that string.
        STORAGE_MAP.put(globalVariableStorage.toString(), globalVariableStorage);
    }
}
