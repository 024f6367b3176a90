/*
 * The variable the pool makes for a null value.
 */
package kd.ai.nova.dflow.variable;

import kd.ai.nova.dflow.variable.segment.NoneSegment;

public class NoneVariable extends NoneSegment {
}
