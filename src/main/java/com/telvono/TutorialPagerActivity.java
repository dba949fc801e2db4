package com.telvono;

import android.database.DataSetObserver;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import app.ui.TutorialPagerAdapter;

/**
 * The tutorial pages, one image each. Opened with the extra "openTip" (for example "keyword",
 * "cymemex", "info notes" or a route tip id), it shows the first page whose image name contains that
 * text, once the page list has arrived.
 */
public class TutorialPagerActivity extends AppCompatActivity {
    private ViewPager pager;
    private TutorialPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial_pager);

        pager = findViewById(R.id.tutorial_pager);
        adapter = new TutorialPagerAdapter(getSupportFragmentManager());
        pager.setAdapter(adapter);

        // The adapter fetches the page list itself and calls notifyDataSetChanged when it arrives.
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                openTip();
            }
        });
        openTip();
    }

    private void openTip() {
        String tip = getIntent().getStringExtra("openTip");
        if (tip == null) return;
        int index = adapter.indexOfImage(tip);
        if (index >= 0) pager.setCurrentItem(index, false);
    }

    /**
     * A tap on a page shows the next one; a tap on the last page closes the tutorial.
     */
    public void onTutorialLayoutClicked() {
        int next = pager.getCurrentItem() + 1;
        if (next < adapter.getCount()) {
            pager.setCurrentItem(next, true);
        } else {
            finish();
        }
    }
}
