/*
 * Pages a tutorial as one fragment per image name, starting with a single built-in page. The
 * constructor launches a background fetch of the platform's tutorial list. On success the JSON
 * array of names replaces the page array under a lock, and the adapter is told its data changed.
 * If the request fails or the body does not parse as an array, the built-in page stays.
 */
package app.ui;

import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;

public class TutorialPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * parseTutorials replaces this array rather than editing it; readers take pagesLock so they
     * see either the old or the new array.
     */
    String[] imageUris = { "0 - about.png" };
    private Lock pagesLock = new ReentrantLock();

    @Override
    public int getCount() {
        int pages = 0;
        pagesLock.lock();
        pages = imageUris.length;
        pagesLock.unlock();
        return pages;
    }

    @Override
    public int getItemPosition(Object object) {
        // Every page is made again when the fetched list replaces the built-in page.
        return POSITION_NONE;
    }

    public TutorialPagerAdapter(FragmentManager fm) {
        super(fm);
        new FetchTutorialsTask().execute();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "OBJECT " + (position + 1);
    }

    @Override
    public Fragment getItem(int position) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        pagesLock.lock();
        args.putString("imageUri", imageUris[position]);
        pagesLock.unlock();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns the first page whose name contains the given text, or -1 when none does.
     */
    public int indexOfImage(String imageUri) {
        for (int i = 0; i < imageUris.length; ++i)
            if (imageUris[i].contains(imageUri))
                return i;
        return -1;
    }

    public String getImageUri(int position) {
        String uri = null;
        pagesLock.lock();
        uri = imageUris[position];
        pagesLock.unlock();
        return uri;
    }

    private class FetchTutorialsTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            return fetchTutorialsJson(voids);
        }

        @Override
        protected void onPostExecute(String jsonString) {
            parseTutorials(jsonString);
        }

        protected String fetchTutorialsJson(Void... voids) {
            String jStr = null;
            String platform = "Android";
            OkHttpClient client = MapState.getInstance().getHttpClient();
            Request req = new Request.Builder()
                    .url("https://listings.example/tutorial/tutorials.php?platform=" + platform)
                    .build();
            try {
                try (Response resp = client.newCall(req).execute()) {
                    // A non-success status returns null, and any exception leaves jStr null;
                    // parseTutorials then keeps the current pages.
                    if (resp.isSuccessful())
                        jStr = resp.body().string();
                    else
                        return null;
                }
            } catch (Exception e) {
                e.toString();
            }
            return jStr;
        }

        protected void parseTutorials(String jsonString) {
            if (jsonString == null)
                return;
            try {
                JSONArray jArray = new JSONArray(jsonString);
                pagesLock.lock();
                // An empty array leaves the adapter with zero pages.
                imageUris = new String[jArray.length()];
                for (int i = 0; i < jArray.length(); ++i) {
                    imageUris[i] = jArray.getString(i);
                }
                pagesLock.unlock();
                // Called after the lock is released, from onPostExecute on the main thread, so the
                // pager reads the new array when it rebuilds.
                TutorialPagerAdapter.this.notifyDataSetChanged();
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }
    }
}
