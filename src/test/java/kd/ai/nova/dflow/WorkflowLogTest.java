/*
 * Run logs and events through FlowEngine: the request's event listener, FlowLogProvider's reads of
 * the in-memory logs, a request that records no logs, and the same logs kept in H2.
 */
package kd.ai.nova.dflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.ai.nova.dflow.api.FlowEngine;
import kd.ai.nova.dflow.api.FlowLogProvider;
import kd.ai.nova.dflow.api.RequestContext;
import kd.ai.nova.dflow.api.Response;
import kd.ai.nova.dflow.api.ToolNodeContext;
import kd.ai.nova.dflow.event.Event;
import kd.ai.nova.dflow.event.FlowEndEvent;
import kd.ai.nova.dflow.event.FlowStartEvent;
import kd.ai.nova.dflow.event.MessageEvent;
import kd.ai.nova.dflow.event.NodeEndEvent;
import kd.ai.nova.dflow.event.NodeEvent;
import kd.ai.nova.dflow.event.NodeStartEvent;
import kd.ai.nova.dflow.log.model.NodeLogVo;
import kd.ai.nova.dflow.log.model.QueryLogParam;
import kd.ai.nova.dflow.log.model.WorkFlowLogVo;
import kd.ai.nova.dflow.log.storage.InMemoryWorkflowLogStorage;
import kd.ai.nova.dflow.log.storage.RelationalWorkflowLogStorage;
import kd.ai.nova.stub.StandInModelServer;

/**
 * The tests share FlowLogProvider's process-wide log state, so runs from one test stay visible to
 * the others. Checks therefore find a run by its request id and never assume what else a list
 * holds.
 */
class WorkflowLogTest {

    /**
     * Parses the JSON of events and of node outputs so that single fields can be compared instead
     * of whole strings.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /** start -> tool (a start -> end tool flow) -> code in python3, which fails with no strategy. */
    private static final String FAILING_FLOW = """
            workflow:
              graph:
                nodes:
                  - {id: start, data: {type: start, title: Start, variables: [{variable: name}]}}
                  - {id: tool, data: {type: tool, title: Echo, provider_id: echo, tool_parameters: {x: {type: constant, value: 1}}}}
                  - {id: code, data: {type: code, title: Py, code_language: python3, code: "def main(who): return {}", variables: [{variable: who, value_selector: [start, name]}]}}
                edges:
                  - {source: start, target: tool, sourceHandle: source}
                  - {source: tool, target: code, sourceHandle: source}
            """;

    /**
     * The sub-flow that FAILING_FLOW's tool node runs under provider id "echo". Its start variable
     * x receives the tool parameter x = 1, and its nodes tool_start and tool_end appear only in
     * the full node-log listing, where main-flow-only is false.
     */
    private static final String TOOL_FLOW = """
            workflow:
              graph:
                nodes:
                  - {id: tool_start, data: {type: start, title: Start, variables: [{variable: x}]}}
                  - {id: tool_end, data: {type: end, title: End, outputs: [{variable: x, value_selector: [tool_start, x]}]}}
                edges:
                  - {source: tool_start, target: tool_end, sourceHandle: source}
            """;

    private static RequestContext.Builder chatRequest(StandInModelServer server) throws Exception {
        return Flows.request(Files.readString(Path.of("example/chat-flow.yml")), server.baseUrl())
                .inputs(Map.of("name", "Ada"));
    }

