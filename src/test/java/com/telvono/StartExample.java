package com.telvono;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import app.ui.MapState;
import standin.StandInServer;

/**
 * The README's start command: starts the app under Robolectric as a launcher or deep link would,
 * follows it to the map and writes a screenshot of each screen to target/screens/.
 * Options: -Dstart.uri=URI, -Dstart.location=LAT,LNG, -Dstart.listings=FILE (a JSON array of records).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartExample {
    @Test
    public void start() throws Exception {
        AppHost.boot();
        String location = System.getProperty("start.location");
        if (location != null) {
            // The value must be "LAT,LNG". Without a comma latLng[1] throws
            // ArrayIndexOutOfBoundsException, and a part that is not a number throws
            // NumberFormatException, so the run fails before anything is launched.
            String[] latLng = location.split(",");
            AppHost.setLocation(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
        }
        String listings = System.getProperty("start.listings");
        if (listings != null) {
            // The whole file is read as UTF-8 and must be one JSON array, or JSONException ends
            // the run.
            JSONArray records = new JSONArray(new String(Files.readAllBytes(new File(listings).toPath()), "UTF-8"));
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                if (!record.has("date")) {
                    // A record without a date gets a value that MapState derives from the current
                    // time's day of week. Records that carry their own date keep it.
                    record.put("date", MapState.weekdayStartSeconds(MapState.dayOfWeekOf(System.currentTimeMillis() / 1000)));
                }
                StandInServer.addListing(record);
            }
        }
        String uri = System.getProperty("start.uri");
        Intent intent = uri == null ? AppHost.launcherIntent()
                : new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClassName("com.telvono", SplashScreenActivity.class.getName());
        Activity activity = AppHost.launch(intent);
        // The map has asked for the day's sales once the server has the request; then give the reply time to show.
        AppHost.idleUntil(() -> activity.isFinishing() || StandInServer.requests().stream().anyMatch(r -> r.path.startsWith("/listings.php")));
        AppHost.idleUntil(() -> !MapState.getInstance().sales.isEmpty());
        screenshot(activity, "1-" + activity.getClass().getSimpleName());
        View listButton = activity.findViewById(R.id.list_button);
        // The button is looked up on the activity that launch returned, and the second screenshot
        // is skipped when that activity has no such view.
        if (listButton != null) {
            listButton.performClick();
            screenshot(activity, "2-list");
        }
    }

    private static void screenshot(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws IllegalArgumentException for a zero width or height, so the
        // decor view must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screens/" + name + ".png");
    }
}
