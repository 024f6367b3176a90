/*
 * The pool parallel branches run on: at most maxWorkers daemon threads, which end when idle, and
 * at most maxSubmitCount tasks over its life. The initializer, when given, runs with initArgs on
 * each new thread.
 */
package kd.ai.nova.dflow.runtime;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kd.ai.nova.dflow.exception.FlowEngineException;

public class GraphEngineThreadPool extends ThreadPoolExecutor {

    private final int maxSubmitCount;
    private final AtomicInteger submitCount = new AtomicInteger();

    public GraphEngineThreadPool(int maxWorkers, String threadNamePrefix, Consumer<Object[]> initializer,
                                 Object[] initArgs, int maxSubmitCount) {
        super(maxWorkers, maxWorkers, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), runnable -> {
            Thread thread = new Thread(() -> {
                if (initializer != null) {
                    initializer.accept(initArgs);
                }
                runnable.run();
            }, threadNamePrefix + "graph-engine-" + System.nanoTime());
            thread.setDaemon(true);
            return thread;
        });
        allowCoreThreadTimeOut(true);
        this.maxSubmitCount = maxSubmitCount;
    }

    @Override
    public Future<?> submit(Runnable task) {
        if (submitCount.incrementAndGet() > maxSubmitCount) {
            throw new FlowEngineException("Max submit count " + maxSubmitCount + " of workflow thread pool reached.");
        }
        return super.submit(task);
    }
}
