/*
 * Callback pair receiving streamed message events and a finishing Response.
 */
package kd.ai.nova.dflow.api;

import kd.ai.nova.dflow.event.MessageEvent;

public interface StreamMessageHandler {

    void onMessageEvent(MessageEvent messageEvent);

    void onFinished(Response response);


}
