/*
 * Receives a location result through the stub callback and passes its status and location to
 * TaskResults.setResult for the task source given at construction.
 */
package app.collect;

import android.location.Location;

import com.google.android.gms.common.api.Status;

import internal.TaskResults;

import tasks.TaskSource;

final class LocationResultCallback extends LocationStatusCallback.Stub {
    final TaskSource source;

    LocationResultCallback(TaskSource task) {
        this.source = task;
    }

    @Override
    public final void onLocationResult(Status status, Location location) {
        TaskResults.setResult(status, location, this.source);
    }
}
