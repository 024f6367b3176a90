/*
 * The values of one run: node id -> (key path -> Segment). System variables sit under "sys",
 * conversation variables under "conversation", a start node's inputs under its id. A selector
 * that reaches past a stored map is read from inside that map.
 */
package kd.ai.nova.dflow.variable;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import kd.ai.nova.dflow.variable.segment.Segment;

public class VariablePool {

    /**
     * The outer key is the selector's first element and the inner key is the rest of the selector
     * as a list, so lookups depend on List equality: [user] and [user, city] are separate entries.
     */
    private final Map<String, Map<List<String>, Segment>> variables = new ConcurrentHashMap<>();

    public Segment get(List<String> selector) {
        // A null or one-element selector gives null, because add stores an entry under the
        // selector minus its first element, and get only looks up paths of at least one key.
        if (selector == null || selector.size() < 2) {
            return null;
        }
        Map<List<String>, Segment> nodeVariables = variables.get(selector.get(0));
        if (nodeVariables == null) {
            return null;
        }
        List<String> path = selector.subList(1, selector.size());
        Segment segment = nodeVariables.get(path);
        // When the exact path is missing, shorter prefixes are tried, longest first, down to
        // length one. The first prefix found is walked into with the keys left over. For example,
        // with [user] stored as {address: {city: Lisbon}}, get [start, user, address, city] tries
        // [user, address], then [user], then reads address and city, and gives Lisbon.
        for (int end = path.size() - 1; segment == null && end > 0; end--) {
            Segment parent = nodeVariables.get(path.subList(0, end));
            if (parent != null) {
                Object value = parent.getValue();
                for (String key : path.subList(end, path.size())) {
                    // A value partway along that is not a map turns the result into null instead
                    // of throwing.
                    value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
                }
                // The first stored prefix settles the answer even when the walk finds nothing, so
                // a shorter prefix is never tried. A value found inside is wrapped anew, so a
                // nested list comes back as an ArrayVariable.
                return value == null ? null : toSegment(value);
            }
        }
        return segment;
    }

    /**
     * An empty selector throws at get(0). The path key is copied with List.copyOf, so later
     * changes to the caller's list cannot move the entry; a null element in the path throws.
     */
    public void add(List<String> selector, Object value) {
        variables.computeIfAbsent(selector.get(0), k -> new ConcurrentHashMap<>())
                .put(List.copyOf(selector.subList(1, selector.size())), toSegment(value));
    }

    public void remove(List<String> selector) {
        // One element drops the node's whole map; a longer selector removes only that exact path.
        if (selector.size() == 1) {
            variables.remove(selector.get(0));
        } else if (variables.containsKey(selector.get(0))) {
            variables.get(selector.get(0)).remove(selector.subList(1, selector.size()));
        }
    }

    public VariablePool copy() {
        VariablePool copy = new VariablePool();
        // Each node's map is a new map, so adds and removes on the copy don't reach this pool, but
        // the Segment objects are shared by both.
        variables.forEach((nodeId, values) -> copy.variables.put(nodeId, new ConcurrentHashMap<>(values)));
        return copy;
    }

    /**
     * Replaces each reference with its value's text; a reference the pool does not hold stays as
     * written.
     */
    public String convertTemplate(String template) {
        if (template == null) {
            return null;
        }
        Matcher matcher = VariableTemplateParser.REFERENCE.matcher(template);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            // group(2) is the reference without braces and hashes, so "{{#start.name#}}" is looked
            // up as [start, name].
            Segment segment = get(Arrays.asList(matcher.group(2).split("\\.")));
            // quoteReplacement keeps a $ or backslash in a value from being read as a group
            // reference. A reference that isn't found is put back as its full matched text.
            matcher.appendReplacement(result, Matcher.quoteReplacement(segment != null ? segment.getText() : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static Segment toSegment(Object value) {
        if (value == null) {
            // A null value is stored as a NoneVariable, never as a null map entry.
            return new NoneVariable();
        }
        if (value instanceof Segment) {
            return (Segment) value;
        }
        // Only whole-number boxed types and BigInteger become an IntegerVariable. Double, Float
        // and BigDecimal fall through to a plain Segment, as do strings and maps.
        if (value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte || value instanceof BigInteger) {
            return new IntegerVariable((Number) value);
        }
        if (value instanceof List) {
            return new ArrayVariable((List<?>) value);
        }
        return new Segment(value);
    }
}
