/*
 * Entry point that runs one workflow request per call. Through its builder, it hands optional log
 * storage, global-variable storage and HTTP request implementations to static factories. The
 * engine itself keeps no state: build only forwards non-null builder values to
 * WorkflowLogStorageFactory, ConversationStorageFactory and HttpToMServiceRequestFactory, then
 * returns a plain instance. Those settings therefore live in the factories, not in any FlowEngine
 * object.
 */
package kd.ai.nova.dflow.api;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import kd.ai.nova.dflow.conversation.ConversationStorageFactory;
import kd.ai.nova.dflow.conversation.GlobalVariableStorage;
import kd.ai.nova.dflow.log.storage.WorkflowLogStorage;
import kd.ai.nova.dflow.log.storage.WorkflowLogStorageFactory;
import kd.ai.nova.dflow.nodes.httprequest.HttpToMServiceRequest;
import kd.ai.nova.dflow.nodes.httprequest.HttpToMServiceRequestFactory;
import kd.ai.nova.dflow.runtime.FlowRunner;

/**
 * 工作流引擎
 */
public class FlowEngine {

    public FlowEngine() {
    }

    /**
     * Creates a fresh FlowRunner from the request context for every call and returns that runner's
     * future directly; the runner, not the engine, receives the handler and executor.
     */
    public CompletableFuture<Response> execute(RequestContext requestContext, StreamMessageHandler streamMessageHandler, ExecutorService executor) {
        FlowRunner runner = FlowRunner.create(requestContext);
        return runner.run(requestContext, streamMessageHandler, executor);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private WorkflowLogStorage workflowLogStorage;

        private GlobalVariableStorage globalVariableStorage;

        private HttpToMServiceRequest httpToMServiceRequest;

        public Builder workflowLogStorage(WorkflowLogStorage workflowLogStorage) {
            this.workflowLogStorage = workflowLogStorage;
            return this;
        }

        public Builder globalVariableStorage(GlobalVariableStorage globalVariableStorage) {
            this.globalVariableStorage = globalVariableStorage;
            return this;
        }

        public Builder httpToMServiceRequest(HttpToMServiceRequest httpToMServiceRequest) {
            this.httpToMServiceRequest = httpToMServiceRequest;
            return this;
        }

        /**
         * Null values are skipped, so an unset option leaves whatever the factory already holds;
         * RequestContext.build later reads WorkflowLogStorageFactory.getStorage(), the same
         * factory the log storage is passed to here.
         */
        public FlowEngine build() {
            if (workflowLogStorage != null) {
                WorkflowLogStorageFactory.resStorage(workflowLogStorage);
            }
            if (globalVariableStorage != null) {
                ConversationStorageFactory.resStorage(globalVariableStorage);
            }
            if (httpToMServiceRequest != null) {
                HttpToMServiceRequestFactory.resHttpToMServiceRequest(httpToMServiceRequest);
            }
            return new FlowEngine();
        }
    }
}
