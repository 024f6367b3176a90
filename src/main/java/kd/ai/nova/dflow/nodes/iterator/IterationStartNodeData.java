/*
 * Empty node data type that adds nothing to BaseNodeData.
 */
package kd.ai.nova.dflow.nodes.iterator;

import kd.ai.nova.dflow.nodes.base.BaseNodeData;

public class IterationStartNodeData extends BaseNodeData {
}
