/*
 * Runs a list of BatchTask objects in the background. dispatchAll hands each task to a shared pool
 * and returns without waiting, so tasks may run at the same time and in any order. An exception
 * from a task is wrapped and reported as an event instead of escaping the worker thread.
 */
package jp.evvetro.android.tasks;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.evvetro.android.error.wrap.ExceptionWrapper;
import jp.evvetro.android.events.EventSender;

public final class NotificationDispatcher {

    NotificationDispatcher() {
        // At most three tasks run at once; the pool queues the rest until a thread is free.
        this.executor = Executors.newFixedThreadPool(3);
    }

    private final ExecutorService executor;

    /**
     * タスクをスレッドプールで実行します。例外はイベントとして報告します。
     * @param context
     */
    public void dispatchAll(final Context context, final List<BatchTask> taskList) {
        if (this.executor == null) {
            return;
        }

        for (final BatchTask task : taskList) {
            this.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    try {
                        task.execute(context);
                    } catch (Exception ex) {
                        // The failure is reported with the same context the task was given, and
                        // the worker thread goes on to queued tasks.
                        EventSender.reportMessage(context, ExceptionWrapper.wrap(ex));
                    }
                }
            });
        }
    }
}
