/*
 * Shows one sale listing inside a host activity, either as the listing's web page in a WebView or
 * as a native details view with description, address and image thumbnails, together with a toolbar
 * marker icon, route, colour and rating controls, and delete or report actions. After setSale,
 * loadSaleDetails draws the marker, fills the alerts and ratings, and chooses web or native
 * display through OpenCurrentSale. About 500 ms later it refreshes the host menu, the nearby alert
 * and the note banner. User feedback (rating, listing status, report) flows through submitRating
 * into MarkerDatabase and a JSON POST to social.php, while deletes POST to
 * postingusersale_update.php. Results go back to the caller through setResultAndFinish, which
 * carries routeStatusChanged, requireFullMapRedraw and markerid; the first two are static, so
 * every instance in the process shares them. Most methods read currentSale and rootView, so they
 * assume setSale and onCreateView have already run.
 */
package com.telvono;

import app.analytics.AnalyticsTracker;
import app.analytics.MarkerColors;
import app.analytics.MicroGeoPoint;
import app.analytics.SearchHighlighter;
import app.analytics.ServerSync;
import app.analytics.TextUtil;
import app.analytics.UsageMetrics;
import animation.FabAnimator;
import app.cymemex.CymeMexConstants;
import app.events.SaleSelectedEvent;
import app.sales.CategoryFilter;
import app.sales.MarkerDatabase;
import app.sales.SaleHistory;
import app.sales.SaleReport;
import app.subfeatures.BlurTransformation;
import app.subfeatures.MarkerBitmaps;
import subscription.SubscriptionManager;
import app.ui.MapState;
import app.ui.NoticeBanner;
import app.ui.SaleListing;
import app.ui.SlidingButton;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Spannable;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.telvono.ads.MapAdView;
import com.telvono.data.AppDatabase;
import com.telvono.imagepager.ImagePagerActivity;
import com.telvono.utilities.ExtendedWebView;
import com.telvono.utilities.GlobalAppClass;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import androidx.activity.result.contract.ActivityResultContracts;

import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import androidx.webkit.WebViewFeature;
import androidx.webkit.WebSettingsCompat;

