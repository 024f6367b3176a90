/*
 * Tool node: a main flow runs a tool flow nested in it, the tool flow's node logs sit under the
 * tool node, and an unknown provider fails the node naming it.
 */
package kd.ai.nova.dflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ai.nova.dflow.api.FlowLogProvider;
import kd.ai.nova.dflow.api.RequestContext;
import kd.ai.nova.dflow.api.Response;
import kd.ai.nova.dflow.api.ToolNodeContext;
import kd.ai.nova.dflow.log.model.NodeLogVo;

/**
 * The tool flow is supplied per request. The tests read results from the response and from
 * FlowLogProvider's main and tool logs.
 */
class ToolNodeTest {

    /**
     * The tool flow takes n, label and unit as inputs. Its code node doubles n, and its end node
     * returns the doubled value with label and unit passed through unchanged.
     */
    private static final String TOOL_FLOW = """
            workflow:
              graph:
                nodes:
                  - {id: start, data: {type: start, title: Start, variables: [{variable: n}, {variable: label}, {variable: unit}]}}
                  - id: code
                    data:
                      type: code
                      title: Double
                      code_language: javascript
                      variables: [{variable: n, value_selector: [start, n]}]
                      code: "function main({n}) { return {result: n * 2} }"
                  - id: end
                    data:
                      type: end
                      title: End
                      outputs:
                        - {variable: doubled, value_selector: [code, result]}
                        - {variable: label, value_selector: [start, label]}
                        - {variable: unit, value_selector: [start, unit]}
                edges:
                  - {source: start, target: code, sourceHandle: source}
                  - {source: code, target: end, sourceHandle: source}
            """;

    /**
     * The three tool parameters use the three value kinds: a selector (start.x), a template mixing
     * text with sys.user, and a constant. The answer reads the tool flow's end outputs under
     * tool.json.
     */
    private static String mainFlow(String providerId) {
        return """
                workflow:
                  graph:
                    nodes:
                      - {id: start, data: {type: start, title: Start, variables: [{variable: x}]}}
                      - id: tool
                        data:
                          type: tool
                          title: Doubler
                          provider_id: %s
                          tool_parameters:
                            n: {type: variable, value: [start, x]}
                            label: {type: mixed, value: "for {{#sys.user#}}"}
                            unit: {type: constant, value: cm}
                      - {id: answer, data: {type: answer, title: Answer, answer: "{{#tool.json.doubled#}} {{#tool.json.unit#}} {{#tool.json.label#}}"}}
                    edges:
                      - {source: start, target: tool, sourceHandle: source}
                      - {source: tool, target: answer, sourceHandle: source}
                """.formatted(providerId);
    }

    @Test
    void toolFlowRunsNestedWithItsLogsUnderTheToolNode() throws Exception {
        // The key "doubler" matches provider_id. x = 21 doubles to 42, and sys.user is the
        // "tester" set by Flows.request, which gives "42 cm for tester".
        RequestContext request = Flows.request(mainFlow("doubler")).inputs(Map.of("x", 21))
                .addToolWorkflowContent("doubler", new ToolNodeContext("doubler", "doubler-flow", TOOL_FLOW)).build();
        Response response = Flows.run(request);

        assertTrue(response.isSuccess(), response.getError());
        assertEquals("42 cm for tester", response.getAnswer());
        List<NodeLogVo> mainLogs = FlowLogProvider.getMainNodeLog(request.getRequestId(), true);
        // The main log lists only the main flow's nodes; the tool flow's nodes are kept out of it.
        assertEquals(List.of("start", "tool", "answer"), mainLogs.stream().map(NodeLogVo::getNodeId).toList());
        // Tool logs are looked up by request id plus the instance id of the tool node, which is at
        // index 1 of the main log.
        List<NodeLogVo> toolLogs = FlowLogProvider.getToolNodeLog(request.getRequestId(), mainLogs.get(1).getNodeInstanceId());
        assertEquals(List.of("start", "code", "end"), toolLogs.stream().map(NodeLogVo::getNodeId).toList());
    }

    @Test
    void unknownProviderFailsNamingIt() throws Exception {
        // No tool content is added under "nowhere", so the tool node has no flow to run.
        RequestContext request = Flows.request(mainFlow("nowhere")).inputs(Map.of("x", 1)).build();
        // The response is not checked; the failure is read from the tool node's log entry.
        Flows.run(request);

        NodeLogVo tool = FlowLogProvider.getMainNodeLog(request.getRequestId(), true).stream()
                .filter(log -> "tool".equals(log.getNodeId())).findFirst().orElseThrow();
        assertEquals("failed", tool.getStatus());
        assertTrue(tool.getError().contains("nowhere"), tool.getError());
    }
}
