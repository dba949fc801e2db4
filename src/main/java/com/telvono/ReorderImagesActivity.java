/*
 * Lets the user reorder, add and remove a listing's photos, up to 16, and hands the result back to
 * the caller. The drag callback swaps entries in imagePaths, the list the adapter was built from,
 * and then notifies the adapter of the move. Picked images are first copied to the cache and
 * rotated by PhotoFileUtil, then their paths are added to the adapter. Every call to finish
 * returns RESULT_OK with the ordered list and the adapter's removed and added paths.
 */
package com.telvono;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia;
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.core.view.WindowCompat;

import app.analytics.PhotoFileUtil;
import app.subfeatures.WindowInsetsHelper;
import app.ui.PhotoListAdapter;

public class ReorderImagesActivity extends AppCompatActivity {
    private PhotoListAdapter imageAdapter;
    private ArrayList imagePaths;

    /**
     * The adapter receives the absolute path of the cached copy, not the picker's Uri.
     */
    private void addImageFile(Uri imageUri)
    {
        File nextFile = PhotoFileUtil.copyToCacheAndRotate( imageUri);
        imageAdapter.addItem(nextFile.getAbsolutePath());
    }

    ActivityResultLauncher pickMultipleLauncher;
    ActivityResultLauncher pickImageLauncher;

    /**
     * Drag flags allow only up and down; swipe flags are 0, so swiping is off and onSwiped never
     * runs.
     */
    ItemTouchHelper.Callback reorderTouchCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            int fromPosition = viewHolder.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            // ItemTouchHelper calls onMove as the dragged row passes each neighbour, so a run of
            // adjacent swaps adds up to the whole move.
            Collections.swap(imagePaths, fromPosition, toPosition);
            imageAdapter.notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        }
    };

    /**
     * registerForActivityResult must be called before the activity starts, which is why this runs
     * from onCreate.
     */
    private void registerPickers() {
        pickMultipleLauncher =
                registerForActivityResult(new PickMultipleVisualMedia(16),
                        this::addImageFiles);
        pickImageLauncher =
                registerForActivityResult(new PickVisualMedia(),
                        this::onImagePicked);
    }

    /**
     * The list is empty when the user cancels the multiple picker.
     */
    private void addImageFiles(List imageUris) {
        if (!imageUris.isEmpty()) {
            for (Object imageUri : imageUris)
                addImageFile((Uri) imageUri);
        }
    }

    private void onImagePicked(Uri uri) {
        // The picker returns null when the user cancels.
        if (uri != null)
            addImageFile(uri);
    }

    /**
     * With 13 photos, remaining is 3 and the multiple picker is capped at 3. With 15, remaining is
     * 1 and the single picker is used, because the multiple picker does not accept a limit of 1.
     * With 16, the limit dialog appears.
     */
    private void onAddImageClicked() {
        int remaining = 16 - imageAdapter.getItemCount();
        if (remaining < 1) {
            showImageLimitDialog();
        }
        else {
            if (remaining > 1)
                pickMultipleLauncher.launch(
                        new PickVisualMediaRequest.Builder()
                                .setMediaType(PickVisualMedia.ImageOnly.INSTANCE)
                                .setMaxItems(remaining)
                                .build());
            else
                pickImageLauncher.launch(
                        new PickVisualMediaRequest.Builder()
                                .setMediaType(PickVisualMedia.ImageOnly.INSTANCE)
                                .setMaxItems(remaining)
                                .build());
        }
    }

    private void showImageLimitDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this, R.style.Theme_AlertDialog);
        dialog.setTitle("Image Limit");
        dialog.setMessage("The photo limit (16) has been reached. Remove some photos to continue.");
        dialog.setCancelable(true);
        dialog.setPositiveButton("OK", null);
        dialog.show();
    }

    /**
     * Overridden so that leaving the screen any way that calls finish delivers the paths; the
     * result is RESULT_OK even if nothing changed.
     */
    @Override
    public void finish() {
        Intent data = new Intent();
        data.putStringArrayListExtra("images", imagePaths);
        data.putStringArrayListExtra("deleted", imageAdapter.getRemovedPaths());
        data.putStringArrayListExtra("added", imageAdapter.getAddedPaths());
        setResult(RESULT_OK, data);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reorder_images);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsHelper.bindInsetHeight(findViewById(R.id.root_layout), findViewById(R.id.status_bar_overlay));
        Toolbar toolbar = findViewById(R.id.keywordcolor_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        ItemTouchHelper touchHelper = new ItemTouchHelper(reorderTouchCallback);
        touchHelper.attachToRecyclerView(recycler);

        // The caller must supply "images", because the adapter and the drag callback both work on
        // this list.
        imagePaths = getIntent().getStringArrayListExtra("images");
        imageAdapter = new PhotoListAdapter(imagePaths);

        recycler.setAdapter(imageAdapter);

        registerPickers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.reorder_image_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Home goes through finish, so the current order is still returned.
            finish();
        }
        else if (id == R.id.new_btn)
            onAddImageClicked();

        return true;
    }

}
