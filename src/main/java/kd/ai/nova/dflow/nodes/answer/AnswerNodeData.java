/*
 * An answer node's data: the answer template.
 */
package kd.ai.nova.dflow.nodes.answer;

import kd.ai.nova.dflow.nodes.base.BaseNodeData;

public class AnswerNodeData extends BaseNodeData {

    private String answer;

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
