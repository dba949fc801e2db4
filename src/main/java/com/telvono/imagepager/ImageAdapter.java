package com.telvono.imagepager;

import android.content.Context;
import android.graphics.RectF;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.chrisbanes.photoview.PhotoView;
import com.squareup.picasso.Picasso;
import com.telvono.R;

import java.io.File;
import java.util.ArrayList;

import app.subfeatures.BlurTransformation;

import subscription.SubscriptionManager;

/**
 * Each page pairs a PhotoView with its ZoomAwareLayout wrapper. Panning a zoomed image to an edge
 * gives one haptic tick. The next touch then arms a swipe toward the neighbouring page.
 */
public class ImageAdapter extends RecyclerView.Adapter {

    //-------------------------------------------------------------------------------------------
    // Event Listeners
    //-------------------------------------------------------------------------------------------

    public interface Listener {
        void onMoreClick();
    }

    //-------------------------------------------------------------------------------------------
    // Models
    //-------------------------------------------------------------------------------------------

    static class ImageViewHolder extends RecyclerView.ViewHolder {
        PhotoView photoView;
        Button subscribeButton;        // Only visible for images after initial limit.
        TextView subscribeText;        // Only visible for images after initial limit.

        // Swipe-to-next-item state:
        // Remembers that the zoomed image reached an edge; the next touch then arms a page swipe.
        private boolean hapticPending = false;  // True once the image has reached an edge.
        private boolean edgeLeft      = false;  // True when only the left edge was reached.

        ImageViewHolder(View view) {

            super(view);

            photoView = view.findViewById(R.id.photoView);
            subscribeText = view.findViewById(R.id.subscribe_text);
            subscribeButton = view.findViewById(R.id.subscribe_button);

            // Runs from the constructor. The item layout's root must be a ZoomAwareLayout, or the
            // cast in setupGestures fails.
            setupGestures();
        }

        // Walk up the view hierarchy and block or allow parent (ZoomAwareLayout) interception.
        private void requestParentIntercept(boolean disallow) {
            // Visits every ancestor up to the root, not just the direct wrapper, and stops at a
            // null parent.
            ViewParent parent = photoView.getParent();
            while (parent != null) {
                parent.requestDisallowInterceptTouchEvent(disallow);
                parent = parent.getParent();
            }
        }

        private void armEdgeSwipe(ZoomAwareLayout layout) {
            if (hapticPending) {
                // Edge reached: let the next horizontal finger-move page the ViewPager.
                // At the left edge only a right swipe pages; otherwise only a left swipe.
                layout.armSwipe(!edgeLeft, edgeLeft);
                // One touch uses up the edge. Reaching an edge again is needed to arm another
                // swipe.
                hapticPending = false;
            } else {
                // No edge reached: keep paging off.
                layout.setPagingAllowed(false);
            }
        }

        private void onScaleChanged(ZoomAwareLayout layout, float scale, float fx, float fy) {
            // Any scale change cancels paging and locks the parent out.
            layout.setPagingAllowed(false);
            requestParentIntercept(true);   // Lock parent out while scaling.
        }

        private void onMatrixChanged(ZoomAwareLayout layout, RectF rect) {
            float scale      = photoView.getScale();
            float minScale   = photoView.getMinimumScale();
            float viewWidth  = photoView.getWidth();

            // Uses the same 0.01 margin as ZoomAwareLayout.isZoomedIn, so both sides agree on
            // "zoomed".
            if (scale > minScale + 0.01f) {                                 // Image is zoomed in.
                // A swipe has already passed the threshold, so keeping the parent locked would
                // stop the pager.
                if (layout.isPagingAllowed()) {
                    // Paging is allowed — release parent so the ViewPager can intercept.
                    requestParentIntercept(false);
                    return;
                }
                // rect holds the image bounds in view pixels. With a view width of 1080, a right
                // of 1085 still counts as the right edge.
                boolean atLeft  = rect.left  >= -8;   // Eight pixel slop to hit edge exactly.
                boolean atRight = rect.right <=  viewWidth + 8;
                // The haptic fires once per edge arrival. hapticPending blocks repeats until a
                // touch uses it up or the image returns to minimum scale.
                if ( (atLeft || atRight) && ! hapticPending) {
                    photoView.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
                    hapticPending = true;
                    // Remember whether only the left edge was reached.
                    edgeLeft = atLeft && !atRight;
                }
                requestParentIntercept(true);                               // Block ViewPager during pan.
            } else {                                                        // Image is at minimum scale.
                // At minimum scale a pending edge is dropped, so no swipe gets armed.
                hapticPending = false;
                layout.setPagingAllowed(false);
                requestParentIntercept(false);                              // Let ViewPager swipe normally.
            }
        }

