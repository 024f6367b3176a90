/*
 * One run of a request: the request context, the queue that carries streamed messages and the
 * flow end event to the caller, and the run's start and end times. fireEvent hands each event to
 * the request's listener and, when the request records logs, to the workflow log listener.
 */
package kd.ai.nova.dflow.runtime;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import kd.ai.nova.dflow.api.RequestContext;
import kd.ai.nova.dflow.event.Event;
import kd.ai.nova.dflow.log.WorkflowLogEventListener;

public class RunContext {

    private final RequestContext requestContext;
    private final BlockingQueue<Event> streamMessageQueue = new LinkedBlockingQueue<>();
    private long start;
    private long end;

    public RunContext(RequestContext requestContext) {
        this.requestContext = requestContext;
    }

    public void fireEvent(Event event) {
        if (requestContext.getEventListener() != null) {
            requestContext.getEventListener().onEvent(event);
        }
        if (requestContext.isWorkflowLogRecord()) {
            WorkflowLogEventListener.onEvent(requestContext, event);
        }
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public String getConversationId() {
        return requestContext.getConversationId();
    }

    public BlockingQueue<Event> getStreamMessageQueue() {
        return streamMessageQueue;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }
}
