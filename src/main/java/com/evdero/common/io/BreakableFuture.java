/*
 * Runs a Runnable or Callable on a given Executor and exposes it as a CompletableFuture whose
 * cancel(true) also interrupts the worker thread. Each static factory and each chained method
 * creates a new future. The executor task stores its own thread in that future before running the
 * work, and clears it in a finally block. The chained variants wait on this future through
 * whenComplete and hand work to the executor only after this future succeeds.
 */
package com.evdero.common.io;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * CompletableFuture proxy providing a working .cancel() method and
 * that can interrupt the thread that the CompletableFuture method is running on
 */
public
class BreakableFuture< T extends Object > extends CompletableFuture< T > {
    /**
     * Set only while a task for this future is executing, and null before it starts or after it
     * ends, so cancel has nothing to interrupt outside that window.
     */
    private Thread runningThread;

    /**
     * @param mayInterruptIfRunning interrupt the thread running if true
     *
     * @see CompletableFuture
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Interrupts before completing as cancelled. A later complete or completeExceptionally
        // from the worker then has no effect, because the future is already done.
        if (mayInterruptIfRunning && runningThread != null) {
            runningThread.interrupt();
        }
        return super.cancel(mayInterruptIfRunning);
    }

    public static < U > BreakableFuture< U > runInterruptibleAsync(Runnable runnable, Executor executor) {
        BreakableFuture< U > future = new BreakableFuture<>();
        executor.execute(() -> {
            // Recorded on the worker thread itself, so cancel interrupts the thread that is
            // actually running the work rather than the caller's thread.
            future.runningThread = Thread.currentThread();
            try {
                runnable.run();
                future.complete(null);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            } finally {
                // Cleared even on failure, so a late cancel cannot interrupt whatever the pooled
                // thread runs next.
                future.runningThread = null;
            }
        });
        return future;
    }

    public static < U > BreakableFuture< U > applyInterruptibleAsync(Callable< U > callable, Executor executor) {
        BreakableFuture< U > future = new BreakableFuture<>();
        executor.execute(() -> {
            future.runningThread = Thread.currentThread();
            try {
                U result = callable.call();
                future.complete(result);
            } catch (Throwable t) {
                future.completeExceptionally(t);
            } finally {
                future.runningThread = null;
            }
        });
        return future;
    }

    public < U > BreakableFuture< U > thenRunInterruptibleAsync(Runnable runnable, Executor executor) {
        BreakableFuture< U > future = new BreakableFuture<>();
        this.whenComplete((ok, ex) -> {
            // On upstream failure the work is skipped and the same exception object is passed to
            // the returned future.
            if (ex != null) {
                future.completeExceptionally(ex);
            } else {
                executor.execute(() -> {
                    future.runningThread = Thread.currentThread();
                    try {
                        runnable.run();
                        future.complete(null);
                    } catch (Throwable t) {
                        future.completeExceptionally(t);
                    } finally {
                        future.runningThread = null;
                    }
                });
            }
        });
        return future;
    }

    public < U > BreakableFuture< U > thenApplyInterruptibleAsync(Callable< U > callable, Executor executor) {
        BreakableFuture< U > future = new BreakableFuture<>();
        this.whenComplete((ok, ex) -> {
            if (ex != null) {
                future.completeExceptionally(ex);
            } else {
                executor.execute(() -> {
                    future.runningThread = Thread.currentThread();
                    try {
                        U result = callable.call();
                        future.complete(result);
                    } catch (Throwable t) {
                        future.completeExceptionally(t);
                    } finally {
                        future.runningThread = null;
                    }
                });
            }
        });
        return future;
    }
}
