/*
 * Shows one tutorial image in a pager page. The "imageUri" argument is appended to a fixed base
 * address, and Picasso loads the result into the image view asynchronously. A tap anywhere on the
 * layout is passed to the hosting TutorialPagerActivity, so the fragment needs that host and its
 * arguments set.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.telvono.R;
import com.telvono.TutorialPagerActivity;

public class TutorialFragment extends Fragment {
    public TutorialFragment() {

    }

    View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tutorial, container, false);

        rootView.findViewById(R.id.tutorial_layout).setOnClickListener(v -> onLayoutClicked(v));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The load starts only once the view exists, because it targets the image view inside
        // rootView.
        String fullURL = "https://tutorials.example/tutorial/Android/" + getArguments().getString("imageUri");
        ImageView myImageView = (ImageView)rootView.findViewById(R.id.tutorial_imageview);
        Picasso.get().load(fullURL).into(myImageView);
    }

    private void onLayoutClicked(View v) {
        ((TutorialPagerActivity) getActivity()).onTutorialLayoutClicked();
    }
}
