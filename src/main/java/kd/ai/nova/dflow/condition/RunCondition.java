/*
 * The condition an edge puts on being followed: type "branch_identify" (the edge's sourceHandle must
 * equal the handle the source node's run chose) or type "condition" (the edge's run_condition
 * conditions must all hold). Equal type, branch and conditions give equal hashes, which is how the
 * engine groups the edges leaving one node.
 */
package kd.ai.nova.dflow.condition;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.ai.nova.util.JsonParser;

public class RunCondition {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private String type;

    @JsonProperty("branch_identify")
    private String branchIdentify;

    private List<Condition> conditions;

    public static RunCondition ofBranchIdentify(String sourceHandle) {
        RunCondition runCondition = new RunCondition();
        runCondition.setType("branch_identify");
        runCondition.setBranchIdentify(sourceHandle);
        return runCondition;
    }

    /** Binds an edge's run_condition map, e.g. {type: condition, conditions: [...]}. */
    public static RunCondition fromConfig(Map<String, Object> runConditionConfig) {
        return MAPPER.convertValue(runConditionConfig, RunCondition.class);
    }

    public String hash() {
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("type", type);
        content.put("branch_identify", branchIdentify);
        content.put("conditions", conditions);
        return UUID.nameUUIDFromBytes(JsonParser.toJson(content).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBranchIdentify() {
        return branchIdentify;
    }

    public void setBranchIdentify(String branchIdentify) {
        this.branchIdentify = branchIdentify;
    }

    public List<Condition> getConditions() {
        return conditions;
    }

    public void setConditions(List<Condition> conditions) {
        this.conditions = conditions;
    }
}
