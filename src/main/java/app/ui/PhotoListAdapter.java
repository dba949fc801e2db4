/*
 * Shows a list of image file paths as rows, each loading its picture with Picasso and carrying a
 * delete button. The adapter edits the list passed to its constructor in place and also records
 * each path added through addItem and each path deleted through a row's button, so a caller can
 * read both change lists afterwards; a path added and then deleted appears in both.
 */
package app.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.telvono.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhotoListAdapter extends RecyclerView.Adapter {
    private final List paths;
    private final ArrayList removedPaths;
    private final ArrayList addedPaths;

    public PhotoListAdapter(List paths) {
        this.paths = paths;
        removedPaths = new ArrayList();
        addedPaths = new ArrayList();
    }

    /**
     * Appends at the end, so the inserted position is the new last index, size minus one.
     */
    public void addItem(String path) {
        paths.add(path);
        addedPaths.add(path);
        notifyItemInserted(paths.size() -1);
    }

    private void deleteItem(PhotoViewHolder holder, View view) {
        // The position is read at click time because earlier removals shift rows; NO_POSITION
        // means the row has no current place in the data, and the click is ignored.
        int index = holder.getAdapterPosition();
        if (index != RecyclerView.NO_POSITION) {
            removedPaths.add((String)paths.get(index));
            paths.remove(index);
            this.notifyItemRemoved(index);
        }
    }

    public ArrayList getAddedPaths() {
        return addedPaths;
    }

    public ArrayList getRemovedPaths() {
        return removedPaths;
    }

    public void bindItem(PhotoViewHolder holder, int position) {
        // fit and centerCrop scale the file's image to the ImageView's measured size and crop the
        // overflow; the delete listener is replaced on every bind.
        Picasso.get().load(new File((String) paths.get(position))).fit().centerCrop().into(holder.image);
        holder.deleteButton.setOnClickListener(view -> deleteItem(holder, view));
    }

    @Override
    public PhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_image, parent, false);
        return new PhotoViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return paths.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((PhotoViewHolder) holder, position);
    }

    static class PhotoViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        ImageView deleteButton;

        PhotoViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            deleteButton = view.findViewById(R.id.btn_delete);
        }
    }
}
