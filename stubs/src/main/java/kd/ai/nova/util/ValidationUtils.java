/*
 * Small stand-in for the maker's SDK, written from the engine's callers.
 */
package kd.ai.nova.util;

public class ValidationUtils {

    public static <T> T ensureNotNull(T value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " cannot be null");
        }
        return value;
    }
}
