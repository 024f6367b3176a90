/*
 * A pool entry that holds no value.
 */
package kd.ai.nova.dflow.variable.segment;

public class NoneSegment extends Segment {

    public NoneSegment() {
        super(null);
    }
}
