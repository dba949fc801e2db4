/*
 * Background work that calls CymeMexWorkScheduler.stopTracking with the application context. It
 * always returns success, so the work is never retried or reported as failed.
 */
package com.telvono.features.cymemex;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.cymemex.CymeMexWorkScheduler;

public class CymeMexServiceCancelWorker extends Worker {

    private String TAG = CymeMexServiceCancelWorker.class.getSimpleName();

    public CymeMexServiceCancelWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        CymeMexWorkScheduler.stopTracking(getApplicationContext());
        return ListenableWorker.Result.success();
    }
}
