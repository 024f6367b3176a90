/*
 * A serializable holder that pairs a count with a list of WorkFlowLogVo entries. It is filled
 * either by the two-argument constructor or by the setters, and neither path checks or copies the
 * list.
 */
package kd.ai.nova.dflow.log.model;

import java.io.Serializable;
import java.util.List;

public class FlowLogPage implements Serializable {

    public FlowLogPage() {
    }

    public FlowLogPage(Integer count, List<WorkFlowLogVo> flowLogList) {
        this.count = count;
        this.flowLogList = flowLogList;
    }

    private Integer count;

    private List<WorkFlowLogVo> flowLogList;

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public List<WorkFlowLogVo> getFlowLogList() {
        return flowLogList;
    }

    public void setFlowLogList(List<WorkFlowLogVo> flowLogList) {
        this.flowLogList = flowLogList;
    }
}
