/*
 * Parallel branches that meet at one node, and a node class a caller registers under a version.
 */
package kd.ai.nova.dflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.ai.nova.dflow.api.Response;
import kd.ai.nova.dflow.nodes.NodeType;
import kd.ai.nova.dflow.nodes.NodeTypeClassesMapping;
import kd.ai.nova.dflow.nodes.base.BaseNode;
import kd.ai.nova.dflow.nodes.base.BaseNodeData;
import kd.ai.nova.dflow.runtime.Graph;
import kd.ai.nova.dflow.runtime.GraphInitParams;
import kd.ai.nova.dflow.runtime.GraphRunContext;
import kd.ai.nova.dflow.runtime.entities.GraphRuntimeState;
import kd.ai.nova.dflow.runtime.entities.NodeRunResult;
import kd.ai.nova.dflow.runtime.entities.WorkflowNodeExecutionStatus;

/**
 * Checks how the engine joins branches and how it picks a caller's node class, both through
 * FlowEngine runs.
 */
class ParallelAndCustomNodeTest {

    @Test
    void branchesRunBothAndMeetOnce() throws Exception {
        // start fans out to left and right, right continues to right2, and left and right2 both
        // lead to join. join must wait for both sides and run only once.
        String flow = """
                workflow:
                  graph:
                    nodes:
                      - {id: start, data: {type: start, variables: [{variable: x}]}}
                      - {id: left, data: {type: answer, answer: "L{{#start.x#}};"}}
                      - {id: right, data: {type: answer, answer: "R{{#start.x#}};"}}
                      - {id: right2, data: {type: answer, answer: "R2;"}}
                      - {id: join, data: {type: answer, answer: "join({{#left.answer#}}{{#right2.answer#}})"}}
                      - id: end
                        data: {type: end, outputs: [{variable: joined, value_selector: [join, answer]}]}
                    edges:
                      - {source: start, target: left, sourceHandle: source}
                      - {source: start, target: right, sourceHandle: source}
                      - {source: right, target: right2, sourceHandle: source}
                      - {source: left, target: join, sourceHandle: source}
                      - {source: right2, target: join, sourceHandle: source}
                      - {source: join, target: end, sourceHandle: source}
                """;
        List<String> messages = new ArrayList<>();
        Response response = Flows.run(Flows.request(flow).inputs(Map.of("x", 1)).build(), messages);

        assertTrue(response.isSuccess(), response.getError());
        assertEquals(Map.of("joined", "join(L1;R2;)"), response.getOutputs());
        // Four messages are expected: the three branch answers, in any order, then join. R1; is
        // streamed even though join never reads it.
        assertEquals(4, messages.size(), messages.toString());
        assertTrue(messages.containsAll(List.of("L1;", "R1;", "R2;")));
        // join coming last, at index 3, shows it ran after both branches were done.
        assertEquals("join(L1;R2;)", messages.get(3));
    }

    @Test
    void registeredNodeClassRunsForItsVersion() throws Exception {
        // ShoutNode is registered for template-transform under version "7". The shout node's
        // `version: "7"` is what selects it over the usual class.
        NodeTypeClassesMapping.updateVersionMap(NodeType.TEMPLATE_TRANSFORM, ShoutNode.class, "7");
        // The shout node carries no template, because ShoutNode reads its input straight from the
        // variable pool.
        String flow = """
                workflow:
                  graph:
                    nodes:
                      - {id: start, data: {type: start, variables: [{variable: word}]}}
                      - {id: shout, data: {type: template-transform, version: "7"}}
                      - id: end
                        data: {type: end, outputs: [{variable: result, value_selector: [shout, text]}]}
                    edges:
                      - {source: start, target: shout, sourceHandle: source}
                      - {source: shout, target: end, sourceHandle: source}
                """;
        Response response = Flows.run(Flows.request(flow).inputs(Map.of("word", "hey")).build());

        assertEquals(Map.of("result", "HEY!"), response.getOutputs());
    }

    /**
     * Reads start.word and outputs it upper-cased with "!" under "text". It never looks at its
     * node data.
     */
    public static class ShoutNode extends BaseNode<BaseNodeData> {

        public ShoutNode(String id, Map<String, Object> config, GraphInitParams graphInitParams, Graph graph,
                         GraphRuntimeState graphRuntimeState, String previousNodeId, String threadPoolId) {
            // The node is built with the type it replaces and plain BaseNodeData, so it fits where
            // a template-transform node is expected.
            super(NodeType.TEMPLATE_TRANSFORM, BaseNodeData.class, id, config, graphInitParams, graph,
                    graphRuntimeState, previousNodeId, threadPoolId);
        }

        @Override
        protected NodeRunResult _run(GraphRunContext graphRunContext) {
            // With the input "hey", this gives "HEY!", which the end node returns as result.
            String word = graphRuntimeState.getVariablePool().get(List.of("start", "word")).getText();
            return NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED, Map.of("text", word.toUpperCase() + "!"));
        }
    }
}