import org.greenrobot.eventbus.EventBus;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleInfoFragment extends Fragment {
    /**
     * Content type for both JSON POST bodies this fragment sends: the delete request and the
     * social rating request.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");
    /**
     * Static, so once toggleRouteMembership sets it, it stays true for any later instance in the
     * same process and is returned by every setResultAndFinish call.
     */
    static boolean routeStatusChanged = false;
    /**
     * Static like routeStatusChanged. Reporting, a successful delete, an OK edit result and an OK
     * promote result all set it, and setResultAndFinish passes it back to the caller.
     */
    static boolean requireFullMapRedraw = false;
    private final String TAG = SaleInfoFragment.class.getSimpleName();
    private View rootView = null;
    /**
     * -1 means no enabled category filter matched. Otherwise it holds the colour that
     * applyFilterMatches picked, and both redrawMarker and setMarkerColor show it in place of the
     * default red.
     */
    int lastMarkerColor = -1;
    /**
     * promoteShown keeps updateNearbyAlert from opening the promote panel twice.
     * promoteAnimationPending makes the next toggleBottomPanel hide the promote panel first.
     * isSocialPanelVisible is one flag flipped by every successful toggle of either panel.
     */
    boolean promoteShown = false, promoteAnimationPending = false, isSocialPanelVisible = false;
    /**
     * Created on first use in submitRating and reused for later rating posts; deletes use
     * MapState's client instead.
     */
    private OkHttpClient httpClient;
    private SaleListing currentSale = null;
    private boolean isPageLoaded = false;
    /**
     * Blocks scroll-triggered thumbnail loads while a batch is starting. It is set when a batch
     * begins and cleared 250 ms later by a scheduled task, not when the images finish downloading.
     */
    private boolean areImageThumbsLoading = false;
    /**
     * Read from the "markerid" argument in onCreate. It is returned in every result intent, posted
     * in a SaleSelectedEvent on destroy, and used to push new ratings into MapState.
     */
    private String selectedSaleId = null;
    private Handler handler;
    /**
     * handler and runnable together debounce rating changes; onRatingChanged cancels the previous
     * runnable before posting a new one.
     */
    private Runnable runnable;
    private LinearLayout socialLayout;
    private NoticeBanner theNoteLayout;
    /**
     * Registered as a field initializer because registerForActivityResult has to be called before
     * the fragment is created. The static onLauncherResult routes the result to this instance's
     * onEditResult.
     */
    ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onLauncherResult(this, result));
    private UsageMetrics sessionTracker;

    /**
     * Turns the title's page offset into a negative top margin on the WebView, so the page is
     * drawn shifted up and the title sits near the top. The value is treated as dp minus 5: an
     * offset of 140 gives 135 dp, which is 270 px at density 2.0, so the margin becomes -270.
     */
    private void applyTopOffset(int topOffset) {
        int topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, topOffset - 5, getResources().getDisplayMetrics());
        ExtendedWebView webview = rootView.findViewById(R.id.webview);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) webview.getLayoutParams();
        mlp.topMargin = topMargin * -1;
        webview.setLayoutParams(mlp);
        try {
            // The offset is saved under "topOffset" so that the next loadSaleDetails starts with
            // it (default 140). commit writes synchronously, and a failure only skips the save;
            // the margin is already applied.
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("YSTM_prefs", Context.MODE_PRIVATE).edit();
            editor.putInt("topOffset", topOffset);
            editor.commit();
        } catch (Exception ex) {
            new StringBuilder().append("shared prefs error writing topOffset ").append(ex.toString());
        }
    }

    /**
     * Opens the promote panel through toggleBottomPanel(true). promoteAnimationPending is set only
     * after that call, so this toggle shows the panel, and the next toggle of either panel hides
     * it first.
     */
    public void showPromotePopup(View view) {
        if (rootView == null) return;
        toggleBottomPanel(true);
        promoteShown = true;
        promoteAnimationPending = true;
        rootView.findViewById(R.id.saleinfo_promote).setOnClickListener(this::onPromoteClick);
    }

    private void onPromoteClick(View view) {
        showPromoteActivity();
    }

    /**
     * MapState's day is compared with DAY_OF_WEEK minus 1, so it counts 0 for Sunday: on a
     * Wednesday Calendar gives 4, which matches day 3. If it is neither the sale day nor a rated
     * sale, the bar's visibility is left unchanged.
     */
    public void updateRatingBar() {
        int day = MapState.getInstance().getDay();
        int todaysDate = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        boolean onSaleDay = day == todaysDate - 1;
        RatingBar ratingBar = rootView.findViewById(R.id.saleinfo_rating_bar);
        if (onSaleDay || currentSale.data.ratingCount > 0) {
            ratingBar.setVisibility(View.VISIBLE);
            // Stored ratings use a 0–10 scale and the bar shows half of that, so a stored 7 is
            // drawn as 3.5 stars.
            ratingBar.setRating((float) ((currentSale.data.rating) / 2.0));
            TextView numRatings = rootView.findViewById(R.id.saleinfo_num_ratings);
            numRatings.setText("");
            if (currentSale.data.ratingCount > 0)
                numRatings.setText("(" + currentSale.data.ratingCount + ")");
            if (onSaleDay) {
                View socialBar = rootView.findViewById(R.id.saleinfo_social_bar);
                // The touch that opens the social panel is wired only on the sale day, which
                // matches showSocialLayout enabling rating input only then.
                socialBar.setOnTouchListener((v, event) -> onSocialBarTouch(v, event));
            }
        }
    }

    /**
     * Consumes every touch event by returning true, but only ACTION_UP opens the social layout;
     * any exception thrown while opening it is swallowed.
     */
    private boolean onSocialBarTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            try {
                showSocialLayout(true);
            } catch (Exception ex) {
            }
        }
        return true;
    }

    private void loadEditableSaleAsync() {
        // The lookup queries the database, so it runs on a new thread; loadEditableSale posts any
        // UI change back through runOnUiThread.
        new Thread(this::loadEditableSale).start();
    }

    public void OpenAlertsDialog(View view) {
        int todaysDate = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // The sale-day flag takes effect only on the first showSocialLayout call, which is when
        // the panel's rating rule is wired.
        showSocialLayout(MapState.getInstance().getDay() == todaysDate - 1);
    }

    /**
     * Closes the screen with an extra "subscribe" = true on top of the standard result extras that
     * setResultAndFinish adds.
     */
    private void GiveMeMoreColors(DialogInterface dialog, int which) {
        Intent i = new Intent();
        i.putExtra("subscribe", true);
        setResultAndFinish(i);
    }

    private void SignInAndGetMoreColors(DialogInterface dialog, int which) {
        startActivityForResult(new Intent(getActivity(), RouteSyncActivity.class), 6006);
    }

    private static void MaybeLater(DialogInterface dialog, int which) {
    }

    private void confirmReportListing() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.Theme_AlertDialog);
        builder.setTitle("Report Listing")
                .setMessage("Do you want to report this listing for inappropriate content?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Report", (dialog, which) -> ReportAsInappropriate(dialog, which))
                .setNegativeButton("Cancel", (dialog, which) -> doNotReport(dialog, which));
        // The positive button reports the listing through ReportAsInappropriate; the negative
        // button just dismisses.
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Launches AddSaleActivity for the user's own posting, identified by its row id. The result
     * comes back through activityLauncher to onEditResult.
     */
    private void editOrDeleteSale(SaleReport report, View view) {
        Intent intent = new Intent(getActivity(), AddSaleActivity.class);
        intent.putExtra("uid", report.rowId);
        activityLauncher.launch(intent);
    }

    public void NavigateTo(View view) {
        // Does nothing while the social panel is open.
        if (isSocialPanelVisible) return;
        MapState.getInstance().showAddressDialog(currentSale, getActivity());
    }

    /**
     * Loads the next batch once the scroll position is within 20 px of the strip's end. With a
     * 3000 px wide strip and a 1000 px viewport, that happens at scrollX ≥ 1980.
     */
    private void onImageScrolled(LinearLayout imagesLayout, HorizontalScrollView scrollview,
                                 View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        // load the next batch once the end of the thumbnail strip is nearly reached
        if (scrollX >= imagesLayout.getWidth() - scrollview.getWidth() - 20 && !areImageThumbsLoading) {
            loadImageThumbnails(imagesLayout.getChildCount(), imagesLayout);
        }
    }

    /**
     * Appends up to initialPageLimit thumbnails starting at tag index start. Scroll-triggered
     * calls pass the current child count, so each batch continues where the last ended. Paths
     * starting with "/" load as local files; anything else loads as a URL.
     */
    private void loadImageThumbnails(int start, LinearLayout imagesLayout) {
        // Set before any view is added, so scroll events raised by the new children cannot start
        // an overlapping batch.
        areImageThumbsLoading = true;
        for (int i = start; i < currentSale.data.tags.size(); i++) {
            // Stops once initialPageLimit thumbnails have been added in this call, whatever start
            // was.
            if (i - start >= ImagePagerActivity.initialPageLimit) break;
            String imageUrl = (String) currentSale.data.tags.get(i);
            FragmentActivity ctx = getActivity();
            View child = LayoutInflater.from(ctx).inflate(R.layout.image_subscribe_view,
                    imagesLayout, false);
            imagesLayout.addView(child);
            ImageView imageView = child.findViewById(R.id.sale_image);
            // Each thumbnail opens the full pager at its own image, and the pager receives the
            // whole tag list.
            imageView.setOnClickListener(v -> OpenImageViewer(imageUrl, v));
            Picasso picasso = Picasso.get();
            // Paths beginning with "/" are loaded as local files; anything else goes to Picasso as
            // a URL string.
            RequestCreator builder = imageUrl.startsWith("/") ? picasso.load(new File(imageUrl)) : picasso.load(imageUrl);
            final int finalIndex = i;
            // Full images are shown to subscribers, to promoted sales, and for the first
            // freeImageLimit indexes. With 12 photos and a limit of 3, the prompt reads "View 9
            // more photos".
            if (SubscriptionManager.hasAnyAccess() || finalIndex < ImagePagerActivity.freeImageLimit || currentSale.isPromoted()) {
                // centerInside inside a 1024×1024 box keeps the aspect ratio, so a 4000×3000 photo
                // loads at 1024×768.
                builder.resize(1024, 1024).centerInside().placeholder(R.drawable.loading).into(imageView);
            } else {
                // photos beyond the free limit are shown blurred with a subscribe prompt
                TextView subscribeText = child.findViewById(R.id.subscribe_text);
                subscribeText.setVisibility(View.VISIBLE);
                subscribeText.setText("View " + (currentSale.data.tags.size() - ImagePagerActivity.freeImageLimit) + " more photos");
                Button subscribeButton = child.findViewById(R.id.subscribe_button);
                subscribeButton.setVisibility(View.VISIBLE);
                // Request code 6007 makes onActivityResult call loadSaleDetails, which rebuilds
                // the strip with the updated subscription state.
                subscribeButton.setOnClickListener(v -> startActivityForResult(
                        new Intent(getActivity(), SubscriptionActivity.class), 6007));
                // Locked photos still load, but a BlurTransformation with radius 22 is applied
                // before display.
                builder.transform(new BlurTransformation(ctx, 22.0F)).placeholder(R.drawable.loading).into(imageView);
            }
        }
        final HorizontalScrollView scrollview = rootView.findViewById(R.id.images_scrollview);
        // The listeners are set again on each batch and replace the previous ones, so only one
        // scroll and one touch listener are active at a time.
        scrollview.setOnScrollChangeListener((v, sx, sy, osx, osy) ->
                onImageScrolled(imagesLayout, scrollview, v, sx, sy, osx, osy));
        // Stops every ancestor from intercepting the gesture while a finger is on the strip, so
        // horizontal swipes scroll the thumbnails rather than the enclosing views.
        scrollview.setOnTouchListener((v, event) -> toggleDisallowInterceptOn(v, event));
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        // The delayed task still runs after shutdown, because a ScheduledThreadPoolExecutor runs
        // already-scheduled delayed tasks after shutdown by default; shutdown only lets the thread
        // end afterward.
        scheduler.schedule(() -> clearImageLoading(), 250, TimeUnit.MILLISECONDS);
        scheduler.shutdown();
    }

    private void OpenImageViewer(String imageUrl, View v) {
        Intent intent = new Intent(getActivity(), ImagePagerActivity.class);
        intent.putExtra("image_urls", currentSale.data.tags);
        intent.putExtra("selected_image_url", imageUrl);
        startActivity(intent);
    }

    private void clearImageLoading() {
        areImageThumbsLoading = false;
    }

    private void showWaitingIndicator() {
        LinearLayout progress = rootView.findViewById(R.id.saleinfo_waiting_container);
        progress.setVisibility(View.VISIBLE);
    }

    /**
     * Sets up the WebView for the listing's page. Any exception during setup shows a toast and
     * leaves the waiting indicator up.
     */
    private void setupWebView() {
        try {
            ExtendedWebView browser = rootView.findViewById(R.id.webview);
            WebSettings webSettings = browser.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // The cookie is set for the sale's URL before loadUrl, so the first request already
            // carries it.
            cookieManager.setCookie(currentSale.data.url, "cl_fmt=mobile");
            webSettings.setDomStorageEnabled(true);
            webSettings.setDatabaseEnabled(true);
            browser.setOnClickListener(v -> closeSocialPanel(v));
            // Touches close the social panel but return false, so the WebView still scrolls and
            // zooms.
            browser.setOnTouchListener((v, event) -> onBrowserTouch(v, event));
            // Forced dark rendering applies only when MapState.darkMode is set and the "FORCE_DARK"
            // check passes.
            if (MapState.getInstance().darkMode && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(browser.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
            }
            browser.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    onPageLoaded(browser, url);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                    showSaleDetails(true);
                    rerr.getDescription().toString();
                }
            });
            browser.setWebChromeClient(new WebChromeClient());
            browser.loadUrl(currentSale.data.url);
        } catch (Exception ex) {
            Toast.makeText(getActivity(), "Uh Oh.  There was an error.", Toast.LENGTH_LONG).show();
            ex.toString();
        }
    }

    /**
     * Highlights one term in the loaded page. The filter text is used if it is longer than one
     * character and appears in title, description or address, ignoring case. Otherwise the first
     * enabled category in list order whose name appears is used. For example, with filter "tools"
     * and a description containing "Tools", every "tools" in the page is highlighted.
     */
    public void onPageLoaded(WebView view, String url) {
        isPageLoaded = true;
        hideWaitingIndicator();
        String fullText = currentSale.data.title + " " + currentSale.data.description + " " + currentSale.data.address;
        if (MapState.getInstance().getFilterText() != null &&
                MapState.getInstance().getFilterText().length() > 1 && fullText.toLowerCase(Locale.US).contains(MapState.getInstance().getFilterText().toLowerCase(Locale.US))) {
            view.findAllAsync(MapState.getInstance().getFilterText());
        } else {
            List<CategoryFilter> categories = MarkerDatabase.getInstance().getFilters();
            for (int i = 0; i < categories.size(); i++) {
                if (categories.get(i).enabled && fullText.toLowerCase(Locale.US).contains(categories.get(i).name.toLowerCase(Locale.US))) {
                    view.findAllAsync(categories.get(i).name);
                    break;
                }
            }
        }
        // Runs after each page finish, so navigating within the WebView measures the title again
        // and resets the margin.
        readTitleOffset(view);
    }

    /**
     * The script's last statement is an assignment, so evaluateJavascript passes its value, the
     * title's top plus the page scroll, as a JSON number string such as "312.5".
     */
    private void readTitleOffset(WebView wv) {
        String jsCode = "   var el = document.getElementById('titletextonly');" +
                "    const rect = el.getBoundingClientRect();" +
                "    window.variable = rect.top + window.scrollY;";
        wv.evaluateJavascript(jsCode, new ValueCallback() {
            @Override
            public void onReceiveValue(Object o) {
                String value = (String) o;
                if (value != null) {
                    try {
                        new StringBuilder().append("title top offset is ").append(value);
                        // The value is truncated toward zero, so "312.5" becomes 312. A
                        // non-numeric result fails here and is caught, which keeps the previous
                        // margin.
                        int offset = (int) Double.parseDouble(value);
                        applyTopOffset(offset);
                    } catch (Exception e) {
                        new StringBuilder().append("error parsing offset: ").append(e.toString());
                    }
                }
            }
        });
    }

    /**
     * Walks the category list from end to start. Each enabled category whose name appears in the
     * title or description (address excluded) gets a SlidingButton, with offsets 300, 400, 500 and
     * so on. The walk runs backward, so lastMarkerColor ends up as the earliest match in the list.
     * With matches A at index 0 and B at index 1, B gets offset 300, A gets 400, and the colour
     * ends as A's.
     */
    private void applyFilterMatches() {
        List<CategoryFilter> categories = MarkerDatabase.getInstance().getFilters();
        String fullText = (currentSale.data.title + " " + currentSale.data.description).toLowerCase(Locale.ENGLISH);
        int offset = 300;
        for (int i = categories.size() - 1; i >= 0; i--) {
            if (categories.get(i).enabled && fullText.contains(categories.get(i).name.toLowerCase(Locale.ENGLISH))) {
                RelativeLayout layout = rootView.findViewById(R.id.saleinfolayout);
                new SlidingButton(layout,
                        "\"" + categories.get(i).name + "\" filter match", categories.get(i).color, offset, 5000);
                offset += 100;
                lastMarkerColor = categories.get(i).color;
                // Only the in-memory colour changes, and only while it is still the default red;
                // after the loop it is the earliest match.
                if (currentSale.data.color == Color.RED)
                    currentSale.data.color = categories.get(i).color;
            }
        }
        // Redraws even when nothing matched, so the toolbar always reflects the stored colour
        // after loadSaleDetails.
        redrawMarker();
    }

    private void updateLocationAlert() {
        TextView alertView = rootView.findViewById(R.id.saleinfo_location_alert);
        if (hasLocationWarning()) {
            alertView.setVisibility(View.VISIBLE);
            // "delete" also matches the values "deleted" and "possibly_deleted", so both show the
            // canceled text.
            if (currentSale.data.listingError.contains("delete")) {
                alertView.setText("\u26a0 Sale was marked as canceled");
                if (getActivity() != null)
                    ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("\u26a0 Sale is canceled");
            } else {
                alertView.setText("\u26a0 Location may not be accurate");
            }
        } else {
            // INVISIBLE rather than GONE, so the layout keeps the space the alert would take.
            alertView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The string "null" counts as no error, because onSocialSegmentChanged writes it when the user
     * picks "correct".
     */
    private boolean hasLocationWarning() {
        return currentSale.data.listingError != null
                && !currentSale.data.listingError.equals("null")
                && !currentSale.data.listingError.equals("");
    }

    /**
     * Installed by toggleBottomPanel when a panel opens. The first WebView scroll closes the
     * social panel, then removes this callback and the panel's click listener so neither fires
     * again.
     */
    private void resetWebViewScrollListener(int scrollX, int scrollY) {
        View panel = null;
        if (isSocialPanelVisible) {
            panel = toggleBottomPanel(false);
        }
        ExtendedWebView wv = rootView.findViewById(R.id.webview);
        wv.setOnScrollChangedCallback(null);
        if (panel != null) panel.setOnClickListener(null);
    }

    private void showNavigationFab() {
        FloatingActionButton fab = rootView.findViewById(R.id.nav_fab);
        // Slides the navigation button from 200 px below up to its place; fillAfter keeps the end
        // position. A view animation moves only the drawing, not the touch area.
        TranslateAnimation animate = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 200, Animation.ABSOLUTE, 0);
        animate.setDuration(200);
        animate.setFillAfter(true);
        fab.startAnimation(animate);
    }

    private void hideNavigationFab() {
        FloatingActionButton fab = rootView.findViewById(R.id.nav_fab);
        // The reverse of showNavigationFab: it slides 200 px down and stays there because of
        // fillAfter.
        TranslateAnimation animate = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 200);
        animate.setDuration(200);
        animate.setFillAfter(true);
        fab.startAnimation(animate);
    }

    // Shows or hides the bottom panel (promote panel when the flag is set, social panel otherwise)
    private View toggleBottomPanel(boolean promotePanel) {
        View bottomViewPromote = rootView.findViewById(R.id.saleinfo_promote);
        View bottomViewSocial = rootView.findViewById(R.id.saleinfo_social_layout);
        View bottomView = promotePanel ? bottomViewPromote : bottomViewSocial;
        // If the panel view is missing, nothing changes and isSocialPanelVisible is not flipped.
        if (bottomView == null) return null;
        FloatingActionButton fab = rootView.findViewById(R.id.social_fab);
        // A pending promote panel is hidden before the requested toggle, whichever panel that
        // toggle is for.
        if (promoteAnimationPending) {
            FabAnimator.with(fab).hide(bottomViewPromote);
            promoteAnimationPending = false;
        }
        // A single flag tracks both panels, so which branch runs depends on the last successful
        // toggle of either panel, not on the panel passed in.
        if (isSocialPanelVisible) {
            showNavigationFab();
            FabAnimator.with(fab).hide(bottomView);
            if (theNoteLayout != null) theNoteLayout.expandIfHasText();
        } else {
            hideNavigationFab();
            FabAnimator.with(fab).show(bottomView);
            if (theNoteLayout != null) theNoteLayout.collapse();
            ExtendedWebView webView = rootView.findViewById(R.id.webview);
            // Makes the next page scroll close the panel again; resetWebViewScrollListener removes
            // this callback once it has fired.
            webView.setOnScrollChangedCallback((sx, sy) ->
                    resetWebViewScrollListener(sx, sy));
        }
        isSocialPanelVisible = !isSocialPanelVisible;
        return bottomView;
    }

    /**
     * Builds the native view when the web page is not used or has failed. The description has
     * "<br/>" turned into newlines and is split on "Start time:". Text from the first piece
     * through the second-to-last stays as the description, and the last piece becomes the hours.
     * "A Start time: B Start time: C" gives the description "A  B " and the hours "Start time:
     * C".
     */
    private void showSaleDetails(boolean visibleOrNot) {
        ExtendedWebView wv = rootView.findViewById(R.id.webview);
        ScrollView descriptionView = rootView.findViewById(R.id.saleinfo_details);
        if (visibleOrNot) {
            String description = currentSale.data.description.replace("<br/>", "\n");
            String hours = "";
            if (description.contains("Start time:")) {
                String[] pieces = description.split("Start time:");
                description = pieces[0];
                for (int i = 1; i < pieces.length - 1; i++) description += pieces[i];
                if (pieces.length > 1) hours = "Start time: " + pieces[pieces.length - 1];
            }
            wv.setVisibility(View.GONE);
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setOnClickListener(v -> closeSocialPanel(v));
            List<CategoryFilter> categories = MarkerDatabase.getInstance().getFilters();
            String filter = MapState.getInstance().getFilterText();
            // The map's search text is highlighted the same way as enabled categories, passed as a
            // category with colour 0.
            if (filter != null) categories.add(new CategoryFilter(filter, 0, true));
            Spannable title = SearchHighlighter.highlightMatches(categories, currentSale.data.title, false);
            Spannable desc = SearchHighlighter.highlightMatches(categories, description, false);
            ((TextView) rootView.findViewById(R.id.saleinfo_details_title)).setText(title);
            ((TextView) rootView.findViewById(R.id.saleinfo_details_desc)).setText(desc);
            TextView address = rootView.findViewById(R.id.saleinfo_details_address);
            String street = currentSale.data.address;
            // An address ending in "Hidden" is replaced with a notice and never shown.
            address.setText(street.endsWith("Hidden") ? "Address not yet released by seller." : street);
            ((TextView) rootView.findViewById(R.id.saleinfo_details_startTime)).setText(hours);
            TextView contribute = rootView.findViewById(R.id.saleinfo_details_contribute);
            contribute.setOnClickListener(v -> showContributeActivity(v));
            // The contribute link is shown only for user listing pages whose URL has no "s="
            // parameter.
            contribute.setVisibility((currentSale.data.url.contains("userlisting.html") && !currentSale.data.url.contains("s=")) ? View.VISIBLE : View.GONE);
            TextView attribution = rootView.findViewById(R.id.saleinfo_attribution);
            if (currentSale.data.source != null) {
                attribution.setVisibility(View.VISIBLE);
                try {
                    attribution.setText("Source: " + TextUtil.extractHost(currentSale.data.source));
                    attribution.setOnClickListener(v -> OpenWebpageForSalesource(v));
                } catch (URISyntaxException ex) {
                }
                // The ad banner is updated only when MapState.counter equals 2, and then shown
                // only for sale URLs containing "s=tl". Otherwise it keeps its current state.
                if (MapState.getInstance().counter == 2) {
                    MapAdView ad = rootView.findViewById(R.id.saleinfo_ad_banner);
                    ad.updateVisibility(getActivity());
                    if (currentSale.data.url.contains("s=tl")) {
                        ad.setVisibility(View.VISIBLE);
                        ad.setButtonTapListener(v -> openPartnerWebpage(v));
                    } else {
                        ad.setVisibility(View.GONE);
                    }
                }
            } else {
                attribution.setVisibility(View.GONE);
            }
            LinearLayout imagesLayout = rootView.findViewById(R.id.images_layout);
            // Clearing the strip first lets the first batch start at index 0, which matches the
            // child-count indexing used by the scroll loader.
            imagesLayout.removeAllViews();
            ArrayList imageTags = currentSale.data.tags;
            if (imageTags != null && !imageTags.isEmpty()) {
                imagesLayout.setVisibility(View.VISIBLE);
                loadImageThumbnails(0, imagesLayout);
            } else {
                imagesLayout.setVisibility(View.GONE);
            }
            hideWaitingIndicator();
        } else {
            // The false branch only switches back to the WebView; the native views keep their
            // content.
            wv.setVisibility(View.VISIBLE);
            descriptionView.setVisibility(View.GONE);
        }
    }

    private void showContributeActivity(View v) {
        Intent intent = new Intent(getActivity(), ContributeSalesActivity.class);
        intent.putExtra("add_sale_focus", true);
        startActivity(intent);
    }

    private void closeSocialPanel(View v) {
        if (isSocialPanelVisible) toggleBottomPanel(false);
    }

    /**
     * Hands the source URL to whatever app handles ACTION_VIEW.
     */
    private void OpenWebpageForSalesource(View v) {
        if (currentSale.data.source != null) {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(currentSale.data.source));
            startActivity(browserIntent);
        }
    }

    private static void doNotReport(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Cycles the sale through route states. If the sale is not in the day's route, it is added and
     * its syncState becomes its index. If it is in the route, not marked done, and today is the
     * sale day, it is marked done. In any other case it is unmarked and removed. On the sale day,
     * three taps therefore go add, done, remove; on other days they go add, remove.
     */
    public void toggleRouteMembership() {
        routeStatusChanged = true;
        // The stored marker is fetched again before and after the change, so the state checks and
        // the redraw use the instance MarkerDatabase holds.
        currentSale = MarkerDatabase.getInstance().getMarkerOrDefault(currentSale, MapState.getInstance().getDay());
        boolean isToday = MapState.getInstance().getDay() == Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        if (MapState.getInstance().indexOfSale(currentSale) == -1) {
            MapState.getInstance().addSale(currentSale);
            // With three sales already in the day's route, the added sale becomes the fourth and
            // gets syncState 3, which redrawMarker passes to the marker bitmap.
            currentSale.data.syncState = MapState.getInstance().getSalesForCurrentDay().size() - 1;
        } else if (!currentSale.data.markedDone && isToday) {
            currentSale.data.markedDone = true;
            MarkerDatabase.getInstance().saveForDay(currentSale, MapState.getInstance().getDay(), currentSale.data.syncState);
        } else {
            currentSale.data.markedDone = false;
            MarkerDatabase.getInstance().saveForDay(currentSale, MapState.getInstance().getDay(), currentSale.data.syncState);
            MapState.getInstance().removeSale(currentSale);
        }
        currentSale = MarkerDatabase.getInstance().getMarkerOrDefault(currentSale, MapState.getInstance().getDay());
        redrawMarker();
        notifyActivitySaleChange();
    }

    /**
     * Red is the default colour, so it gives way to a category match colour when there is one. The
     * bitmap is scaled to 80 %, so 100×120 becomes 80×96.
     */
    private void redrawMarker() {
        int color = MarkerDatabase.getInstance().getMarkerOrDefault(currentSale, MapState.getInstance().getDay()).data.color;
        if (lastMarkerColor != -1 && color == Color.RED) {
            color = lastMarkerColor;
        }
        Bitmap bmpOriginal = MarkerBitmaps.buildMarkerBitmap(GlobalAppClass.getAppContext(), currentSale.data.syncState,
                color, currentSale.isPromoted(), currentSale.data.markedDone, false,
                currentSale.isPromoted(), hasLocationWarning());
        int width = (int) (bmpOriginal.getWidth() * 0.80);
        int height = (int) (bmpOriginal.getHeight() * 0.80);
        Bitmap bmpScaled = Bitmap.createScaledBitmap(bmpOriginal, width, height, false);
        BitmapDrawable d = new BitmapDrawable(getResources(), bmpScaled);
        // Only the toolbar background is mapped: red or 0 use the theme's colorPrimary, and plain
        // green or yellow use the MarkerColors shades. The marker bitmap keeps the colour from
        // before this mapping.
        if (color == Color.RED || color == 0) {
            // no custom marker color: use the theme's primary color
            TypedValue typedValue = new TypedValue();
            Activity activity = getActivity();
            activity.getTheme().resolveAttribute(android.R.attr.colorPrimary, typedValue, true);
            color = typedValue.data;
        } else if (color == Color.GREEN) {
            color = MarkerColors.GREEN;
        } else if (color == Color.YELLOW) {
            color = MarkerColors.YELLOW;
        }
        final int finalColor = color;
        // Posted to the UI thread because setMarkerColor calls this method from a background
        // thread.
        getActivity().runOnUiThread(() -> applyToolbarStyle(d, finalColor));
    }

    private void applyToolbarStyle(Drawable d, int color) {
        // The toolbar belongs to the host activity, so hosts without saleinfo_toolbar are skipped.
        Toolbar toolbar = getActivity().findViewById(R.id.saleinfo_toolbar);
        if (toolbar != null) {
            toolbar.setLogo(d);
            toolbar.setBackgroundColor(color);
        }
    }

    /**
     * Reacts to the user standing near the sale, meaning a distance under 60 in the units
     * MicroGeoPoint.distanceTo returns. A latitude of exactly 0 is treated as no location and
     * leaves distance at -1.
     */
    private void updateNearbyAlert() {
        if (MapState.getInstance().getLastLocation() == null) return;
        if (rootView == null || currentSale == null) return;
        int day = MapState.getInstance().getDay();
        int todaysDate = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        boolean onSaleDay = day == todaysDate - 1;
        double currentLat = MapState.getInstance().getLastLocation().getLatitude();
        double currentLng = MapState.getInstance().getLastLocation().getLongitude();
        double distance = -1;
        if (currentLat != 0) {
            distance = new MicroGeoPoint(currentLat, currentLng).distanceTo(currentSale.location);
        }
        FloatingActionButton socialFab = rootView.findViewById(R.id.social_fab);
        FloatingActionButton editFab = rootView.findViewById(R.id.edit_fab);
        if (distance > -1 && distance < 60) {
            // Off the sale day, the promote popup opens once, and only when the edit button is not
            // showing (the user does not own the listing).
            if (!onSaleDay && !promoteShown && editFab.getVisibility() != View.VISIBLE) {
                socialFab.setVisibility(View.VISIBLE);
                showPromotePopup(null);
            } else if (onSaleDay) {
                // On the sale day, being nearby toggles the social panel instead.
                showSocialLayout(onSaleDay);
            }
        }
    }

    /**
     * Closes the social panel and performs a click for accessibility, then returns false so the
     * WebView still handles the touch.
     */
    private boolean onBrowserTouch(View v, MotionEvent event) {
        if (isSocialPanelVisible) toggleBottomPanel(false);
        v.performClick();
        return false;
    }

    /**
     * Runs on a worker thread. The street part of the address, before the first comma, is matched
     * together with the sale's timestamp against the user's own postings: "12 Oak St, Town" is
     * looked up as "12 Oak St". The first match gets the edit button.
     */
    private void loadEditableSale() {
        AppDatabase db = MapState.getInstance().getDatabase();
        String streetAddress = currentSale.data.address.split(",")[0];
        List<SaleReport> sales = db.getPostingDao().findByAddress(streetAddress, currentSale.data.timestamp);
        if (!sales.isEmpty()) {
            final SaleReport sale = sales.get(0);
            getActivity().runOnUiThread(() -> showEditButton(sale));
        }
    }

    private void showEditButton(SaleReport sale) {
        // The edit button takes the place of both the navigation and social buttons.
        // updateNearbyAlert also checks its visibility before showing the promote popup.
        rootView.findViewById(R.id.nav_fab).setVisibility(View.INVISIBLE);
        FloatingActionButton editFab = rootView.findViewById(R.id.edit_fab);
        editFab.setVisibility(View.VISIBLE);
        FloatingActionButton socialFab = rootView.findViewById(R.id.social_fab);
        socialFab.setVisibility(View.INVISIBLE);
        editFab.setOnClickListener(v -> editOrDeleteSale(sale, v));
    }

    private void showReportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_AlertDialog);
        builder.setTitle("Listing Reported")
                .setMessage("This listing is removed until it can be reviewed. Thanks for your help!")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setPositiveButton("OK", null);
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The report is sent as error_type "inappropriate" through the usual social request, and the
     * caller is told to redraw the whole map.
     */
    private void ReportAsInappropriate(DialogInterface dialog, int which) {
        currentSale.data.listingError = "inappropriate";
        submitRating();
        showReportedDialog();
        requireFullMapRedraw = true;
    }

    /**
     * Walks every ancestor on down and move, and releases them on up or cancel. Returning false
     * lets the scroll view handle the touch itself.
     */
    private static boolean toggleDisallowInterceptOn(View v, MotionEvent event) {
        int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                ViewParent p = v.getParent();
                while (p != null) {
                    p.requestDisallowInterceptTouchEvent(true);
                    p = p.getParent();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                p = v.getParent();
                while (p != null) {
                    p.requestDisallowInterceptTouchEvent(false);
                    p = p.getParent();
                }
                break;
        }
        return false;
    }

    /**
     * Back goes through the WebView's own history first and closes the screen only when there is
     * none.
     */
    public void navigateBackOrExit() {
        WebView webview = rootView.findViewById(R.id.webview);
        if (webview.canGoBack()) {
            webview.goBack();
        } else finishWithResultCancel();
    }

    private void finishWithResultCancel() {
        Intent i = new Intent();
        setResultAndFinish(i);
    }

    /**
     * When the host activity is embedded, the result is set on its parent, because that is the
     * activity whose result reaches the caller. If the fragment is detached, no result is set and
     * nothing finishes.
     */
    private void setResultAndFinish(Intent targetIntent) {
        targetIntent.putExtra("routeStatusChanged", routeStatusChanged);
        targetIntent.putExtra("requireFullMapRedraw", requireFullMapRedraw);
        targetIntent.putExtra("markerid", selectedSaleId);
        if (getActivity() != null) {
            if (getActivity().getParent() == null) {
                getActivity().setResult(Activity.RESULT_OK, targetIntent);
            } else {
                getActivity().getParent().setResult(Activity.RESULT_OK, targetIntent);
            }
            getActivity().finish();
        }
    }

    /**
     * Static bridge, because the launcher's callback is created during field initialization.
     */
    public static void onLauncherResult(SaleInfoFragment salesInfoFragment, ActivityResult activityResult) {
        salesInfoFragment.onEditResult(activityResult);
    }

    /**
     * Results other than RESULT_OK leave the screen open. With RESULT_OK the map redraw is
     * requested, and whether or not the edit reports "deleted", the screen closes through
     * finishWithResultCancel.
     */
    private void onEditResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            requireFullMapRedraw = true;
            if (result.getData().getBooleanExtra("deleted", false)) {
                finishWithResultCancel();
            } else {
                finishWithResultCancel();
            }
        }
    }

    /**
     * Skipped when detached; this is the only guard against a late call from a WebView callback.
     */
    private void hideWaitingIndicator() {
        if (getActivity() == null) return;
        rootView.findViewById(R.id.saleinfo_waiting_container).setVisibility(View.GONE);
    }

    /**
     * The host returned by getActivity() must be a SaleInfoPagerActivity or this cast throws.
     */
    private void notifyActivitySaleChange() {
        if (getActivity() != null)
            ((SaleInfoPagerActivity) getActivity()).updateMenuForSale(currentSale);
    }

    /**
     * Menu item ids are array indexes. onMarkerColorSelected picks its array with the same
     * subscription check, so the two must stay in step or an index will point at a different
     * colour.
     */
    private void showMarkerColorMenu() {
        int menuId = SubscriptionManager.hasAnyAccess() ? R.array.marker_colors_subscription : R.array.marker_colors;
        ArrayAdapter adapter = ArrayAdapter.createFromResource(getActivity(), menuId, android.R.layout.simple_spinner_item);
        View menuItemView = getActivity().findViewById(R.id.sale_markercolor_menu_item);
        PopupMenu popupMenu = new PopupMenu(getActivity(), menuItemView);
        for (int i = 0; i < adapter.getCount(); i++) {
            popupMenu.getMenu().add(Menu.NONE, i, Menu.NONE, (CharSequence) adapter.getItem(i));
        }
        popupMenu.setOnMenuItemClickListener(item -> onMarkerColorItemClick(item));
        popupMenu.show();
    }

    private boolean onMarkerColorItemClick(MenuItem item) {
        onMarkerColorSelected(item.getItemId());
        // Returns false after handling the click.
        return false;
    }

    /**
     * Runs on a background thread started by onMarkerColorSelected. The chosen colour is saved
     * before red is swapped for the filter colour, so a stored red stays red and only the
     * in-memory copy and toolbar show the match colour. ServerSync then receives the updated
     * listing.
     */
    private void setMarkerColor(int markerColor) {
        currentSale.data.syncState = -1;
        currentSale = MarkerDatabase.getInstance().getMarkerOrDefault(currentSale, MapState.getInstance().getDay());
        currentSale.data.color = markerColor;
        MarkerDatabase.getInstance().saveForDay(currentSale, MapState.getInstance().getDay(), currentSale.data.syncState);
        if (lastMarkerColor != -1 && markerColor == Color.RED)
            currentSale.data.color = lastMarkerColor;
        redrawMarker();
        ServerSync.getInstance().saveListingRoutes(currentSale);
    }

    /**
     * Shows both action buttons and loads the user's own saved rating (0–10) into the social bar
     * at half scale. The social tip requires the host to be a SaleInfoPagerActivity.
     */
    private void updateSocialRating() {
        MapState.getInstance().getDay();
        Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        FloatingActionButton socialFab = rootView.findViewById(R.id.social_fab);
        FloatingActionButton navigationFab = rootView.findViewById(R.id.nav_fab);
        socialFab.show();
        navigationFab.show();
        RatingBar ratingBar = rootView.findViewById(R.id.saleinfo_social_rating_bar);
        final int rating = MarkerDatabase.getInstance().getRating(currentSale.data.url);
        ratingBar.setRating((float) (rating / 2.0));
        if (socialFab.getVisibility() == View.VISIBLE) {
            ((SaleInfoPagerActivity) getActivity()).showSocialTip(socialFab);
        }
    }

    /**
     * The banner is created once and afterwards only given the current sale, so switching sales
     * reuses the same view.
     */
    private void updateNotesPanel() {
        RelativeLayout layout = rootView.findViewById(R.id.saleinfolayout);
        if (theNoteLayout == null) {
            theNoteLayout = new NoticeBanner(getActivity(), layout, currentSale);
        } else {
            theNoteLayout.setNote(currentSale);
        }
    }

    /**
     * The panel is wired only on first use. Later calls just toggle it, so the rating rule chosen
     * by onSaleDay sticks from the first call.
     */
    private void showSocialLayout(boolean onSaleDay) {
        if (socialLayout == null) {
            socialLayout = rootView.findViewById(R.id.saleinfo_social_layout);
            RatingBar saleInfoRatingBar = rootView.findViewById(R.id.saleinfo_social_rating_bar);
            SegmentedGroup segmentedControl =
                    rootView.findViewById(R.id.saleinfo_social_segmentedcontrol);
            RadioButton buttonCorrect = rootView.findViewById(R.id.saleinfo_social_segment_correct);
            RadioButton buttonInaccurate =
                    rootView.findViewById(R.id.saleinfo_social_segment_inaccurate);
            RadioButton buttonCanceled = rootView.findViewById(R.id.saleinfo_social_segment_cancelled);
            // Preselects the status control from listingError. null, the string "null" and any
            // other value select "correct"; values containing "inaccurate" or "delete" select
            // those segments.
            final String listingError = currentSale.data.listingError;
            if (listingError == null) {
                buttonCorrect.setChecked(true);
            } else if (listingError.contains("inaccurate")) {
                buttonInaccurate.setChecked(true);
            } else if (currentSale.data.listingError.contains("delete")) {
                buttonCanceled.setChecked(true);
            } else {
                buttonCorrect.setChecked(true);
            }
            // The listener is attached after the preselection, so setting the initial check does
            // not send a rating.
            segmentedControl.setOnCheckedChangeListener((group, checkedId) -> onSocialSegmentChanged(group, checkedId));
            // Listings from CymeMexConstants.url never show the rating row. Other listings accept
            // ratings only when the first call happens on the sale day.
            if (currentSale.data.url.contains(CymeMexConstants.url)) {
                rootView.findViewById(R.id.rating_layout).setVisibility(View.GONE);
            } else if (onSaleDay) {
                saleInfoRatingBar
                        .setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> onRatingChanged(ratingBar, rating, fromUser));
            } else {
                rootView.findViewById(R.id.rating_layout).setVisibility(View.GONE);
            }
            // a downward fling closes the panel
            final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
                    // Counts only as a downward fling when the finger ends more than 50 px below
                    // where it started; upward or short flings are ignored.
                    if (event2.getY() - event1.getY() > 50) {
                        toggleBottomPanel(false);
                        return true;
                    }
                    return false;
                }
            });
            socialLayout.setOnTouchListener((v, event) -> handleSocialTouch(gestureDetector, v, event));
        }
        // Runs on every call, so calling while the panel is open closes it.
        toggleBottomPanel(false);
    }

    private void showPromoteActivity() {
        Intent intent = new Intent(getActivity(), PromotePagerActivity.class);
        intent.putExtra("saledata", currentSale.data);
        // Micro-degrees become degrees: 37774929 gives 37.774929. Request code 6102 closes this
        // screen on RESULT_OK in onActivityResult.
        intent.putExtra("lat", currentSale.location.getLatMicro() / 1000000.0);
        intent.putExtra("lng", currentSale.location.getLngMicro() / 1000000.0);
        startActivityForResult(intent, 6102);
    }

    /** The partner's e-mail sign-up, for the partner banner here and on the map. */
    static void openPartnerWebpage(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sales.example/?utm_campaign=mailer_subscribe"));
        v.getContext().startActivity(browserIntent);
    }

    private void deleteSaleRemote(SaleListing saleToDelete) {
        // The delete uses a blocking OkHttp execute, so it runs on its own thread.
        new Thread(() -> deleteSaleServer(saleToDelete)).start();
    }

    /**
     * Sends a delete for the sale's URL. CymeMex listings also send their address and are
     * unpublished from the local repository on another thread. Spreadsheet listings return before
     * any request, so no result callback runs for them.
     */
    private void deleteSaleServer(SaleListing saleToDelete) {
        try {
            JSONObject jsonResult = new JSONObject();
            jsonResult.put("url", saleToDelete.data.url);
            jsonResult.put("delete", true);
            if (saleToDelete.data.url.contains(CymeMexConstants.url)) {
                jsonResult.put("cymeMexAddress", saleToDelete.data.address);
                new Thread(() -> removeSaleFromDb(saleToDelete)).start();
            } else if (saleToDelete.data.url.contains("https://listings.example/spreadsheetlisting.html")) {
                return;
            }
            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, jsonResult.toString());
            String baseUrl = MapState.getInstance().getBaseUrl();
            String apiUrl = baseUrl + "/postingusersale_update.php";
            OkHttpClient client = MapState.getInstance().getHttpClient();
            Request request = new Request.Builder()
                    .url(apiUrl)
                    .post(body)
                    .build();
            try (Response response = client.newCall(request).execute()) {
                boolean success = response.isSuccessful();
                // The response body is read inside try-with-resources, which closes the response
                // even when reading fails.
                String message = response.body() != null ? response.body().string() : "empty";
                new StringBuilder().append("deleted post result: ").append(message);
                // The result is dropped if getActivity() is null by the time the reply arrives.
                if (getActivity() != null)
                    getActivity().runOnUiThread(() -> onSaleDeleteResult(success));
            }
        } catch (Exception ex) {
            ex.toString();
            if (getActivity() != null)
                getActivity().runOnUiThread(() -> onSaleDeleteResult(false));
        }
    }

    /**
     * Success closes the screen and asks for a full map redraw; failure keeps the screen and shows
     * a toast.
     */
    private void onSaleDeleteResult(boolean success) {
        if (success) {
            requireFullMapRedraw = true;
            finishWithResultCancel();
        } else {
            Toast.makeText(getActivity(), "Error... sale could not be deleted", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unpublishes by the sale's coordinates rather than by URL.
     */
    private static void removeSaleFromDb(SaleListing saleToDelete) {
        MapState.getInstance().getCymeMexRepository().unpublishSales(saleToDelete.location.getLatitude(), saleToDelete.location.getLongitude());
    }

    /**
     * Writes the status first. Then, when the sale is reported canceled, the marker color becomes
     * 0, which redrawMarker shows in the theme color.
     */
    private void MarkAsCanceled() {
        // Runs on a background thread started by submitRating for CymeMex listings; it writes
        // whatever status listingError holds at that moment.
        MapState.getInstance().getCymeMexRepository().markError(currentSale.location.getLatitude(), currentSale.location.getLongitude(), currentSale.data.listingError);
        if (currentSale.data.listingError != null && currentSale.data.listingError.contains("delete")) {
            // Writing "deleted" changes any status containing "delete", including
            // "possibly_deleted", and the sale is saved with colour 0.
            currentSale.data.color = 0;
            currentSale.data.listingError = "deleted";
            MarkerDatabase.getInstance().save(currentSale);
        }
    }

    public void confirmDeleteSale() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.Theme_AlertDialog);
        builder.setTitle("Remove Sale")
                .setMessage("Are you sure you want to remove this listing?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // Spreadsheet routes are deleted in the background and the screen
                            // closes at once, without waiting for the result.
                            if (currentSale.data.url.contains("https://listings.example/spreadsheetlisting.html")) {
                                final int latMicro = currentSale.getLocation().getLatMicro();
                                final int lngMicro = currentSale.getLocation().getLngMicro();
                                new Thread(() -> deleteSpreadsheetRoute(latMicro, lngMicro)).start();
                                finishWithResultCancel();
                            } else {
                                // Other sales are marked deleted, removed from the route, given
                                // the colour at index 0 of the colour array, and shown as canceled
                                // before the server request. The screen closes only when the
                                // server reports success.
                                currentSale.data.listingError = "deleted";
                                MapState.getInstance().removeSale(currentSale);
                                onMarkerColorSelected(0);
                                updateLocationAlert();
                                deleteSaleRemote(currentSale);
                            }
                            // An exception in either branch is swallowed, and the dialog is then
                            // not dismissed here.
                            dialog.dismiss();
                        } catch (Exception ex) {
                        }
                    }

                    private void deleteSpreadsheetRoute(int lat, int lng) {
                        // Identifies the route by micro-degree coordinates and the sale's
                        // timestamp.
                        ServerSync.getInstance().deleteRoute(lat, lng, currentSale.data.timestamp);
                    }
                })
                .setNegativeButton("No", (dialog, which) -> doNotDelete(dialog, which));
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private static void doNotDelete(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * which is an index into the same colour array showMarkerColorMenu used. The "More Colors..."
     * entry opens the subscription dialog instead of setting a colour.
     */
    public void onMarkerColorSelected(int which) {
        int id = SubscriptionManager.hasAnyAccess() ? R.array.marker_colors_subscription : R.array.marker_colors;
        String[] mapColors = getResources().getStringArray(id);
        if (mapColors[which].equals("More Colors...")) {
            showMoreColorsDialog(getActivity());
            return;
        }
        final int color = MapState.colorFromName(mapColors[which]);
        // Saving runs on a new thread; redrawMarker posts the toolbar update back to the UI
        // thread.
        new Thread(() -> setMarkerColor(color)).start();
        sessionTracker.markMarkerColorSet();
        // The colouring analytics event is logged only for non-red choices, since red is the
        // default.
        if (color != Color.RED) AnalyticsTracker.getInstance(getActivity()).logSalesColored();
    }

    /**
     * Any failure while building or showing the dialog is caught, so nothing is shown.
     */
    public void showMoreColorsDialog(Activity activity) {
        AlertDialog alert;
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity,
                    R.style.Theme_AlertDialog);
            builder.setTitle("More Colors");
            builder.setMessage("More color options are available to subscribers!");
            builder.setCancelable(true);
            builder.setPositiveButton("Subscribe...", (dialog, which) -> GiveMeMoreColors(dialog, which));
            builder.setNeutralButton("Sign in", (dialog, which) -> SignInAndGetMoreColors(dialog, which));
            builder.setNegativeButton("Maybe Later", (dialog, which) -> MaybeLater(dialog, which));
            alert = builder.create();
            alert.show();
        } catch (Exception ex) {
            new StringBuilder().append("uh oh... ").append(ex.toString());
        }
    }

    /**
     * The WebView is used only when the network is available and the URL is not on the listing
     * host checked here; every other case uses the native details view.
     */
    public void OpenCurrentSale() {
        if (!currentSale.data.url.contains("listings.example") && MapState.isNetworkAvailable(getActivity().getApplicationContext())) {
            setupWebView();
        } else {
            showSaleDetails(true);
        }
    }

    public void hideActionButtons() {
        rootView.findViewById(R.id.social_fab).setVisibility(View.GONE);
        rootView.findViewById(R.id.nav_fab).setVisibility(View.GONE);
        rootView.findViewById(R.id.saleinfo_ad_banner).setVisibility(View.GONE);
        rootView.findViewById(R.id.saleinfo_details_contribute).setVisibility(View.GONE);
    }

    /**
     * Must be called before loadSaleDetails and the other methods that read currentSale.
     */
    public void setSale(SaleListing sale) {
        currentSale = sale;
    }

    /**
     * Returns true for every item, including ids it does not handle.
     */
    public boolean onMenuItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.sale_inroute_menu_item) {
            toggleRouteMembership();
            sessionTracker.incrementStarsTapped();
            AnalyticsTracker.getInstance(getActivity()).logSalesStarred();
        } else if (itemId == R.id.sale_markercolor_menu_item) {
            showMarkerColorMenu();
        } else if (itemId == R.id.saleinfo_delete_sale_menu_item) {
            confirmDeleteSale();
        } else if (itemId == R.id.saleinfo_streetview_menu_item) {
            // Micro-degrees are converted to degrees for the street-view URI, just as in
            // showPromoteActivity.
            double lat = currentSale.location.getLatMicro() / 1000000.0;
            double lng = currentSale.location.getLngMicro() / 1000000.0;
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse("google.streetview:cbll=" + lat + "," + lng + "&cbp=1,0,,0,1&mz=21"));
            startActivity(intent);
        } else if (itemId == R.id.saleinfo_share_sale_menu_item) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, currentSale.data.url);
            Intent shareIntent = Intent.createChooser(sendIntent, "Share this sale via");
            startActivity(shareIntent);
        } else if (itemId == R.id.saleinfo_open_in_browser_menu_item) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(currentSale.data.url));
            startActivity(intent);
        } else if (itemId == R.id.saleinfo_promote_sale_menu_item) {
            showPromoteActivity();
        } else if (itemId == R.id.saleinfo_report_listing_menu_item) {
            confirmReportListing();
        } else if (itemId == R.id.saleinfo_add_note_menu_item) {
            // theNoteLayout exists only after updateNotesPanel has run, which refreshAllSaleViews
            // does 500 ms after loadSaleDetails.
            theNoteLayout.showNoticeDialog();
        } else if (itemId == android.R.id.home) {
            finishWithResultCancel();
        }
        return true;
    }

    /**
     * Entry point after setSale. It does nothing without a sale and expects an attached
     * AppCompatActivity host.
     */
    public void loadSaleDetails() {
        if (currentSale == null) return;
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(currentSale.data.address);
        showWaitingIndicator();
        redrawMarker();
        updateLocationAlert();
        updateSocialRating();
        updateRatingBar();
        loadEditableSaleAsync();
        // The saved offset is applied before the page loads, so the page is shifted from the start
        // and readTitleOffset corrects it later.
        applyTopOffset(getActivity().getSharedPreferences("YSTM_prefs", Context.MODE_PRIVATE).getInt("topOffset", 140));
        OpenCurrentSale();
        currentSale.data.viewed = true;
        MarkerDatabase.getInstance().saveVisited(currentSale, true);
        SaleHistory.markViewed(currentSale);
        // Runs after the first redrawMarker. It sets lastMarkerColor and redraws, so the toolbar
        // ends up in the filter colour when a category matches.
        applyFilterMatches();
        // The Handler is bound to the calling thread's looper, here the main thread, so the
        // delayed refresh runs on the UI thread.
        new Handler().postDelayed(this::refreshAllSaleViews, 500);
    }

    private void refreshAllSaleViews() {
        notifyActivitySaleChange();
        updateNearbyAlert();
        updateNotesPanel();
    }

    /**
     * Maps the chosen segment to listingError: "inaccurate", "possibly_deleted", or the string
     * "null" for correct. The new value is submitted at once.
     */
    private void onSocialSegmentChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.saleinfo_social_segment_inaccurate) {
            currentSale.data.listingError = "inaccurate";
        } else if (checkedId == R.id.saleinfo_social_segment_cancelled) {
            currentSale.data.listingError = "possibly_deleted";
        } else {
            currentSale.data.listingError = "null";
        }
        submitRating();
        AnalyticsTracker.getInstance(getActivity()).logSocialChanges();
    }

    /**
     * Returns the negation of the detector's result, so a fling the detector handles is reported
     * as not consumed.
     */
    private static boolean handleSocialTouch(GestureDetector gd, View v, MotionEvent ev) {
        v.performClick();
        return !gd.onTouchEvent(ev);
    }

    private void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        // Stars become the 0–10 scale, so 3.5 stars is stored as 7.
        currentSale.data.rating = (int) (rating * 2);
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }
        // submit only after the user has stopped changing the rating
        runnable = this::submitRating;
        handler = new Handler();
        // Each change cancels the pending submit and schedules a new one 3000 ms later. Moving the
        // bar several times within 3 s therefore sends only the last rating.
        handler.postDelayed(runnable, 3000);
        sessionTracker.incrementRateSale();
        AnalyticsTracker.getInstance(getActivity()).logSocialChanges();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            selectedSaleId = bundle.getString("markerid");
        }
        // Needs an attached activity for its application context.
        sessionTracker = new UsageMetrics(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.saleinfo, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (selectedSaleId != null)
            EventBus.getDefault().post(new SaleSelectedEvent(selectedSaleId));
    }

    /**
     * submitRating reads the social bar (×2, so 4 stars sends 8) and sends last_rating as -1 when
     * no earlier rating was stored. It saves locally before sending. Any exception while building
     * the request aborts the send.
     */
    private void submitRating() {
        if (httpClient == null)
            httpClient = new OkHttpClient();
        JSONObject json;
        try {
            int rating = (int) (((RatingBar) rootView.findViewById(R.id.saleinfo_social_rating_bar)).getRating() * 2);
            int lastRating = MarkerDatabase.getInstance().getRating(currentSale.data.url);
            if (lastRating == 0) lastRating = -1;
            MarkerDatabase.getInstance().saveRating(currentSale, rating);
            updateLocationAlert();
            String listingError = currentSale.data.listingError == null ? "null" : currentSale.data.listingError;
            double lat = currentSale.location.getLatMicro() / 1e6;
            double lng = currentSale.location.getLngMicro() / 1e6;

            json = new JSONObject();
            json.put("last_rating", lastRating);
            json.put("rating", rating);
            json.put("error_type", listingError);
            json.put("day_of_week", MapState.getInstance().getDay());
            json.put("lat", lat);
            json.put("lng", lng);
            json.put("url", currentSale.data.url);
        } catch (Exception ex) {
            return;
        }

        RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, json.toString());
        String baseUrl = MapState.getInstance().getBaseUrl();
        String url = baseUrl + "/social.php";
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        // Enqueued asynchronously; network failures are ignored. The response callback runs on an
        // OkHttp thread, which is why the UI refresh below is posted to the main looper.
        httpClient.newCall(request).enqueue(new Callback() {
            private void refreshRating() {
                updateRatingBar();
            }

            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    return;
                }
                if (response.message().equals("OK")) {
                    try {
                        String responseString = response.body().string();
                        JSONObject jsonObject = new JSONObject(responseString);
                        if (jsonObject.has("new_rating")) {
                            int new_rating = jsonObject.getInt("new_rating");
                            int num_of_ratings = jsonObject.getInt("num_of_ratings");
                            currentSale.data.rating = new_rating;
                            currentSale.data.ratingCount = num_of_ratings;
                            // The new average and count are written into the sale and, when an id
                            // is known, into MapState so the map shows them as well.
                            if (selectedSaleId != null)
                                MapState.getInstance().setSaleRating(selectedSaleId, new_rating, num_of_ratings);
                        }
                        new Handler(Looper.getMainLooper()).post(this::refreshRating);
                    } catch (JSONException e) {
                    }
                }
                response.close();
            }
        });
        // CymeMex listings also get their status written locally on another thread, regardless of
        // the server's reply.
        if (currentSale.data.url.contains(CymeMexConstants.url)) {
            new Thread(this::MarkAsCanceled).start();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 6102 is the promote request and 6007 the subscription request; other codes are ignored
        // here.
        switch (requestCode) {
            case 6102:
                if (resultCode == Activity.RESULT_OK) {
                    requireFullMapRedraw = true;
                    finishWithResultCancel();
                }
                break;
            case 6007:
                // Reloads after the subscription screen whatever its result, so any change in
                // access is reflected in the thumbnails.
                loadSaleDetails();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        String screenName = "SaleInfoActivity";
        GlobalAppClass application = (GlobalAppClass) getActivity().getApplication();
        // Reports the screen to the application's tracker on every resume.
        application.trackScreen(screenName);
    }
}
