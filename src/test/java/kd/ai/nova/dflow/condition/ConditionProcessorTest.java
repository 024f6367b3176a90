/*
 * The operators' edge cases the if-else node relies on: missing and none values, numeric strings,
 * lists, templates in the expected value and an unknown operator.
 */
package kd.ai.nova.dflow.condition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ai.nova.dflow.variable.VariablePool;

class ConditionProcessorTest {

    /**
     * One pool shared by all checks in this instance. Values go under node "n", and "missing" is
     * never added.
     */
    private final VariablePool pool = new VariablePool();

    /**
     * With a single condition joined by "and", the final result is that condition's own result.
     */
    private boolean check(String key, String operator, Object value) {
        Condition condition = new Condition();
        condition.setVariableSelector(List.of("n", key));
        condition.setComparisonOperator(operator);
        condition.setValue(value);
        return new ConditionProcessor().processConditions(pool, List.of(condition), "and").isFinalResult();
    }

    @Test
    void operatorEdgeCases() {
        pool.add(List.of("n", "text"), "hello world");
        pool.add(List.of("n", "blank"), "");
        // Present with a null value, unlike "missing". It counts as empty and as null, but "is"
        // with "" gives false.
        pool.add(List.of("n", "none"), null);
        pool.add(List.of("n", "num"), 7L);
        // Padded with spaces: "< 3" and "≠ 2.4" are true, so the text is read as the number 2.5.
        pool.add(List.of("n", "numText"), " 2.50 ");
        // Mixed elements: contains "3" matches 3L by its text, while "3L" does not match.
        pool.add(List.of("n", "list"), List.of("a", 3L));
        pool.add(List.of("n", "emptyList"), new ArrayList<>());
        // A non-empty map, so "empty" gives false.
        pool.add(List.of("n", "map"), Map.of("k", 1));

        // strings, and missing or none variables
        assertEquals(List.of(true, true, false, true, true, false),
                List.of(check("text", "contains", "lo w"), check("text", "end with", "world"),
                        check("missing", "contains", "x"), check("missing", "not contains", "x"),
                        check("text", "is", "hello world"),
                        check("none", "is", "")));
        // empty and null
        assertEquals(List.of(true, true, true, true, false, false, true),
                List.of(check("blank", "empty", null), check("none", "empty", null), check("emptyList", "empty", null),
                        check("missing", "null", null), check("blank", "null", null), check("map", "empty", null),
                        check("none", "null", null)));
        // numbers: numeric strings, templates in the value, a missing number
        pool.add(List.of("n", "limit"), 7);
        // "7.0" equals 7L as numbers. "{{#n.limit#}}" resolves to 7, so 7 ≥ 7 holds. A missing
        // variable with ">" gives false instead of throwing.
        assertEquals(List.of(true, true, true, true, false, false),
                List.of(check("num", "=", "7.0"), check("numText", "<", 3), check("num", "≥", "{{#n.limit#}}"),
                        check("numText", "≠", "2.4"), check("missing", ">", 1), check("num", "≤", 6.9)));
        // lists: contains compares elements' text, in looks the variable up in the value
        assertEquals(List.of(true, true, false, true, true, false),
                List.of(check("list", "contains", "3"), check("list", "not contains", "b"), check("list", "contains", "3L"),
                        check("text", "in", List.of("x", "hello world")), check("num", "not in", List.of(1, 2)),
                        check("missing", "in", List.of(""))));
        // A numeric operator on a non-numeric string throws rather than returning false.
        assertThrows(RuntimeException.class, () -> check("text", ">", 1));
        // An operator name the processor does not know throws.
        assertThrows(RuntimeException.class, () -> check("text", "like", "x"));
    }
}
