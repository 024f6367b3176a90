/*
 * The variable the pool makes for an integral number.
 */
package kd.ai.nova.dflow.variable;

import kd.ai.nova.dflow.variable.segment.Segment;

public class IntegerVariable extends Segment {

    public IntegerVariable(Number value) {
        super(value);
    }

    @Override
    public Number getValue() {
        return (Number) value;
    }
}
