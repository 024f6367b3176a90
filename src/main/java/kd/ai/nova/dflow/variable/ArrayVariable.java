/*
 * The variable the pool makes for a list.
 */
package kd.ai.nova.dflow.variable;

import java.util.List;

import kd.ai.nova.dflow.variable.segment.Segment;

public class ArrayVariable extends Segment {

    public ArrayVariable(List<?> value) {
        super(value);
    }

    @Override
    public List<?> getValue() {
        return (List<?>) value;
    }
}
