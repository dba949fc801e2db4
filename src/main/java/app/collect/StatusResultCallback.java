/*
 * Completes a task from a status listener: onStatus passes the received status, together with the
 * fixed result stored at construction, to TaskResults.setResult.
 */
package app.collect;

import com.google.android.gms.common.api.Status;

import internal.StatusListener;
import internal.TaskResults;

import tasks.TaskSource;

final class StatusResultCallback extends StatusListener.Stub {
    final Object result;
    final TaskSource source;

    StatusResultCallback(Object obj, TaskSource task) {
        this.result = obj;
        this.source = task;
    }

    @Override
    public final void onStatus(Status status) {
        TaskResults.setResult(status, this.result, this.source);
    }
}
