/*
 * Bridges status callbacks to a task: notifyStatus records the reported status on the held
 * TaskSource through TaskResults.setStatus, and onFinished runs the completion hook.
 */
package app.collect;

import internal.TaskResults;

import location.CompletionHook;

import tasks.TaskSource;

final class ChainedCompletionCallback extends StatusCallback {
    final TaskSource source;
    final CompletionHook hook;

    ChainedCompletionCallback(TaskSource task, CompletionHook hook) {
        this.source = task;
        this.hook = hook;
    }

    @Override
    public final void onFinished() {
        this.hook.invoke();
    }

    @Override
    public final void notifyStatus(StatusResult r) {
        TaskResults.setStatus(r.getStatus(), this.source);
    }
}
