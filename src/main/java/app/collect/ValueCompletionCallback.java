/*
 * Status callback that passes the reported status and a fixed result set at construction to
 * TaskResults.setResult; onFinished does nothing.
 */
package app.collect;

import internal.TaskResults;

import tasks.TaskSource;

final class ValueCompletionCallback extends StatusCallback {
    final Object result;
    final TaskSource source;

    ValueCompletionCallback(Object obj, TaskSource task) {
        this.result = obj;
        this.source = task;
    }

    @Override
    public final void onFinished() {
    }

    @Override
    public final void notifyStatus(StatusResult r) {
        TaskResults.setResult(r.getStatus(), this.result, this.source);
    }
}
