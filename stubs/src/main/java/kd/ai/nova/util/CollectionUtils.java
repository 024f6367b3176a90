/*
 * Small stand-in for the maker's SDK, written from the engine's callers.
 */
package kd.ai.nova.util;

import java.util.Collection;

public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
