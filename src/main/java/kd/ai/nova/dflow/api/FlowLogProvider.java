/*
 * Static read side of the workflow logs: it queries the storage held by WorkflowLogStorageFactory
 * and turns stored NodeLog rows into NodeLogVo views. Both node-log methods load every node log of
 * a request and then filter in memory. One keeps the chat-type entries, and the other keeps the
 * entries whose provider id matches a given parent node instance.
 */
package kd.ai.nova.dflow.api;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.nova.dflow.log.model.FlowLogPage;
import kd.ai.nova.dflow.log.model.NodeLog;
import kd.ai.nova.dflow.log.model.NodeLogVo;
import kd.ai.nova.dflow.log.model.QueryLogParam;
import kd.ai.nova.dflow.log.storage.WorkflowLogStorageFactory;
import kd.ai.nova.util.CollectionUtils;
import kd.ai.nova.util.JsonParser;

public class FlowLogProvider {


    public static FlowLogPage getWorkFlowLogs(QueryLogParam workflowLogParam) {
        return WorkflowLogStorageFactory.getStorage().getWorkflowLog(workflowLogParam);
    }

    /**
     * Returns null rather than an empty list when the request has no node logs. isFilterToolLog
     * must be non-null because it is unboxed, and when true only logs whose workflow type is
     * "chat" are kept.
     */
    public static List<NodeLogVo> getMainNodeLog(Long requestId, Boolean isFilterToolLog) {
        List<NodeLog> nodeLogList = WorkflowLogStorageFactory.getStorage().getNodeLogs(requestId);
        if (CollectionUtils.isEmpty(nodeLogList)) {
            return null;
        }
        if (isFilterToolLog) {
            nodeLogList = nodeLogList.stream().filter(nodeLog -> nodeLog.getWorkflowType().equals("chat")).collect(Collectors.toList());
        }
        return nodeLogList.stream().map(FlowLogProvider::toVo).collect(Collectors.toList());
    }

    /**
     * Keeps logs whose provider id equals parentNodeInstanceId and skips those with no provider
     * id; it returns null when the request has no logs at all, but an empty list when logs exist
     * and none match.
     */
    public static List<NodeLogVo> getToolNodeLog(Long requestId, String parentNodeInstanceId) {
        List<NodeLog> nodeLogList = WorkflowLogStorageFactory.getStorage().getNodeLogs(requestId);
        if (CollectionUtils.isEmpty(nodeLogList)) {
            return null;
        }
        return nodeLogList.stream().filter(nodeLog -> nodeLog.getProviderId() != null && nodeLog.getProviderId().equals(parentNodeInstanceId))
                .map(FlowLogProvider::toVo).collect(Collectors.toList());
    }

    /**
     * Copies fields one by one, turning the id and request id into strings and parsing the stored
     * execution metadata JSON into a Map, which stays null when nothing was stored.
     */
    private static NodeLogVo toVo(NodeLog dbModel) {
        if (dbModel == null) {
            return null;
        }
        NodeLogVo domainModel = new NodeLogVo();
        domainModel.setId(String.valueOf(dbModel.getId()));
        domainModel.setRequestId(String.valueOf(dbModel.getRequestId()));
        domainModel.setWorkflowId(dbModel.getWorkflowId());
        domainModel.setConversationId(dbModel.getConversationId());
        domainModel.setWorkflowRunId(dbModel.getWorkflowRunId());
        domainModel.setIndex(dbModel.getIndex());
        domainModel.setNodeId(dbModel.getNodeId());
        domainModel.setNodeInstanceId(dbModel.getNodeInstanceId());
        domainModel.setNodeType(dbModel.getNodeType());
        domainModel.setTitle(dbModel.getTitle());
        domainModel.setInputs(dbModel.getInputs());
        domainModel.setProcessData(dbModel.getProcessData());
        domainModel.setOutputs(dbModel.getOutputs());
        domainModel.setStatus(dbModel.getStatus());
        domainModel.setError(dbModel.getError());
        domainModel.setStartTime(dbModel.getStartTime());
        domainModel.setEndTime(dbModel.getEndTime());
        domainModel.setPreviousNodeDefineId(dbModel.getPreviousNodeDefineId());
        domainModel.setParentNodeDefineId(dbModel.getParentNodeDefineId());
        domainModel.setIterationRunId(dbModel.getIterationRunId());
        domainModel.setIterationIndex(dbModel.getIterationIndex());
        domainModel.setRetryIndex(dbModel.getRetryIndex());
        domainModel.setExecutionMetadata(dbModel.getExecutionMatedata() != null ? JsonParser.fromJson(dbModel.getExecutionMatedata(), Map.class) : null);
        // Elapsed time is set only when both times are positive and end is after start, e.g. start
        // 1000 and end 1500 give 500; otherwise it is left unset.
        if (dbModel.getStartTime() > 0 && dbModel.getEndTime() > 0 && dbModel.getEndTime() > dbModel.getStartTime()) {
            // set elapsed time
            domainModel.setElapsedTime(dbModel.getEndTime() - dbModel.getStartTime());
        }
        return domainModel;
    }


}
