/*
 * Common event contract; the event type defaults to the implementing class's simple name.
 */
package kd.ai.nova.dflow.event;

public interface Event {
    default String getEventType() {
        return this.getClass().getSimpleName();
    }
    
    String getConversationId();
    
    String toJsonString();
}
