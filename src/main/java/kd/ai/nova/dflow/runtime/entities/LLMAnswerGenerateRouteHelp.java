/*
 * Splits each answer template that uses the text of an upstream LLM node, so the LLM's text can
 * stream through the answer as it arrives. For an LLM node L referenced as {{#L.text#}}, L's route
 * is the chunks after the previous such reference up to and including its own; the answer node's
 * split route is what follows the last one.
 */
package kd.ai.nova.dflow.runtime.entities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.regex.Matcher;

import kd.ai.nova.dflow.nodes.answer.AnswerNodeData;
import kd.ai.nova.dflow.nodes.answer.GenerateRouteChunk;
import kd.ai.nova.dflow.nodes.answer.TextGenerateRouteChunk;
import kd.ai.nova.dflow.nodes.answer.VarGenerateRouteChunk;
import kd.ai.nova.dflow.nodes.base.BaseNodeData;
import kd.ai.nova.dflow.variable.VariableTemplateParser;

public class LLMAnswerGenerateRouteHelp {

    private final Map<String, List<List<GenerateRouteChunk>>> llmGenerateRouteMap = new HashMap<>();
    private final Map<String, List<GenerateRouteChunk>> answerGenerateRouteMap = new HashMap<>();

    /**
     * @param nodeConfigs  the graph's node configs by id
     * @param isUpstream   tells whether the first node id reaches the second
     */
    @SuppressWarnings("unchecked")
    public LLMAnswerGenerateRouteHelp(Map<String, Map<String, Object>> nodeConfigs,
                                      BiPredicate<String, String> isUpstream) {
        nodeConfigs.forEach((answerNodeId, config) -> {
            Map<String, Object> data = (Map<String, Object>) config.get("data");
            if (data == null || !"answer".equals(data.get("type"))) {
                return;
            }
            List<GenerateRouteChunk> chunks = extractGenerateRouteFromNodeData(
                    BaseNodeData.fromData(data, AnswerNodeData.class));
            int routeStart = 0;
            for (int i = 0; i < chunks.size(); i++) {
                if (chunks.get(i).getType() != GenerateRouteChunk.ChunkType.VAR) {
                    continue;
                }
                List<String> selector = ((VarGenerateRouteChunk) chunks.get(i)).getValueSelector();
                Map<String, Object> llmConfig = nodeConfigs.get(selector.get(0));
                if (selector.size() == 2 && "text".equals(selector.get(1)) && llmConfig != null
                        && "llm".equals(((Map<String, Object>) llmConfig.get("data")).get("type"))
                        && isUpstream.test(selector.get(0), answerNodeId)) {
                    llmGenerateRouteMap.computeIfAbsent(selector.get(0), k -> new ArrayList<>())
                            .add(new ArrayList<>(chunks.subList(routeStart, i + 1)));
                    routeStart = i + 1;
                }
            }
            if (routeStart > 0) {
                answerGenerateRouteMap.put(answerNodeId, new ArrayList<>(chunks.subList(routeStart, chunks.size())));
            }
        });
    }

    /**
     * The answer template as text and variable chunks in order.
     */
    public static List<GenerateRouteChunk> extractGenerateRouteFromNodeData(AnswerNodeData nodeData) {
        List<GenerateRouteChunk> chunks = new ArrayList<>();
        String template = nodeData.getAnswer() != null ? nodeData.getAnswer() : "";
        Matcher matcher = VariableTemplateParser.REFERENCE.matcher(template);
        int textStart = 0;
        while (matcher.find()) {
            if (matcher.start() > textStart) {
                chunks.add(new TextGenerateRouteChunk(template.substring(textStart, matcher.start())));
            }
            chunks.add(new VarGenerateRouteChunk(Arrays.asList(matcher.group(2).split("\\."))));
            textStart = matcher.end();
        }
        if (textStart < template.length()) {
            chunks.add(new TextGenerateRouteChunk(template.substring(textStart)));
        }
        return chunks;
    }

    public Map<String, List<List<GenerateRouteChunk>>> getLlmGenerateRouteMap() {
        return llmGenerateRouteMap;
    }

    public Map<String, List<GenerateRouteChunk>> getAnswerGenerateRouteMap() {
        return answerGenerateRouteMap;
    }
}
