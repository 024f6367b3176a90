/*
 * Turns workflow run lifecycle calls and node completion events into log records and hands them to
 * the storage returned by WorkflowLogStorageFactory.getStorage(). workflowRunStart opens a run by
 * saving a WorkFlowLog marked "running". onEvent turns each NodeEndEvent into a NodeLog and saves
 * it under that event's request id, and workflowRunEnd passes the run's start and end times to the
 * storage. Every public entry point catches and logs its own exceptions, so a logging failure never
 * reaches the workflow caller.
 */
package kd.ai.nova.dflow.log;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.ai.nova.dflow.api.RequestContext;
import kd.ai.nova.dflow.api.ToolNodeContext;
import kd.ai.nova.dflow.event.Event;
import kd.ai.nova.dflow.event.NodeEndEvent;
import kd.ai.nova.dflow.log.model.NodeLog;
import kd.ai.nova.dflow.log.model.WorkFlowLog;
import kd.ai.nova.dflow.log.storage.WorkflowLogStorage;
import kd.ai.nova.dflow.log.storage.WorkflowLogStorageFactory;
import kd.ai.nova.dflow.runtime.RunContext;
import kd.ai.nova.dflow.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.nova.util.IdGenerator;
import kd.ai.nova.util.JsonParser;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 事件监听器，用于监听工作流事件并将其记录到日志存储中。
 */
public class WorkflowLogEventListener {

    private static final Logger logger = LoggerFactory.getLogger(WorkflowLogEventListener.class);

    /**
     * Only NodeEndEvent is recorded; any other event type passes through with no effect.
     * Exceptions from conversion or storage are logged here and not rethrown.
     */
    public static void onEvent(RequestContext requestContext, Event event) {
        try {
            if (event instanceof NodeEndEvent) {
                NodeLog nodeLog = parseEventToDBModel(event);
                WorkflowLogStorage workflowLogStorage = WorkflowLogStorageFactory.getStorage();
                workflowLogStorage.saveNodeLog(requestContext, nodeLog.getRequestId(), nodeLog);
            }
        } catch (Exception exception) {
            logger.error("LogEventListener-error:", exception);
        }
    }

    /**
     * Builds a fresh run record with a new id and the status "running" (the enum name lowercased),
     * then saves it keyed by its request id.
     */
    public static void workflowRunStart(RequestContext requestContext) {
        try {
            WorkFlowLog workFlowLog = getWorkFlowLog(requestContext);
            workFlowLog.setStatus(WorkflowRunStatus.RUNNING.name().toLowerCase());
            WorkflowLogStorage workflowLogStorage = WorkflowLogStorageFactory.getStorage();
            workflowLogStorage.saveWorkflowLog(requestContext, workFlowLog.getRequestId(), workFlowLog);
        } catch (Exception exception) {
            logger.error("LogEventListener-workflowRunStart-error:", exception);
        }
    }

    /**
     * 获取工作流日志对象
     *
     * @param requestContext 请求上下文
     * @return WorkFlowLog
     */
    public static WorkFlowLog getWorkFlowLog(RequestContext requestContext) {
        WorkFlowLog workFlowLog = new WorkFlowLog();
        workFlowLog.setRequestId(requestContext.getRequestId());
        // A missing or null "user" entry in the system variables leaves the user null.
        workFlowLog.setUser(Objects.toString(requestContext.getSystemVariables().get("user"), null));
        workFlowLog.setQuery(requestContext.getQuery());
        workFlowLog.setConversationId(requestContext.getConversationId());
        // Each call draws a new id, so two calls for the same request produce two distinct
        // records.
        workFlowLog.setId(IdGenerator.getNextId());
        return workFlowLog;
    }

