/*
 * One prompt template of an LLM node: its role (system or user) and template text.
 */
package kd.ai.nova.dflow.nodes.llm;

public class ChatModelMessage {

    private String role;

    private String text;

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
