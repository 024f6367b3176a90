/*
 * One value held in the variable pool. Strings render as themselves, numbers with toString, and
 * lists, maps and other values as JSON.
 */
package kd.ai.nova.dflow.variable.segment;

import kd.ai.nova.util.JsonParser;

public class Segment {

    protected final Object value;

    public Segment(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public String getText() {
        if (value == null) {
            return "";
        }
        if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        return JsonParser.toJson(value);
    }

    public String getMarkdown() {
        return getText();
    }

    public Object toObject() {
        return value;
    }

    @Override
    public String toString() {
        return getText();
    }
}
