/*
 * Defines the storage contract for workflow run logs. Node logs are saved under a request ID and
 * read back by that ID. A whole run log is saved under its request ID, and queries return a page of
 * run logs. workflowRunEnd receives the run's start and end times once a run finishes.
 */
package kd.ai.nova.dflow.log.storage;

import java.util.List;
import java.util.Map;

import kd.ai.nova.dflow.api.RequestContext;
import kd.ai.nova.dflow.log.model.FlowLogPage;
import kd.ai.nova.dflow.log.model.NodeLog;
import kd.ai.nova.dflow.log.model.QueryLogParam;
import kd.ai.nova.dflow.log.model.WorkFlowLog;

public interface WorkflowLogStorage {

    /**
     * 获取请求上下文
     * @return 变量与变量值映射
     */
    Map<String,Object> getRequestContext();

    /**
     * 流程运行完成
     */
    void workflowRunEnd(RequestContext requestContext,Long startTime,Long endTime);

    /**
     * 将流程运行日志进行存储
     **/
    void saveWorkflowLog(RequestContext requestContext, Long requestId, WorkFlowLog workFlowLog);

    /**
     * 获取流程日志
     * @param queryLogParam 查询条件
     */
    FlowLogPage getWorkflowLog(QueryLogParam queryLogParam);

    /**
     * 保存节点日志
     * @param requestContext 请求上下文
     * @param requestId 请求ID
     * @param nodeLog 节点日志
     */
    void saveNodeLog(RequestContext requestContext,Long requestId, NodeLog nodeLog);

    /**
     * 获取节点日志数据
     * @param requestId 请求ID
     * @return 节点日志
     */
    List<NodeLog> getNodeLogs(Long requestId);
}
