/*
 * Opens the debug screen and builds a new tracker, which fetches the current last location and
 * blacklists it.
 */
package com.telvono.features.cymemex;

import android.os.Bundle;

import com.telvono.R;

public class CymeMexDebugActivity extends androidx.appcompat.app.AppCompatActivity {
    private final String TAG = getClass().getSimpleName();

    private ActivityLocationTracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cymemex_debug);
        tracker = new ActivityLocationTracker(this);
    }
}
