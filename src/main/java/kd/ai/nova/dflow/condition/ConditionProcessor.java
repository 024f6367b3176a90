/*
 * Evaluates a group of conditions against the variable pool and combines their results with "and"
 * (the default) or "or". Every condition is evaluated and recorded. String values of a condition
 * are rendered as templates first. Numbers compare numerically (numeric strings are parsed); an
 * unknown operator or a non-numeric operand of a numeric operator throws.
 */
package kd.ai.nova.dflow.condition;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.nova.dflow.exception.FlowEngineException;
import kd.ai.nova.dflow.variable.VariablePool;
import kd.ai.nova.dflow.variable.segment.Segment;

/**
 * Holds no state, so one instance can serve any number of groups; each call builds its own lists.
 */
public class ConditionProcessor {

    /**
     * Results keep the order of the conditions list. Any logicalOperator other than "or", null
     * included, combines with "and". An empty list gives true under "and" and false under "or".
     */
    public ConditionResult processConditions(VariablePool variablePool, List<Condition> conditions,
                                             String logicalOperator) {
        List<Map<String, Object>> inputConditions = new ArrayList<>();
        List<Boolean> groupResults = new ArrayList<>();
        for (Condition condition : conditions) {
            // A selector that finds no variable yields a null actual value, and each operator
            // below decides what null means.
            Segment segment = variablePool.get(condition.getVariableSelector());
            Object actual = segment == null ? null : segment.getValue();
            // Only string expected values are rendered as templates; lists and numbers are
            // compared as bound.
            Object expected = condition.getValue() instanceof String
                    ? variablePool.convertTemplate((String) condition.getValue()) : condition.getValue();
            Map<String, Object> input = new LinkedHashMap<>();
            input.put("actual_value", actual);
            input.put("comparison_operator", condition.getComparisonOperator());
            input.put("expected_value", expected);
            inputConditions.add(input);
            // There is no short-circuit: every condition runs even after a deciding result. An
            // exception from evaluate abandons the whole group.
            groupResults.add(evaluate(condition.getComparisonOperator(), actual, expected));
        }
        // Example: results [true, false] give false under "and" and true under "or".
        boolean finalResult = "or".equals(logicalOperator)
                ? groupResults.contains(true) : !groupResults.contains(false);
        return new ConditionResult(inputConditions, groupResults, finalResult);
    }

    private boolean evaluate(String operator, Object actual, Object expected) {
        // A null operator becomes "", which matches no case and falls through to the exception.
        switch (operator == null ? "" : operator) {
            case "contains":
                return contains(actual, expected);
            case "not contains":
                return !contains(actual, expected);
            case "start with":
                // A null expected value reads as "", so "start with" then holds for any non-null
                // actual.
                return actual != null && text(actual).startsWith(text(expected));
            case "end with":
                return actual != null && text(actual).endsWith(text(expected));
            case "is":
                return actual != null && text(actual).equals(text(expected));
            case "is not":
                // A missing actual value always counts as "is not", whatever is expected.
                return actual == null || !text(actual).equals(text(expected));
            case "empty":
                return isEmpty(actual);
            case "not empty":
                return !isEmpty(actual);
            case "in":
                return in(actual, expected);
            case "not in":
                return !in(actual, expected);
            case "null":
                return actual == null;
            case "not null":
                return actual != null;
            case "=":
                // compareTo ignores scale, so 2 and 2.00 are equal. A null expected value becomes
                // "", which fails to parse and throws.
                return actual != null && number(actual).compareTo(number(expected)) == 0;
            case "≠":
                return actual != null && number(actual).compareTo(number(expected)) != 0;
            case ">":
                return actual != null && number(actual).compareTo(number(expected)) > 0;
            case "<":
                return actual != null && number(actual).compareTo(number(expected)) < 0;
            case "≥":
                return actual != null && number(actual).compareTo(number(expected)) >= 0;
            case "≤":
                return actual != null && number(actual).compareTo(number(expected)) <= 0;
            default:
                throw new FlowEngineException("Unsupported comparison operator: " + operator);
        }
    }

    /** A list contains an element with the same text; anything else contains the text. */
    private static boolean contains(Object container, Object item) {
        if (container == null) {
            return false;
        }
        if (container instanceof Collection) {
            // Elements are matched by their text, so the integer 5 in a list matches an expected
            // "5".
            return ((Collection<?>) container).stream().anyMatch(e -> text(e).equals(text(item)));
        }
        // A value that is not a collection is searched as a substring of its String.valueOf form.
        return text(container).contains(text(item));
    }

    /** The expected value is the list to look in; a single value counts as a list of one. */
    private static boolean in(Object actual, Object expected) {
        // Example: "b" is in ["a", "b"], but not in "abc", because a single value is wrapped as
        // the list ["abc"] and is matched whole. A null expected value becomes [""], which matches
        // only an actual value of "".
        return actual != null && contains(expected instanceof Collection ? expected : List.of(text(expected)), actual);
    }

    private static boolean isEmpty(Object value) {
        // A blank string such as "  " is not empty. Values other than strings, collections and
        // maps are empty only when null.
        return value == null
                || (value instanceof String && ((String) value).isEmpty())
                || (value instanceof Collection && ((Collection<?>) value).isEmpty())
                || (value instanceof Map && ((Map<?, ?>) value).isEmpty());
    }

    private static String text(Object value) {
        // Mapping null to "" keeps the string operators free of null checks.
        return value == null ? "" : String.valueOf(value);
    }

    private static BigDecimal number(Object value) {
        try {
            // trim lets " 42 " parse as 42. Any other text that is not a number ends the
            // evaluation with a FlowEngineException.
            return new BigDecimal(text(value).trim());
        } catch (NumberFormatException e) {
            throw new FlowEngineException("Not a number: " + value);
        }
    }
}
