/*
 * Keeps workflow run records and their node records in two concurrent maps keyed by request id, so
 * all logs last only as long as this object. Node records pile up through saveNodeLog. When
 * workflowRunEnd is called for a run already stored by saveWorkflowLog, it stamps the run's start
 * and end times and works out the run status from that run's nodes. Reads hand back JSON-copied
 * view objects for runs and a time-sorted copy of a run's node list.
 */
package kd.ai.nova.dflow.log.storage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.ai.nova.dflow.api.RequestContext;
import kd.ai.nova.dflow.log.WorkflowRunStatus;
import kd.ai.nova.dflow.log.model.FlowLogPage;
import kd.ai.nova.dflow.log.model.NodeLog;
import kd.ai.nova.dflow.log.model.QueryLogParam;
import kd.ai.nova.dflow.log.model.WorkFlowLog;
import kd.ai.nova.dflow.log.model.WorkFlowLogVo;
import kd.ai.nova.dflow.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.nova.util.JsonParser;

public class InMemoryWorkflowLogStorage implements WorkflowLogStorage {

    /**
     * Node records per request id, kept in the order saveNodeLog received them; the list for an id
     * is created on its first record.
     */
    private final Map<Long, List<NodeLog>> nodeLogs = new ConcurrentHashMap<>();
    /**
     * One run record per request id; the first record saved for an id is the one kept.
     */
    private final Map<Long, WorkFlowLog> flowLogs = new ConcurrentHashMap<>();

    @Override
    public Map<String, Object> getRequestContext() {
        return Collections.emptyMap();
    }

    @Override
    public void workflowRunEnd(RequestContext requestContext, Long startTime, Long endTime) {
        WorkFlowLog workFlowLog = flowLogs.get(requestContext.getRequestId());
        // Determine final status based on node execution results
        if (workFlowLog != null) {
            workFlowLog.setEndTime(endTime);
            workFlowLog.setStartTime(startTime);
            // Any node whose status differs from SUCCEEDED's value, a null status included, makes
            // the run "error", otherwise "success", also when the run has no node records; for
            // example, statuses [succeeded, failed] give "error".
            Optional<NodeLog> optional = nodeLogs.getOrDefault(requestContext.getRequestId(), Collections.emptyList()).stream()
                    .filter(nodeLog -> !WorkflowNodeExecutionStatus.SUCCEEDED.getValue().equals(nodeLog.getStatus()))
                    .findFirst();
            workFlowLog.setStatus(optional.isPresent() ? WorkflowRunStatus.ERROR.name().toLowerCase() : WorkflowRunStatus.SUCCESS.name().toLowerCase());
            flowLogs.put(requestContext.getRequestId(), workFlowLog);
        }
    }

    @Override
    public void saveWorkflowLog(RequestContext requestContext, Long requestId, WorkFlowLog workFlowLog) {
        WorkFlowLog save = flowLogs.get(requestId);
        // A later save with the same request id is ignored, so fields set by workflowRunEnd are
        // not overwritten by a fresh record.
        if (save == null) {
            flowLogs.put(requestId, workFlowLog);
        }
    }

    @Override
    public FlowLogPage getWorkflowLog(QueryLogParam workflowLogParam) {
        FlowLogPage flowLogPage = new FlowLogPage();
        flowLogPage.setFlowLogList(flowLogs.values().stream()
                .map(workFlowLog -> {
                    // The JSON round trip copies matching fields into a new view object, and the
                    // request id is then set explicitly as its decimal string.
                    WorkFlowLogVo workFlowLogVo = JsonParser.fromJson(JsonParser.toJson(workFlowLog), WorkFlowLogVo.class);
                    workFlowLogVo.setRequestId(String.valueOf(workFlowLog.getRequestId()));
                    return workFlowLogVo;
                })
                .collect(Collectors.toList()));
        // The count is the total number of stored runs, and the query parameter is not consulted,
        // so every run is listed.
        flowLogPage.setCount(flowLogs.size());
        return flowLogPage;
    }

    @Override
    public void saveNodeLog(RequestContext requestContext, Long requestId, NodeLog nodeLog) {
        nodeLogs.computeIfAbsent(requestId, id -> new CopyOnWriteArrayList<>()).add(nodeLog);
    }

    @Override
    public List<NodeLog> getNodeLogs(Long requestId) {
        // An unknown id yields an empty list, and sorting works on a new list, so the stored list
        // keeps its insertion order.
        return nodeLogs.getOrDefault(requestId, new ArrayList<>()).stream()
                .sorted(Comparator.comparing(NodeLog::getStartTime))
                .collect(Collectors.toList());
    }
}
