/*
 * Runs one LLM step of a workflow graph. It checks that every variable named in the prompt
 * templates exists in the pool, renders each template into a message keyed by role, and streams a
 * reply from the client that ChatClientFactory supplies. Each streamed piece goes to
 * emitLLMMessage, which forwards it along the answer routes recorded for this node. The pieces are
 * also joined into the single output, text. The route list is looked up once at construction, and
 * hasEmitted is shared across all emit calls.
 */
package kd.ai.nova.dflow.nodes.llm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.nova.chat.ChatClient;
import kd.ai.nova.chat.RequestOptions;
import kd.ai.nova.core.model.chat.response.ChatResponse;
import kd.ai.nova.dflow.exception.FlowEngineException;
import kd.ai.nova.dflow.nodes.NodeType;
import kd.ai.nova.dflow.nodes.answer.GenerateRouteChunk;
import kd.ai.nova.dflow.nodes.base.BaseNode;
import kd.ai.nova.dflow.runtime.Graph;
import kd.ai.nova.dflow.runtime.GraphInitParams;
import kd.ai.nova.dflow.runtime.GraphRunContext;
import kd.ai.nova.dflow.runtime.entities.GraphRuntimeState;
import kd.ai.nova.dflow.runtime.entities.NodeRunResult;
import kd.ai.nova.dflow.runtime.entities.WorkflowNodeExecutionStatus;
import kd.ai.nova.dflow.variable.SystemVariableKey;
import kd.ai.nova.dflow.variable.VariablePool;
import kd.ai.nova.dflow.variable.VariableSelector;
import kd.ai.nova.dflow.variable.VariableTemplateParser;
import kd.ai.nova.dflow.variable.segment.NoneSegment;
import kd.ai.nova.dflow.variable.segment.Segment;

import org.apache.commons.lang3.StringUtils;

public class LLMNode extends BaseNode<LLMNodeData> {

    /**
     * This is the node id under which system variables sit in the pool; the user's query is read
     * from the path [sys, query].
     */
    private static final String SYSTEM_VARIABLE_NODE_ID = "sys";

    // 当存在多个穿行的流元时，同一个graphnode需要处理多次，因此需要记录下该node生成answer的流元列表
    List<List<GenerateRouteChunk>> splitGenerateRoutes;

    /**
     * Set once the route prefixes have been sent, so later chunks skip them; nothing in this class
     * sets it back to false.
     */
    private boolean hasEmitted;


    public LLMNode(String id, Map<String, Object> config, GraphInitParams graphInitParams, Graph graph, GraphRuntimeState graphRuntimeState, String previousNodeId, String threadPoolId) {
        super(NodeType.LLM, LLMNodeData.class, id, config, graphInitParams, graph, graphRuntimeState, previousNodeId, threadPoolId);
        // This is null when the graph recorded no answer routes for this node id, and then
        // emitLLMMessage sends nothing.
        this.splitGenerateRoutes = this.graph.getLlmAnswerGenerateRouteHelp().getLlmGenerateRouteMap().get(nodeId);
    }