        private void setupGestures() {

            // PhotoView's own edge handoff is off; ZoomAwareLayout decides when the pager may
            // intercept.
            photoView.setAllowParentInterceptOnEdge(false);

            // The item view is the wrapping ZoomAwareLayout.
            ZoomAwareLayout wrapperLayout = (ZoomAwareLayout) itemView;

            // The touch-down hook runs before ZoomAwareLayout checks pagingAllowed, so arming
            // takes effect on that same touch.
            wrapperLayout.setGestureListener(() -> armEdgeSwipe(wrapperLayout));
            photoView.setOnScaleChangeListener((scaleFactor, fx, fy) -> onScaleChanged(wrapperLayout, scaleFactor, fx, fy));
            photoView.setOnMatrixChangeListener(rect -> onMatrixChanged(wrapperLayout, rect));
        }
    }

    //-------------------------------------------------------------------------------------------
    // Controller
    //-------------------------------------------------------------------------------------------


    private final String tag = getClass().getSimpleName();
    private final Context context;
    private final ArrayList imageUrls;
    private Listener listener;

    //-------------------------------------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------------------------------------

    public ImageAdapter(Context context, ArrayList imageUrls, Listener listener) {
        this.context = context;
        this.imageUrls = imageUrls;
        this.listener = listener;
    }

    //-------------------------------------------------------------------------------------------
    // Methods
    //-------------------------------------------------------------------------------------------

    private void onMoreClicked(View view) {

        // The listener given to the constructor must be non-null before the subscribe button is
        // tapped.
        listener.onMoreClick();
    }

    public void bindImage(ImageAdapter.ImageViewHolder holder, int position) {

        // Fetch image.
        String imageUrl = (String)imageUrls.get(position);

        // With freeImageLimit 6, positions 0 to 5 load in full and position 6 on is blurred,
        // unless the user has access.
        if( SubscriptionManager.hasAnyAccess() || position < ImagePagerActivity.freeImageLimit ) {

            holder.subscribeText.setVisibility(View.GONE);
            holder.subscribeButton.setVisibility(View.GONE);
            // Paths starting with "/" load as local files; everything else goes to Picasso as a
            // string.
            if( imageUrl.startsWith("/") ) {         // Local file path.
                File file = new File(imageUrl);
                Picasso.get().load(file)
                        .resize(1024, 1024)
                        .centerInside()
                        .placeholder(R.drawable.loading)
                        .into(holder.photoView);
            }
            else {
                Picasso.get()
                        .load(imageUrl)
                        .resize(1024, 1024)
                        .centerInside()
                        .placeholder(R.drawable.loading)
                        .into(holder.photoView);
            }
        }
        else {
            // Locked pages use 300 by 300 instead of 1024 by 1024 and add BlurTransformation.
            (imageUrl.startsWith("/") ? Picasso.get().load(new File(imageUrl)) : Picasso.get().load(imageUrl))
                    .resize(300, 300)
                    .centerInside()
                    .transform(new BlurTransformation(context, 22.0f))
                    .placeholder(R.drawable.loading)
                    .into(holder.photoView);

            holder.subscribeText.setVisibility(View.VISIBLE);
            // With 10 images and a limit of 6 this reads "View 4 more photos".
            holder.subscribeText.setText("View " + (imageUrls.size() - ImagePagerActivity.freeImageLimit) + " more photos");
            holder.subscribeButton.setVisibility(View.VISIBLE);
            holder.subscribeButton.setOnClickListener(view -> {
                onMoreClicked(view);
            });
        }

        new StringBuilder().append("load image ").append(imageUrl);
    }

    //-------------------------------------------------------------------------------------------
    // Methods - RecyclerView.Adapter<> overrides
    //-------------------------------------------------------------------------------------------

    @Override
    public ImageAdapter.ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {     // Inflate the item layout.
        // attachToRoot is false because RecyclerView adds the item view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.image_pager_item, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // imageUrls must be non-null here.
        return imageUrls.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindImage((ImageViewHolder) holder, position);      // Bind the image for this position.
    }
}
