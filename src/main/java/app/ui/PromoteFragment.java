/*
 * Shows one page of the promotion pager. The text comes from the "promote_text" argument, and the
 * "show_button" flag decides whether a tap buys or moves on. Both paths cast the host to
 * PromotePagerActivity, so this page works only inside that activity, and its arguments must be
 * set before the view is created.
 */
package app.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvono.PromotePagerActivity;
import com.telvono.R;

public class PromoteFragment extends Fragment {
    View rootView;
    public PromoteFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_promote, container, false);

        TextView textView = rootView.findViewById(R.id.promote_text);
        textView.setText(getArguments().getString("promote_text"));

        // Only the last page sets this flag, and its button starts the purchase. On every other
        // page, a tap anywhere on the layout moves to the next page.
        if (getArguments().getBoolean("show_button", false)) {
            Button button = rootView.findViewById(R.id.promote_button);
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((PromotePagerActivity) getActivity()).loadPurchases();
                }
            });
        } else {
            rootView.findViewById(R.id.promote_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((PromotePagerActivity) getActivity()).goToNextPage();
                }
            });
        }
        return rootView;
    }
}
