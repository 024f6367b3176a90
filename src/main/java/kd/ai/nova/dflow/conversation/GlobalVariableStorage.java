/*
 * Contract for conversation-scoped variables stored as JSON strings. An update writes one variable
 * by id within a conversation, and a query returns every JSON string stored for that conversation.
 * Both methods take a context map for implementation-specific data.
 */
package kd.ai.nova.dflow.conversation;

import java.util.List;
import java.util.Map;

public interface GlobalVariableStorage {

    /**
     * 查询指定conversationId下，所有变量的完整名称及值。
     *
     * @param conversationId 会话ID
     * @return 包含变量JSON字符串的List
     */
    List<String> queryVariableJsons(String conversationId, Map<String, Object> context);

    /**
     * 根据对话ID、变量ID、变量JSON和上下文信息更新变量
     *
     * @param conversationId 对话的唯一标识符
     * @param variableId     要更新的变量ID
     * @param variableJson   变量的新值，以JSON字符串形式提供
     * @param context        包含会话数据的上下文环境，用于额外的信息或配置
     */
    void updateVariableJson(String conversationId, String variableId, String variableJson, Map<String, Object> context);
}