    @Test
    void listenerReceivesEveryEventOfAChatRunWithItsJson() throws Exception {
        // A synchronized list, so the listener's adds and the test's reads go through one lock
        // whatever thread emits the events.
        List<Event> events = Collections.synchronizedList(new ArrayList<>());
        StandInModelServer server = StandInModelServer.start();
        try {
            Response response = Flows.run(chatRequest(server).eventListener(events::add).build());
            // On failure, the assertion message shows the engine's error text.
            assertTrue(response.isSuccess(), response.getError());

            assertTrue(events.get(0) instanceof FlowStartEvent);
            assertTrue(events.get(events.size() - 1) instanceof FlowEndEvent);
            // Start and end events come once per node, in the chat flow's node order: start, llm,
            // answer.
            assertEquals(List.of("start", "llm", "answer"), nodeIds(events, NodeStartEvent.class));
            assertEquals(List.of("start", "llm", "answer"), nodeIds(events, NodeEndEvent.class));
            // The MessageEvent pieces, joined in arrival order, must equal the final answer, so no
            // piece is lost, duplicated or reordered.
            StringBuilder streamed = new StringBuilder();
            events.stream().filter(MessageEvent.class::isInstance).forEach(e -> streamed.append(((MessageEvent) e).getContent()));
            assertEquals(response.getAnswer(), streamed.toString());
            for (Event event : events) {
                // Each event's JSON form must carry an eventType field equal to getEventType().
                assertEquals(event.getEventType(), JSON.readTree(event.toJsonString()).get("eventType").asText());
            }
        } finally {
            // Closing in finally frees the loopback port even when an assertion fails.
            server.close();
        }
    }

    @Test
    void flowLogProviderListsRunsAndTheirNodeLogs() throws Exception {
        // With no storage set here, the logs go to whichever storage FlowEngine last registered.
        // The H2 test re-registers an in-memory storage when it is done.
        checkLogsOfTwoRuns();
    }

    @Test
    void requestWithoutLogRecordLeavesNoNodeLogs() throws Exception {
        StandInModelServer server = StandInModelServer.start();
        try {
            // isWorkflowLogRecord(false) turns off node-log recording for this one request only.
            RequestContext request = chatRequest(server).isWorkflowLogRecord(false).build();
            assertTrue(Flows.run(request).isSuccess());
            // With no node logs, the provider gives null rather than an empty list.
            assertNull(FlowLogProvider.getMainNodeLog(request.getRequestId(), false));
            // The run's own log is still closed, though it has no node logs to judge by.
            assertEquals("success", runStatus(FlowLogProvider.getWorkFlowLogs(new QueryLogParam()).getFlowLogList(), request));
        } finally {
            server.close();
        }
    }