    @Override
    public NodeRunResult _run(GraphRunContext graphRunContext) {
        Map<String, Object> nodeInputs = null;
        Map<String, Object> processData = new HashMap<>(3);
        String resultText = "";
        String finishReason = null;

        try {
            nodeInputs = fetchInputs(nodeData);
            // The query may be absent and so null; it is used only as the user message when no
            // template has the user role.
            Segment queryVariable = graphRuntimeState.getVariablePool().get(Arrays.asList(SYSTEM_VARIABLE_NODE_ID, SystemVariableKey.QUERY.name().toLowerCase()));
            String query = queryVariable != null ? queryVariable.getText() : null;

            Map<String, String> promptMessages = fetchPromptMessages(query, nodeData.getPromptTemplate(), graphRuntimeState.getVariablePool());

            ChatClient chatClient = ChatClientFactory.getChatClient(graphRunContext.getRunContext().getRequestContext(), nodeData.getModel());
            processData.put("model_mode", nodeData.getModel());

            StringBuilder streamMessages = new StringBuilder();

            ChatResponse finalResponse = null;
            try {
                // A template with role user takes precedence over the raw query, and a missing
                // system template becomes an empty system message.
                String userInput = promptMessages.getOrDefault("user", query);
                // Option parsing sits inside this try, so a malformed completion parameter also
                // ends as a FAILED result rather than a thrown exception.
                RequestOptions requestOptions = getRequestOptions(nodeData.getModel());
                finalResponse = chatClient.request(requestOptions != null ? requestOptions : RequestOptions.builder().build())
                        .conversationId(graphRunContext.getRunContext().getRequestContext().getConversationId())
                        .user(userInput)
                        .system(promptMessages.getOrDefault("system", ""))
                        .stream()
                        .doOnNext(chatResponse -> {
                            // Each chunk is forwarded to the routes as it arrives and also kept,
                            // so the output text is all streamed chunks joined in order.
                            this.emitLLMMessage(graphRunContext, chatResponse.aiMessage().getText());
                            streamMessages.append(chatResponse.aiMessage().getText());
                        })
                        .blockLast();
            } catch (Exception exception) {
                // Errors while building options or streaming are reported as a FAILED node result
                // of type LLMError instead of being thrown.
                return NodeRunResult.error(WorkflowNodeExecutionStatus.FAILED, exception, exception.getMessage(), "LLMError");
            }


            // blockLast gives null when the reply stream ended without any item.
            String text = finalResponse != null ? finalResponse.aiMessage().text() : null;
            // If nothing non-blank was streamed but the final response carries text, that text is
            // emitted once and used as the output.
            if (StringUtils.isBlank(streamMessages.toString()) && StringUtils.isNotBlank(text)) {
                this.emitLLMMessage(graphRunContext, text);
                streamMessages.append(text);
            }
            Map<String, Object> outputs = new HashMap<>();
            outputs.put("text", streamMessages.toString());

            NodeRunResult result = NodeRunResult.ofOutput(WorkflowNodeExecutionStatus.SUCCEEDED, outputs);

            processData.put("prompts", nodeData.getPromptTemplate());
            result.setProcessData(processData);

            return result;

        } catch (Exception e) {
            // Failures outside the streaming step propagate: runtime exceptions keep their type,
            // and checked ones are wrapped in FlowEngineException.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new FlowEngineException("LLM node run error", e);
            }
        }
    }


    /**
     * Take two routes of three chunks each. The first call sends each route's prefix, built from
     * all but its last chunk, and then sends the text twice. Every later call sends only the text
     * twice, once per route. A route with a single chunk contributes no prefix.
     */
    private void emitLLMMessage(GraphRunContext graphRunContext, String text) {
        if (splitGenerateRoutes != null) {
            if (!hasEmitted) { // 各路由的前缀部分只发送一次
                for (List<GenerateRouteChunk> chunks : splitGenerateRoutes) {
                    if (chunks.size() > 1) {
                        String prefixAnswer = generateAnswer(chunks.subList(0, chunks.size() - 1));
                        emitMessage(graphRunContext, prefixAnswer);
                    }
                }
                hasEmitted = true;
            }
            for (List<GenerateRouteChunk> chunks : splitGenerateRoutes) {
                emitMessage(graphRunContext, text);
            }
        }
    }


    /**
     * Gathers selectors from every prompt template, then resolves each one against the pool. A
     * missing variable throws FlowEngineException, and a NoneSegment is stored as an empty string.
     */
    private Map<String, Object> fetchInputs(LLMNodeData nodeData) {
        Map<String, Object> inputs = new HashMap<>();
        //获取模板变量
        List<ChatModelMessage> promptTemplate = nodeData.getPromptTemplate();

        List<VariableSelector> variableSelectors = new ArrayList<>();
        // The template list must be non-null, because it is iterated directly.
        for (ChatModelMessage prompt : promptTemplate) {
            VariableTemplateParser parser = new VariableTemplateParser(prompt.getText());
            variableSelectors.addAll(parser.extractVariableSelectors());
        }

        //获取变量对应的值
        for (VariableSelector variableSelector : variableSelectors) {
            Segment variable = graphRuntimeState.getVariablePool().get(variableSelector.getValueSelector());
            if (variable == null) {
                throw new FlowEngineException("Variable " + variableSelector.getVariable() + " not found");
            }

            if (variable instanceof NoneSegment) {
                inputs.put(variableSelector.getVariable(), "");
            } else {
                inputs.put(variableSelector.getVariable(), variable.toObject());
            }
        }

        return inputs;
    }

    private Map<String, String> fetchPromptMessages(String sysQuery, List<ChatModelMessage> promptTemplates, VariablePool variablePool) {
        return this.handleListMessages(promptTemplates, variablePool);
    }

    /**
     * Each template is rendered with pool values and keyed by its role. Two templates sharing a
     * role make Collectors.toMap throw IllegalStateException, so each role may appear only once.
     */
    private Map<String, String> handleListMessages(List<ChatModelMessage> promptTemplates, VariablePool variablePool) {

        return promptTemplates.stream().map(promptTemplate -> {
            String content = variablePool.convertTemplate(promptTemplate.getText());
            String role = promptTemplate.getRole();
            return new Message(content, role);
        }).collect(Collectors.toMap(Message::getRole, Message::getContent));
    }

    /**
     * Pairs rendered content with its role just long enough to build the role map.
     */
    static class Message {
        private String content;

        private String role;

        public Message(String content, String role) {
            this.content = content;
            this.role = role;
        }

        public String getContent() {
            return content;
        }

        public String getRole() {
            return role;
        }
    }

    /**
     * Returns null when completion params are absent or empty, and the caller then uses default
     * request options.
     */
    private RequestOptions getRequestOptions(ModelConfig modelConfig) {
        if (modelConfig.getCompletionParams() != null && modelConfig.getCompletionParams().size() > 0) {
            Object frequencyPenalty = modelConfig.getCompletionParams().get("frequency_penalty");

            Object presencePenalty = modelConfig.getCompletionParams().get("presence_penalty");

            Object temperature = modelConfig.getCompletionParams().get("temperature");

            Object topP = modelConfig.getCompletionParams().get("top_p");

            Object maxTokens = modelConfig.getCompletionParams().get("max_tokens");

            Object enableThinking = modelConfig.getCompletionParams().get("enable_thinking");

            // top_p and temperature are parsed from their string form, so both 0.7 and "0.7" work.
            // max_tokens and enable_thinking are cast directly, so they must already be an Integer
            // and a Boolean. The two penalties pass through unchanged under camelCase names.
            return RequestOptions.builder()
                    .topP(topP != null ? Double.parseDouble(topP.toString()) : null)
                    .temperature(temperature != null ? Double.parseDouble(temperature.toString()) : null)
                    .maxTokens(maxTokens != null ? (Integer) maxTokens : null)
                    .additionalParameter("frequencyPenalty", frequencyPenalty)
                    .additionalParameter("presencePenalty", presencePenalty)
                    .enableThinking(enableThinking != null ? (Boolean) enableThinking : null)
                    .build();
        }
        return null;
    }

}