    /**
     * 将事件转换为数据库模型对象
     *
     * @param event 事件对象
     * @return NodeLog
     */
    private static NodeLog parseEventToDBModel(Event event) {
        NodeLog model = new NodeLog();
        NodeEndEvent nodeEndEvent = (NodeEndEvent) event;

        model.setRequestId(nodeEndEvent.getRequestId());
        // 对于同一个 requestId 多个节点状态
        model.setId(IdGenerator.getNextId());
        model.setWorkflowType(nodeEndEvent.getFlowType());
        // 如果是工具调用的工作流
        if (!"chat".equals(nodeEndEvent.getFlowType())) {
            // Any flow type other than "chat", including null, takes this branch and needs the
            // event to carry a ToolNodeContext.
            ToolNodeContext toolNodeContext = nodeEndEvent.getToolNodeContext();
            model.setProviderId(toolNodeContext.getParentNodeInstanceId());
            model.setWorkflowId(toolNodeContext.getWorkFlowId());
        } else {
            model.setWorkflowId(nodeEndEvent.getFlowId());
        }
        // 一次工作流中执行的第几个节点
        model.setIndex(nodeEndEvent.getIndex());
        // workflow 的唯一执行 ID
        model.setWorkflowRunId(nodeEndEvent.getFlowInstanceId());
        // 节点 ID
        model.setNodeId(nodeEndEvent.getNodeDefineId());
        // 节点实例 ID
        model.setNodeInstanceId(nodeEndEvent.getNodeInstanceId());
        // 节点 输入参数
        model.setInputs(nodeEndEvent.getInputs() != null ? JsonParser.toJson(nodeEndEvent.getInputs()) : "");
        if (nodeEndEvent.getOutputs() != null) {
            // 节点 输出到下一个节点的参数
            model.setOutputs(JsonParser.toJson(nodeEndEvent.getOutputs()));
        } else {
            // With no outputs, the error text is stored in the outputs column as well as in error,
            // so a failed node still shows something there.
            model.setOutputs(nodeEndEvent.getError());
        }
        // 节点内部数据，不作为输出参数，节点可以在处理时，保存其它附加数据
        model.setProcessData(nodeEndEvent.getProcessData() != null ? JsonParser.toJson(nodeEndEvent.getProcessData()) : "");
        // A node end event without a status is recorded as succeeded.
        model.setStatus(nodeEndEvent.getStatus() != null ? nodeEndEvent.getStatus().getValue() : WorkflowNodeExecutionStatus.SUCCEEDED.getValue());
        model.setError(nodeEndEvent.getError());
        model.setConversationId(event.getConversationId());
        // Elapsed time is end minus start in the event's own time unit; for example, start 1000
        // and end 1250 give 250.
        model.setElapsedTime(nodeEndEvent.getEndTime() - nodeEndEvent.getStartTime());
        model.setStartTime(nodeEndEvent.getStartTime());
        model.setEndTime(nodeEndEvent.getEndTime());
        model.setPreviousNodeInstanceId(nodeEndEvent.getPreviousNodeInstanceId());
        model.setPreviousNodeDefineId(nodeEndEvent.getPreviousNodeDefineId());
        model.setParentFlowInstanceId(nodeEndEvent.getParentFlowInstanceId());
        model.setParentNodeInstanceId(nodeEndEvent.getParentNodeInstanceId());
        model.setParentNodeDefineId(nodeEndEvent.getParentNodeDefineId());
        model.setIterationRunId(nodeEndEvent.getIterationRunId());
        model.setIterationIndex(nodeEndEvent.getIterationIndex());
        model.setRetryIndex(nodeEndEvent.getRetryIndex());

        Map<String, Object> executionMetadata = nodeEndEvent.getExecutionMetadata();
        // 是并行节点内的子节点时，记录相关信息
        if (StringUtils.isNotBlank(nodeEndEvent.getParentNodeInstanceId())) {
            if (executionMetadata == null) {
                // Created only when the event carried no metadata, so the three entries below
                // always have a map to go into.
                executionMetadata = new HashMap<>(4);
            }
            // These three entries repeat the parent node define id, the iteration run id and the
            // iteration index, which already have their own columns, inside the metadata JSON.
            executionMetadata.put("iteration_id", nodeEndEvent.getParentNodeDefineId());
            executionMetadata.put("parallel_mode_run_id", nodeEndEvent.getIterationRunId());
            executionMetadata.put("iteration_index", nodeEndEvent.getIterationIndex());
        }
        //扩展数据
        model.setExecutionMatedata(JsonParser.toJson(executionMetadata));
        model.setTitle(nodeEndEvent.getNodeTitle());
        model.setNodeType(nodeEndEvent.getNodeType());
        return model;
    }

    /**
     * Hands the run's start and end times to the storage, together with the request context taken
     * from the RunContext; failures are logged as in workflowRunStart.
     */
    public static void workflowRunEnd(RunContext context, Long startTime, Long endTime) {
        try {
            WorkflowLogStorage workflowLogStorage = WorkflowLogStorageFactory.getStorage();
            workflowLogStorage.workflowRunEnd(context.getRequestContext(), startTime, endTime);
        } catch (Exception exception) {
            logger.error("LogEventListener-workflowRunEnd-error:", exception);
        }
    }

}
