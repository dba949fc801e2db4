package com.google.firebase.installations;

import android.app.ActivityThread;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Installations (an outside service): the installation id is a random id
 * made once per app install and kept in the app's SharedPreferences; getId completes with it.
 */
public class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public Task<String> getId() {
        SharedPreferences prefs = ActivityThread.currentApplication()
                .getSharedPreferences("com.google.firebase.installations", 0);
        synchronized (this) {
            String fid = prefs.getString("fid", null);
            if (fid == null) {
                fid = UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString("fid", fid).commit();
            }
            return Tasks.forResult(fid);
        }
    }
}
