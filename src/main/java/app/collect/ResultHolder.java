/*
 * Adapts a status result to a task. setResult takes a Status and completes the wrapped
 * TaskCompletionSource through TaskUtil, either with a null result or with an API exception.
 */
package app.collect;

import com.google.android.gms.common.api.Status;

import i6.TaskCompletionSource;
import v4.ResultHandler;
import v4.TaskUtil;
import w4.Preconditions;

final class ResultHolder implements ResultHandler {
    private final TaskCompletionSource callback;

    public ResultHolder(TaskCompletionSource callback) {
        // Rejects a null task at construction, so setResult can always complete it.
        Preconditions.checkNotNull(callback);
        this.callback = callback;
    }

    @Override
    public final void setResult(Object obj) {
        Status status = (Status) obj;
        TaskUtil.setResultOrApiException(status, null, this.callback);
    }
}
