/*
 * Callback interface through which workflow events are delivered one at a time.
 */
package kd.ai.nova.dflow.api;

import kd.ai.nova.dflow.event.Event;

public interface EventListener {

    void onEvent(Event event);

}