    @Test
    void relationalStorageOnH2ReadsBackTheSame() throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        // A named in-memory H2 database. DB_CLOSE_DELAY=-1 keeps it alive after its last
        // connection closes, so the second storage and the index query below see the tables the
        // first storage made.
        dataSource.setURL("jdbc:h2:mem:workflow_log;DB_CLOSE_DELAY=-1");
        try {
            // Building an engine with the relational storage registers that storage, so
            // checkLogsOfTwoRuns writes to and reads from H2.
            FlowEngine.builder().workflowLogStorage(RelationalWorkflowLogStorage.builder().dataSource(dataSource).build()).build();
            checkLogsOfTwoRuns();

            // A second storage on the same database finds the tables and the three indexes there.
            RelationalWorkflowLogStorage.builder().dataSource(dataSource).build();
            // In LIKE, each '_' matches any single character, so the pattern is looser than the
            // literal prefix. A count of exactly 3 shows the second storage reused the indexes
            // rather than adding more.
            try (Connection conn = dataSource.getConnection();
                 ResultSet rs = conn.createStatement().executeQuery(
                         "SELECT COUNT(*) FROM INFORMATION_SCHEMA.INDEXES WHERE INDEX_NAME LIKE 'IDX_NOVA_WORKFLOW_%'")) {
                // COUNT(*) returns exactly one row, and next() moves onto it.
                rs.next();
                assertEquals(3, rs.getInt(1));
            }
        } finally {
            // The factory serves the registered storage whose toString sorts first, and
            // "...InMemoryWorkflowLogStorage@..." sorts before "...RelationalWorkflowLogStorage@...".
            FlowEngine.builder().workflowLogStorage(new InMemoryWorkflowLogStorage()).build();
        }
    }

    /**
     * Runs the chat flow (success) and the failing flow (error) and checks what FlowLogProvider
     * gives back for both.
     */
    private static void checkLogsOfTwoRuns() throws Exception {
        // The server is needed only for the chat run and is closed before the failing flow, which
        // has no LLM node.
        StandInModelServer server = StandInModelServer.start();
        // Built before running so its request id can be used to look up its logs afterwards.
        RequestContext ok = chatRequest(server).build();
        try {
            assertTrue(Flows.run(ok).isSuccess());
        } finally {
            server.close();
        }
        // No model URL is given because this flow calls no model. addToolWorkflowContent binds
        // provider id "echo" to TOOL_FLOW, so the tool node runs that flow as a sub-run.
        RequestContext failing = Flows.request(FAILING_FLOW).inputs(Map.of("name", "Bo"))
                .addToolWorkflowContent("echo", new ToolNodeContext("echo", "echo-flow", TOOL_FLOW)).build();
        // The run's logged status comes from its node logs: one failed node makes it "error".
        Flows.run(failing);

        // A page size of 100 lets both new runs appear on the first page even when earlier tests
        // in the same storage left other runs.
        QueryLogParam query = new QueryLogParam();
        query.setPageSize(100);
        List<WorkFlowLogVo> runs = FlowLogProvider.getWorkFlowLogs(query).getFlowLogList();
        assertEquals("success", runStatus(runs, ok));
        assertEquals("error", runStatus(runs, failing));

        // true limits the list to the main flow's nodes. The false query below also includes the
        // tool sub-flow's nodes.
        List<NodeLogVo> logs = FlowLogProvider.getMainNodeLog(ok.getRequestId(), true);
        assertEquals(List.of("start", "llm", "answer"), logs.stream().map(NodeLogVo::getNodeId).toList());
        // The start node has no previous node, so the first entry is null. Arrays.asList is used
        // because List.of rejects null elements.
        assertEquals(Arrays.asList(null, "start", "llm"), logs.stream().map(NodeLogVo::getPreviousNodeDefineId).toList());
        for (NodeLogVo log : logs) {
            assertEquals("succeeded", log.getStatus());
            // Elapsed time must equal end minus start exactly, not approximately.
            assertTrue(log.getStartTime() > 0 && log.getElapsedTime() == log.getEndTime() - log.getStartTime());
        }
        // The start node logs the request inputs both as its inputs and as its outputs.
        assertEquals("{\"name\":\"Ada\"}", logs.get(0).getInputs());
        assertEquals("{\"name\":\"Ada\"}", logs.get(0).getOutputs());
        assertTrue(JSON.readTree(logs.get(1).getOutputs()).get("text").asText().startsWith("Echo: hello (from Ada)"));
        assertTrue(JSON.readTree(logs.get(2).getOutputs()).get("answer").asText().startsWith("Dear Ada"));

        List<NodeLogVo> failed = FlowLogProvider.getMainNodeLog(failing.getRequestId(), true);
        assertEquals(List.of("start", "tool", "code"), failed.stream().map(NodeLogVo::getNodeId).toList());
        // In the main-flow list, the code node's predecessor is the tool node, not the sub-flow's
        // end node.
        assertEquals("tool", failed.get(2).getPreviousNodeDefineId());
        assertEquals("failed", failed.get(2).getStatus());
        assertTrue(failed.get(2).getError().contains("python3"), failed.get(2).getError());
        // The code node's inputs are logged even though it failed: who resolves from start.name to
        // "Bo".
        assertEquals("{\"who\":\"Bo\"}", failed.get(2).getInputs());
        // Sorted because the test does not assert the order between main-flow and sub-flow node
        // logs.
        List<String> all = FlowLogProvider.getMainNodeLog(failing.getRequestId(), false).stream().map(NodeLogVo::getNodeId).sorted().toList();
        assertEquals(List.of("code", "start", "tool", "tool_end", "tool_start"), all);
    }

    /**
     * WorkFlowLogVo holds the request id as a String, so the context's id goes through
     * String.valueOf before comparing. orElseThrow fails the test when the run is not listed.
     */
    private static String runStatus(List<WorkFlowLogVo> runs, RequestContext request) {
        return runs.stream().filter(run -> run.getRequestId().equals(String.valueOf(request.getRequestId())))
                .findFirst().orElseThrow().getStatus();
    }

    /**
     * Keeps only events of the given class, in arrival order, and maps each one to its node's
     * define id.
     */
    private static List<String> nodeIds(List<Event> events, Class<? extends NodeEvent> type) {
        return events.stream().filter(type::isInstance).map(e -> ((NodeEvent) e).getNodeDefineId()).toList();
    }
}
