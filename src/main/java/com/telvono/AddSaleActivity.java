/*
 * Drives the screen where a user either creates a seller listing or maps a sale found elsewhere as
 * a shopper, and edits or deletes an existing listing. Form input is validated here, and address
 * lookup, photo storage, loading and saving go to SaleViewModel; its results come back through
 * LiveData observers registered in onCreate. Sellers go through a review activity before the model
 * saves, while shoppers confirm in a dialog and the model prepares the sale. Form fields, dates,
 * photo metadata and city/state are kept in the "addsalesstate" preferences, so an unfinished form
 * can be restored for up to 12 hours.
 */
package com.telvono;

import app.analytics.AddressLookup;
import app.analytics.AnalyticsTracker;
import app.analytics.SaleDateUtil;
import app.analytics.ServerSync;
import app.analytics.ToolbarItemTarget;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.ViewModelProvider;

import app.subfeatures.MarkerBitmaps;
import app.ui.MapState;
import app.ui.Note;
import app.ui.SaleListing;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telvono.utilities.GlobalAppClass;

import app.events.DrivingEvent;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.sales.SaleReport;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;

import subscription.SubscriptionManager;

/**
 * Activity behind the add-sale form. Its views are looked up once in onCreate and kept in fields,
 * and most handlers write the form back to preferences after a change. The radio group switches
 * between seller and shopper layouts, and when launched with a "uid" extra it loads that listing
 * for editing.
 */
public class AddSaleActivity extends AppCompatActivity {

    /**
     * Request code checked in onRequestPermissionsResult; a grant for it reopens the photo picker.
     */
    private final int photoPermissionRequest = 1;
    private final int galleryRequest = 1000; // photos from gallery result
    /**
     * Request code for ReorderImagesActivity, matched in onActivityResult to apply deleted, added
     * and reordered photo paths.
     */
    private final int reorderImagesRequest = 1001; // reordered images result

    /**
     * Set only at the end of onCreate. Until then saveFormState returns at once, so focus or inset
     * callbacks fired during setup cannot overwrite the saved form before it has been read back.
     */
    private boolean formRestored = false;
    /**
     * Cleared in onCreate when MapState already holds any sale; the unlock countdown after a
     * shopper adds a sale is shown only while this is true.
     */
    private boolean showUnlockHint = true;
    /**
     * Static, so the count lives for the whole process across activity instances and is not reset
     * by onCreate; handleSubmitResult subtracts it from MapState.addSalesToUnlock.
     */
    private static int salesCreated = 0;
    private boolean unlockedSubscription = false;
    protected Menu menu;
    RadioGroup categoryGroup;
    Button startDateButton;
    Button endDateButton;
    Button startTimeButton;
    Button endTimeButton;
    EditText addressField;
    EditText cityField;
    EditText stateField;
    EditText titleField;
    EditText descriptionField;
    ScrollView scrollView;
    EditText emailField;
    ChipGroup chipGroup;
    TextView learnMoreText;
    Spinner colorSpinner;
    SaleViewModel viewModel;
    ActivityResultLauncher<PickVisualMediaRequest> multiImagePicker;
    ActivityResultLauncher<PickVisualMediaRequest> singleImagePicker;

    /**
     * Chip labels in display order. populateKeywordChips adds one chip per entry in this order, so
     * collectChipKeywords can map a checked chip's child index straight back to this array.
     */
    String[] categories = new String[]{"estate", "multi-family", "moving", "clothing", "furniture", "home decor", "household items", "kids items", "toys", "baby items", "tools", "antiques", "collectibles", "kitchen", "electronics"};
    /**
     * True while the description box has focus; the touch handlers then let the description scroll
     * instead of the outer ScrollView.
     */
    boolean scrollLocked = false;
    /**
     * Colour stored on shopper-mapped notes; ColorSpinnerListener replaces it when the spinner
     * reports a selection.
     */
    int markerColor = Color.RED;
    /**
     * Both calendars are in UTC and created by resetDates, which onCreate runs before anything
     * reads them. Date pickers, populateForm and the preference restore then change them in place.
     */
    Calendar startDate = null;
    Calendar endDate = null;
    boolean didAddSale = false;
    /**
     * True only when populateForm loaded an active listing for editing. finishWithResult then
     * clears the saved form instead of saving it, and the review screen is told it is an existing
     * sale.
     */
    boolean isExistingSale = false;
    boolean keyboardVisible = false;
    boolean addressEdited = false; // true if address field has been edited since last resolve
    String lastAddress = ""; // address currently resolved for map
    /**
     * Set to true by the GPS button path and false by focus-driven lookups and the shopper submit
     * path. The not-found, vague and verify dialogs return early while it is true.
     */
    boolean suppressDialogs = false; // suppress geocode dialogs (location button, etc)

    /**
     * All three launchers are created in field initialisers, which run before onCreate; result
     * launchers have to be registered before the activity reaches STARTED.
     */
    ActivityResultLauncher<Intent> routeSyncLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::noOpResult);
    ActivityResultLauncher<Intent> editListingLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onEditListingResult);
    ActivityResultLauncher<Intent> reviewListingLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onReviewListingResult);
    /**
     * Picker callbacks are kept in fields and passed to each new DatePickerDialog.
     */
    private DatePickerDialog.OnDateSetListener startDateListener = (view, year, month, dayOfMonth) -> onStartDateSet(view, year, month, dayOfMonth);
    private DatePickerDialog.OnDateSetListener endDateListener = (view, year, month, dayOfMonth) -> onEndDateSet(view, year, month, dayOfMonth);

    // scroll form back to top
    private void scrollToTop() {
        // Posted through scrollView.post by resetForm and scrollToAddress-style callers so it runs
        // after the pending layout pass has measured the reset form.
        scrollView.fullScroll(ScrollView.FOCUS_UP);
    }

    // use scrolling text box if description focused
    private void setScrollLocked(boolean lock) {
        // Returns early on repeated focus events so listeners are reinstalled only when the lock
        // state actually changes.
        if (lock == scrollLocked)
            return;
        scrollLocked = lock;
        // Both touch listeners stay installed once set; they check scrollLocked on every touch, so
        // clearing the flag is enough to give scrolling back to the ScrollView.
        descriptionField.setMovementMethod(new ScrollingMovementMethod());
        descriptionField.setOnTouchListener((v, motionEvent) -> onDescriptionTouch(v, motionEvent));
        scrollView.setOnTouchListener((view, motionEvent) -> onScrollTouch(view, motionEvent));
    }

    // allows the textbox to scroll on touch
    private boolean onDescriptionTouch(View view, MotionEvent motionEvent) {
        // While locked, a touch on the description asks its parent not to intercept the gesture,
        // so the drag scrolls the text box rather than the form. Returning false lets the EditText
        // still handle the touch normally.
        if (scrollLocked)
            descriptionField.getParent().requestDisallowInterceptTouchEvent(true);
        return false;
    }

    // and lets the scroll view scroll if not touching the textbox
    private boolean onScrollTouch(View view, MotionEvent motionEvent) {
        // A touch reaching the ScrollView directly lifts that block again, so the form can scroll
        // when the finger is outside the description.
        if (scrollLocked)
            descriptionField.getParent().requestDisallowInterceptTouchEvent(false);
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is built after onCreate, so categoryGroup is already assigned. Delete is shown
        // only for a listing opened with a "uid" extra, reset only for a new form, and My Postings
        // only while the seller category is checked; populateForm and updateFormForCategory change
        // the same items later.
        getMenuInflater().inflate(R.menu.add_sales_menu, menu);
        this.menu = menu;
        MenuItem delete = menu.findItem(R.id.delete_sale_menu_item);
        boolean hasID = this.getIntent().hasExtra("uid");
        delete.setVisible(hasID);   // ID
        this.menu.findItem(R.id.reset_menu_item).setVisible(!hasID);
        int id = categoryGroup.getCheckedRadioButtonId();
        this.menu.findItem(R.id.my_postings_menu_item).setVisible(id == R.id.seller_radio_button);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only the reorder screen; every other result goes through the launchers
        // registered as fields.
        if (requestCode == reorderImagesRequest) {
            if (resultCode == RESULT_OK) {
                try {
                    // handle removed images
                    ArrayList<String> deleted = data.getStringArrayListExtra("deleted");
                    if (deleted != null)
                        for (String path : deleted) {
                            File file = new File(path);
                            if (file.exists()) {
                                viewModel.photoFiles.remove(file);
                                viewModel.removePhoto(file.getPath());
                            }
                        }

                    // handle new images
                    ArrayList<String> added = data.getStringArrayListExtra("added");
                    if (added != null) {
                        // Added paths are checked on disk and added on a separate thread. The
                        // thumbnail rebuild below uses whatever the model holds at that moment;
                        // later changes reach the UI when the media-uploaded observer calls
                        // saveImagesState.
                        new Thread(() -> addSelectedImages(added)).start();
                    }

                    // handle reorder images
                    ArrayList<String> images = data.getStringArrayListExtra("images");
                    // The full ordered list of paths from the reorder screen becomes the model's
                    // new photo order before the thumbnails are rebuilt.
                    viewModel.reorderPhotos(images);
                    refreshImageThumbnails();

                } catch (Exception e) {
                }
            }

        }
    }

    // sets all the buttons and inputs to the variables
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.addsaleview);

        // Set up the toolbar at the top of the window.
        Toolbar myToolbar = findViewById(R.id.addsale_toolbar);
        // Edge-to-edge drawing: the window no longer pads for system bars, so applyWindowInsets
        // sizes the status bar overlay itself.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        View rootLayout = findViewById(R.id.root_layout);
        View statusBarOverlay = findViewById(R.id.status_bar_overlay);
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, (v, windowInsets) -> applyWindowInsets(statusBarOverlay, v, windowInsets));

        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        startDateButton = findViewById(R.id.pickdate_start);
        endDateButton = findViewById(R.id.pickdate_end);
        startTimeButton = findViewById(R.id.picktime);
        endTimeButton = findViewById(R.id.picktime_end);
        cityField = findViewById(R.id.cityTb);
        stateField = findViewById(R.id.stateTb);
        addressField = findViewById(R.id.addressTb);
        titleField = findViewById(R.id.title_text);
        descriptionField = findViewById(R.id.descriptionTb);
        scrollView = findViewById(R.id.scrollview);
        emailField = findViewById(R.id.email);
        chipGroup = findViewById(R.id.chip_group);
        learnMoreText = findViewById(R.id.learn_more_feature_text);

        // initialize view model and observers
        viewModel = new ViewModelProvider(this).get(SaleViewModel.class);
        // LiveData delivers values only while the activity is at least STARTED, so these handlers
        // never run during onCreate. That is why they can use views such as categoryGroup that are
        // assigned further down.
        viewModel.getGeocodeFailure().observe(this, this::onAddressNotFound);
        viewModel.getInaccurateAddress().observe(this, this::onVerifyAddressRequested);
        viewModel.getInvalidAddress().observe(this, this::onAddressVague);
        viewModel.getExpiredSale().observe(this, this::onNewSaleRequested);
        viewModel.getSaveResult().observe(this, this::onSubmitResult);
        viewModel.getActiveSale().observe(this, this::loadListingForEdit);
        viewModel.getMediaUploaded().observe(this, this::onImagesUpdated);
        viewModel.getDeleteResult().observe(this, this::onDeleteResult);
        viewModel.getConfirmResult().observe(this, this::showErrorMessage);
        viewModel.getAddressResult().observe(this, this::onAddressResolved);

        // check if this is the first sale
        for (SaleListing s : (Collection<SaleListing>) MapState.getInstance().sales.values()) {
            showUnlockHint = false;
            break;
        }

        // check default city/state
        SharedPreferences pref = this.getSharedPreferences("addsalesstate", Context.MODE_PRIVATE);
        String city = pref.getString("city", "");
        String state = pref.getString("state", "");
        ((EditText) findViewById(R.id.cityTb)).setText(city);
        ((EditText) findViewById(R.id.stateTb)).setText(state);

        // if city/state is not set, detect location and set the fields
        if (city.equals("") && state.equals(""))
            viewModel.findCurrentAddressAsync(false);

        // reset dates and form
        resetDates();
        resetForm();

        // restores the saved form if not expired
        long saveTime = pref.getLong("saveFormTime", 0);
        // The saved form is restored only if it was written less than 12 hours ago and has a
        // non-empty address. For example, a form saved 13 hours ago, or one emptied by
        // clearSavedFormState, which removes "address", starts blank.
        long now = System.currentTimeMillis();
        String address = pref.getString("address", null);
        if (now - saveTime < TimeUnit.HOURS.toMillis(12) && address != null && !address.isEmpty()) {
            emailField.setText(pref.getString("email", ""));
            titleField.setText(pref.getString("title", null));
            descriptionField.setText(pref.getString("description", null));
            addressField.setText(pref.getString("address", null));
            long tim = pref.getLong("calendarStart", 0);
            // Dates are saved as seconds since the epoch, so they are multiplied by 1000 back into
            // milliseconds; a stored 0 (missing key) leaves the date from resetDates.
            if (tim > 0)
                startDate.setTimeInMillis(tim * 1000L);
            tim = pref.getLong("calendarEnd", 0);
            if (tim > 0)
                endDate.setTimeInMillis(tim * 1000L);
            updateDateButtons();
            // Only the start time is restored; the end time keeps the first menu entry set by
            // resetForm.
            String time = pref.getString("time", null);
            if (time != null && !time.isEmpty())
                startTimeButton.setText(time);

            // load images as json from the saved added sales state
            String mediaList = pref.getString("images", "[]");

            // need to merge ids from json with photos saved in media dir for this session id
            viewModel.uuid = pref.getString("uuid", viewModel.uuid);
            try {
                JSONArray mediaJson = new JSONArray(mediaList);
                this.viewModel.setMediaList(mediaJson);
            } catch (JSONException e) {
            }
        }

        // check if already added a sale
        if (this.getIntent().hasExtra("didAddSale"))
            didAddSale = this.getIntent().getBooleanExtra("didAddSale", false);
        if (this.getIntent().hasExtra("didUnlockSub"))
            unlockedSubscription = this.getIntent().getBooleanExtra("didUnlockSub", false);
        if (savedInstanceState != null) {
            didAddSale = savedInstanceState.getBoolean("didAddSale");
            unlockedSubscription = savedInstanceState.getBoolean("didUnlockSub");
        }

        // check if editing an existing sale
        if (this.getIntent().hasExtra("uid")) {
            // The listing loads asynchronously; loadListingForEdit fills the form when the
            // active-sale observer fires.
            int saleUID = this.getIntent().getIntExtra("uid", -1);
            loadListingById(saleUID);
        }

        // listener for gps button, sets address field based on current gps position
        findViewById(R.id.center_gps_button).setOnClickListener((view) -> useGps(view));

        // handle category selection
        categoryGroup = findViewById(R.id.category_group);
        // The listener is attached before check so the initial selection also runs
        // updateFormForCategory and sets the seller or shopper layout.
        categoryGroup.setOnCheckedChangeListener((group, checkedId) -> onCategoryChanged(group, checkedId));
        boolean isShopper = pref.getBoolean("isShopper", false);
        categoryGroup.check(isShopper ? R.id.shopper_radio_button : R.id.seller_radio_button);

        // creates the color filter dropdown and populates it with colors from resources
        setupColorSpinner();

        populateKeywordChips();

        ((TextView) findViewById(R.id.photos_hint)).setText(MessageFormat.format("Photos ({0}/{1})", 0, 16));
        findViewById(R.id.add_image).setOnClickListener((v) -> onAddImageClick(v));

        // The form-type choice is offered only while the tracker reports no sales added yet.
        if (AnalyticsTracker.getInstance(this).getSalesAddedCount() < 1) {
            showFormTypeDialog();
        }

        descriptionField.setOnFocusChangeListener((v, hasFocus) -> onDescriptionFocusChanged(v, hasFocus));
        titleField.setOnFocusChangeListener((v, hasFocus) -> onTitleFocusChanged(v, hasFocus));
        // The address, city and state fields share one watcher and focus rule; the title and
        // description focus handlers also trigger a lookup, so moving from the address block to
        // either field resolves a pending edit.
        watchAddressField(addressField);
        watchAddressField(cityField);
        watchAddressField(stateField);

        // Focus is requested now and again after 200 ms, so the address field still ends up
        // focused after layout and any start-up dialog have settled.
        addressField.requestFocus();
        Handler handlerTimer = new Handler();
        handlerTimer.postDelayed(() -> focusAddressField(), 200);

        findViewById(R.id.form_layout).setOnClickListener((v) -> onFormClick(v));

        // launcher for selecting multiple photos
        multiImagePicker = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(16), this::addPickedImages);
        // launcher for selecting one photo at a time in a loop until the max is reached
        singleImagePicker = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), this::addImage);

        formRestored = true;
    }

    // sizes the status bar overlay and tracks keyboard visibility
    private WindowInsetsCompat applyWindowInsets(View statusBarOverlay, View v, WindowInsetsCompat windowInsets) {
        // The overlay view is resized to the status bar's top inset each time insets change, since
        // the decor no longer reserves that space.
        int statusBarHeight = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
        ViewGroup.LayoutParams layoutParams = statusBarOverlay.getLayoutParams();
        layoutParams.height = statusBarHeight;
        statusBarOverlay.setLayoutParams(layoutParams);
        boolean imeVisible;
        // A non-zero bottom inset for the IME type means the soft keyboard is showing.
        if (windowInsets.getInsets(WindowInsetsCompat.Type.ime()).bottom > 0) {
            imeVisible = true;
        } else {
            imeVisible = false;
        }
        // The form is saved only when keyboard visibility flips, which usually follows the end of
        // a burst of typing.
        if (keyboardVisible != imeVisible) {
            keyboardVisible = imeVisible;
            saveFormState();
        }
        // Insets are returned unchanged so child views still receive them.
        return windowInsets;
    }

    private void onFormClick(View v) {
        hideKeyboard();
    }

    private void focusAddressField() {
        addressField.requestFocus();
    }

    private void confirmAddress(DialogInterface dialog, int id) {
        // The user accepted the approximate location offered in the verify dialog, so the model
        // resubmits the pending sale.
        viewModel.resubmitSaleAsync();
    }

    private void verifyAddress(String address, DialogInterface dialog, int id) {
        // Runs the geocoder for the address shown in the dialog. suppressDialogs was set true by
        // the GPS path, so a not-found or vague result shows no further dialog from this lookup.
        viewModel.geocodeAddressAsync(address);
    }

    private void watchAddressField(EditText input) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted, so typing one character marks
                // the address as edited. Deletions (count 0) and multi-character replacements such
                // as setText with a longer string do not, which keeps applyGeocodedAddress's own
                // writes from triggering another lookup.
                if (count == 1)
                    addressEdited = true;
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // This replaces any earlier focus listener on the field, so address, city and state all
        // share the focus-loss rule.
        input.setOnFocusChangeListener((v, hasFocus) -> onAddressFocusLost(v, hasFocus));
    }

    // auto-resolve address after field looses focus
    private void onAddressFocusLost(View v, boolean hasFocus) {
        // A lookup starts only when focus leaves one of the three fields after typing; leaving
        // without edits does nothing.
        if (!hasFocus && addressEdited)
            resolveAddress(false);
    }

    // common code for location button and address focus loss, optionally with user dialog to for 1st case
    private void resolveAddress(boolean dialogFirst) {
        String streetAddress = addressField.getText().toString();
        String city = cityField.getText().toString();
        String state = stateField.getText().toString();

        // The mode is recorded before anything else so the geocode result handlers know whether
        // dialogs should be shown for this lookup.
        suppressDialogs = dialogFirst;
        if (!dialogFirst) {

            // check if need to call geocoder
            if (streetAddress.isEmpty() || city.isEmpty() || state.isEmpty() || !addressEdited)
                return;
            String fullAddress = streetAddress + ", " + city + ", " + state;

            // check if same address has already been processed
            if (lastAddress.equals(fullAddress))
                return;

            // store address for later comparison
            lastAddress = buildAddressString();
            // The flag is cleared before the async call so further focus changes do not repeat the
            // lookup while it is pending.
            addressEdited = false;

            viewModel.geocodeAddressAsync(fullAddress);

        } else if (streetAddress.isEmpty()) {

            // show confirm location dialog option
            String message = "Use the address of your current location?";
            new AlertDialog.Builder(this, R.style.Theme_AlertDialog).setTitle("Current Location").setMessage(message).setIcon(ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_dialog_info, getApplicationContext().getTheme())).setPositiveButton("Ok", (dialog, id) -> useCurrentLocation(dialog, id)).setNegativeButton("Cancel", null).setCancelable(true).show();

        } else if (!city.isEmpty() && !state.isEmpty()) {

            // show confirm address dialog option
            String fullAddress = streetAddress + ", " + city + ", " + state;
            new AlertDialog.Builder(this, R.style.Theme_AlertDialog).setTitle("Verify Address").setMessage("Verify the address for " + fullAddress).setIcon(ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_dialog_info, getApplicationContext().getTheme())).setPositiveButton("Verify", (dialog, id) -> verifyAddress(fullAddress, dialog, id)).setNegativeButton("Cancel", null).setCancelable(true).show();

        } else {

            // Missing info
            showErrorDialog("Incomplete Address", "Enter a complete numbered address including city (or county) and state.");
        }
    }

    // full address from the address, city and state fields
    private String buildAddressString() {
        // Joins the live field contents exactly as resolveAddress builds fullAddress, so
        // lastAddress comparisons line up; for example "12 Oak St, Springfield, IL".
        return addressField.getText() + ", " + cityField.getText() + ", " + stateField.getText();
    }

    private void useCurrentLocation(DialogInterface dialog, int id) {
        // True marks a user-requested lookup, unlike the silent start-up lookup in onCreate.
        viewModel.findCurrentAddressAsync(true);
    }

    private void showFormTypeDialog() {
        String message = "Both sellers and shoppers can add sales to the map. Sellers create a full listing with photos / Shoppers map sales from newspapers and websites.";
        // Neutral and positive buttons only check the matching radio button; the category listener
        // then reshapes the form.
        new AlertDialog.Builder(this, R.style.Theme_AlertDialog).setTitle("Form Type").setMessage(message).setIcon(ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_dialog_info, getApplicationContext().getTheme())).setNeutralButton("I am Selling", (dialog, which) -> selectSellerType(dialog, which)).setPositiveButton("I am Shopping", (dialog, which) -> selectShopperType(dialog, which)).setCancelable(true).show();

    }

    private void selectShopperType(DialogInterface dialog, int which) {
        categoryGroup.check(R.id.shopper_radio_button);
    }

    private void selectSellerType(DialogInterface dialog, int which) {
        categoryGroup.check(R.id.seller_radio_button);
    }

    // adds a Chip to the ChipGroup for each item in the categories array
    private void populateKeywordChips() {
        // Chips are added in categories order with no ids set here; collectChipKeywords relies on
        // each chip's child index matching its array index.
        ChipGroup cg = findViewById(R.id.chip_group);
        for (int i = 0; i < categories.length; i++) {
            // Inflated with a null parent and then added to the group, so the group supplies the
            // layout params.
            Chip chip = (Chip) getLayoutInflater().inflate(R.layout.chip_layout, null, false);
            chip.setText(categories[i]);
            chip.setCheckedIconVisible(true);
            cg.addView(chip);
        }
        cg.setOnCheckedStateChangeListener((group, checkedIds) -> onChipGroupChanged(group, checkedIds));
    }

    private static void onChipGroupChanged(ChipGroup group, List<Integer> checkedIds) {

    }

    private void addImage(Uri uri) {
        // Single-picker result, used when one photo slot is left.
        viewModel.addPhoto(uri);
    }

    // back key finishes with result
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press is handled, so a held key does not finish the
        // activity repeatedly; returning true consumes it.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            finishWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar Up arrow goes through the same save-and-return path as the back key.
        if (id == android.R.id.home) {
            finishWithResult();

        } else if (id == R.id.delete_sale_menu_item) {

            new AlertDialog.Builder(this, R.style.Theme_AlertDialog).setTitle("Delete Listing").setMessage("Are you sure you want to delete this listing?").setPositiveButton("Delete", (dialog, which) -> deleteListing(dialog, which)).setNegativeButton("Cancel", (dialog, which) -> doNothing(dialog, which)).setIcon(ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_dialog_info, getApplicationContext().getTheme())).setCancelable(true).show();

        } else if (id == R.id.my_postings_menu_item) {

            // The launcher's callback, onEditListingResult, loads whatever listing uid
            // MyPostingsActivity returns.
            Intent intent = new Intent(this, MyPostingsActivity.class);
            editListingLauncher.launch(intent);

        } else if (id == R.id.reset_menu_item) {
            // Clears fields and photos, then recomputes the default dates; resetForm itself only
            // makes the end date equal the start date.
            resetForm();
            resetDates();

            // reset images
            refreshImageThumbnails();

            // clear saved form
            clearSavedFormState();
        }

        return true;
    }

    private static void doNothing(DialogInterface dialog, int which) {

    }

    private void deleteListing(DialogInterface dialog, int which) {
        // The uid comes from the launch intent, so this only runs where the delete item is
        // visible, which needs that extra. The outcome arrives through onDeleteResult.
        viewModel.deleteSaleAsync(getIntent().getIntExtra("uid", -1));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only city, state and form type are written on pause; the rest of the form is saved on
        // each edit event and by finishWithResult.
        saveCityState();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reopens the picker only when the first requested permission was granted; a denial or
        // empty result leaves the form as it is.
        if (requestCode == photoPermissionRequest && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestMorePhotos();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        ((GlobalAppClass) getApplication()).trackScreen("AddSaleActivity");

    }

    // saves the parms of the sale
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // These two flags survive recreation here and are read back in onCreate after the intent
        // extras.
        savedInstanceState.putBoolean("didAddSale", didAddSale);
        savedInstanceState.putBoolean("didUnlockSub", unlockedSubscription);
        saveCityState();
    }

    // saves or clears the form state and returns the result to the caller
    private void finishWithResult() {
        // An edited listing must not be left as a restorable draft, because the next launch would
        // treat it as a new form; a new form is saved so it can be resumed within 12 hours.
        if (isExistingSale)
            clearSavedFormState();
        else
            saveFormState();

        Intent returnIntent = new Intent();
        returnIntent.putExtra("didAddSale", didAddSale);
        returnIntent.putExtra("didUnlockSub", unlockedSubscription);
        // When hosted inside a parent activity the result is set on the parent so the original
        // caller receives it.
        if (getParent() == null)
            setResult(RESULT_OK, returnIntent);
        else
            getParent().setResult(RESULT_OK, returnIntent);
        this.finish();
    }

    // invokes time picker
    public void showTimePickerDialog(View v) {
        //get an instance of the PopupMenu
        PopupMenu popup = new PopupMenu(this, v);
        //inflate the popup menu from the xml resource
        popup.getMenuInflater().inflate(R.menu.time_menu, popup.getMenu());
        //attach the Menu.OnMenuItemClickListener for handling menu item clicks.
        popup.setOnMenuItemClickListener((item) -> onStartTimeSelected(item));
        popup.show();
    }

    private boolean onStartTimeSelected(MenuItem item) {
        startTimeButton.setText(item.getTitle());
        // Saves the chosen time at once, so a restore within 12 hours keeps it.
        saveFormState();
        return true;
    }

    public void showStartDatePickerDialog(View v) {

        // The picker opens on the current start date's fields; the calendar is UTC, so the values
        // shown are the UTC day.
        int year = startDate.get(Calendar.YEAR);
        int month = startDate.get(Calendar.MONTH);
        int day = startDate.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog picker = new DatePickerDialog(this, startDateListener, year, month, day);

        long now = System.currentTimeMillis();
        // Picks are limited to today through 30 days ahead, matching the 30-day check in
        // submitSale.
        picker.getDatePicker().setMinDate(now);
        picker.getDatePicker().setMaxDate(now + TimeUnit.DAYS.toMillis(30));

        picker.show();
    }

    public void showEndDatePickerDialog(View v) {

        // Same limits as the start picker; the end date is only kept after the start by
        // onStartDateSet and checked again in submitSale.
        int year = endDate.get(Calendar.YEAR);
        int month = endDate.get(Calendar.MONTH);
        int day = endDate.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog picker = new DatePickerDialog(this, endDateListener, year, month, day);

        long now = System.currentTimeMillis();
        picker.getDatePicker().setMinDate(now);
        picker.getDatePicker().setMaxDate(now + TimeUnit.DAYS.toMillis(30));

        picker.show();
    }

    // updates the start date from the picker
    private void onStartDateSet(DatePicker view, int year, int month, int day) {
        // Only year, month and day change; the 08:00 hour from resetDates or populateForm stays.
        startDate.set(Calendar.MONTH, month);
        startDate.set(Calendar.DAY_OF_MONTH, day);
        startDate.set(Calendar.YEAR, year);

        // make sure end date is not before start date
        if (endDate.before(startDate)) {
            endDate.set(Calendar.MONTH, month);
            endDate.set(Calendar.DAY_OF_MONTH, day);
            endDate.set(Calendar.YEAR, year);
        }

        updateDateButtons();
        saveFormState();
    }

    // updates the end date from the picker
    private void onEndDateSet(DatePicker view, int year, int month, int day) {
        // The end date is not checked against the start here; submitSale rejects an end before the
        // start.
        endDate.set(Calendar.MONTH, month);
        endDate.set(Calendar.DAY_OF_MONTH, day);
        endDate.set(Calendar.YEAR, year);

        updateDateButtons();
        saveFormState();
    }

    // shows the end time menu
    public void showETimePickerDialog(View v) {
        //get an instance of the PopupMenu
        PopupMenu popup = new PopupMenu(this, v);
        //inflate the popup menu from the xml resource
        popup.getMenuInflater().inflate(R.menu.etime_menu, popup.getMenu());
        //attach the Menu.OnMenuItemClickListener for handling menu item clicks.
        popup.setOnMenuItemClickListener((item) -> onEndTimeSelected(item));
        popup.show();
    }

    private boolean onEndTimeSelected(MenuItem item) {
        endTimeButton.setText(item.getTitle());
        saveFormState();
        return true;
    }

    private void hideKeyboard() {
        // With nothing focused there is no window token to hide the keyboard from, so the call is
        // skipped.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void updateDateButtons() {

        // The formatter uses UTC like the calendars, so the label shows the same day the pickers
        // set: an abbreviated weekday then unpadded month/day.
        DateFormat formatter = new SimpleDateFormat("E M/d", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        startDateButton.setText(formatter.format(startDate.getTime()));
        endDateButton.setText(formatter.format(endDate.getTime()));
    }


    // sets the start and end dates to the next occurrence of the selected day at 8:00
    private void resetDates() {
        startDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // DAY_OF_WEEK runs from 1 for Sunday, so daysFromSunday is 0 for Sunday through 6 for
        // Saturday.
        int daysFromSunday = (startDate.get(Calendar.DAY_OF_WEEK) - 1);
        // Adding 7 keeps targetDay above daysFromSunday whenever getDay() is between 0 and 6, so
        // abs(...) % 7 equals (getDay() - daysFromSunday) mod 7. Example: on a Wednesday (3) with
        // getDay() returning 6, abs(3 - 13) % 7 = 3, so the start moves three days ahead; a match
        // with today gives 0.
        int targetDay = 7 + MapState.getInstance().getDay();
        int daysUntilNextDay = Math.abs(daysFromSunday - targetDay) % 7;
        startDate.add(Calendar.DATE, daysUntilNextDay);
        // The start is fixed at 08:00 UTC; seconds and milliseconds keep their current values.
        startDate.set(Calendar.HOUR_OF_DAY, 8);
        startDate.set(Calendar.MINUTE, 0);

        endDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // The end starts as an exact copy, so a new sale defaults to a single day.
        endDate.setTime(startDate.getTime());

        updateDateButtons();
    }

    // clears all the field boxes
    private void resetForm() {
        // The model's sale is reset before the views. cityField, stateField and emailField are
        // enabled again because populateForm disables them for listings loaded from the server.
        viewModel.resetSale();
        cityField.setEnabled(true);
        stateField.setEnabled(true);
        emailField.setEnabled(true);

        addressField.setText("");
        ((EditText) findViewById(R.id.title_text)).setText("");
        ((EditText) findViewById(R.id.descriptionTb)).setText("");

        // reset times
        PopupMenu popup = new PopupMenu(this, null);
        popup.getMenuInflater().inflate(R.menu.time_menu, popup.getMenu());
        startTimeButton.setText(popup.getMenu().getItem(0).getTitle());
        popup = new PopupMenu(this, null);
        popup.getMenuInflater().inflate(R.menu.etime_menu, popup.getMenu());
        endTimeButton.setText(popup.getMenu().getItem(0).getTitle());

        // reset calendars
        if (startDate != null && endDate != null)
            endDate.setTime(startDate.getTime());

        // clear keyword chips
        ((ChipGroup) findViewById(R.id.chip_group)).clearCheck();

        // scroll to top of form
        scrollView.post(() -> scrollToTop());

        // reset photo thumbnails
        refreshImageThumbnails();
    }

    // rebuilds the image (size specific) thumbnails
    private void refreshImageThumbnails() {
        LinearLayout images_container = findViewById(R.id.images_container);
        Button add_image_btn = findViewById(R.id.add_image);
        // The container is rebuilt from scratch with the add button kept first, then one thumbnail
        // per model photo in model order.
        images_container.removeAllViews();
        images_container.addView(add_image_btn);

        // The thumbnails are built from a copy of the list, so the model list can change during
        // the loop.
        List<File> photoFiles = new ArrayList<>(viewModel.photoFiles);
        for (File file : photoFiles) {
            addImageThumbnail(images_container, file);
        }

        // toggle add photos hint
        findViewById(R.id.photos_hint).setVisibility(photoFiles.isEmpty() ? View.VISIBLE : View.INVISIBLE);
    }

    // checks if it is possible to upload
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Counts a connection that is still being set up as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }


    // validates the form, then opens the review screen for sellers or confirms the sale for shoppers
    public void submitSale(View view) {

        // check if network error
        if (!isNetworkAvailable()) {
            // The network check comes before the button is disabled, so a missing network does not
            // lock the button.
            showErrorDialog("Form Error", "No network! Please try again...");
            return;
        }

        // disable button for 5 seconds
        view.setEnabled(false);
        Handler handler = new Handler();
        handler.postDelayed(() -> enableView(view), 5000);

        // check the date range
        long beginTimestamp = startDate.getTimeInMillis() / 1000;
        long currentTimestamp = System.currentTimeMillis() / 1000;
        if (beginTimestamp - currentTimestamp > TimeUnit.DAYS.toSeconds(30)) {
            showErrorDialog("Form Error", "Too far in the future");
            return;
        }
        long endTimestamp = endDate.getTimeInMillis() / 1000;
        if (endTimestamp < beginTimestamp) {
            showErrorDialog("Form Error", "Start and end dates are backwards");
            return;
        }
        if (endTimestamp - beginTimestamp >= TimeUnit.DAYS.toSeconds(7)) {
            showErrorDialog("Form Error", "Cannot be longer than 7 days");
            return;
        }
        String address = ((EditText) findViewById(R.id.addressTb)).getText().toString();
        String title = ((EditText) findViewById(R.id.title_text)).getText().toString();
        String description = ((EditText) findViewById(R.id.descriptionTb)).getText().toString();
        String city = ((EditText) findViewById(R.id.cityTb)).getText().toString();
        String state = ((EditText) findViewById(R.id.stateTb)).getText().toString();
        String startTime = startTimeButton.getText().toString();
        String endTime = endTimeButton.getText().toString();

        if (address.isEmpty()) {
            showErrorDialog("Form Error", "Please enter the sale address");
            return;
        }
        if (city.isEmpty()) {
            showErrorDialog("Form Error", "Please enter the city");
            return;
        }
        if (state.isEmpty()) {
            showErrorDialog("Form Error", "Please enter the state");
            return;
        }
        // The default start time from the menu can contain "unknown"; the user must choose a real
        // time or an estimate.
        if (startTime.toLowerCase().contains("unknown")) {
            showErrorDialog("Form Error", "Please enter a start time or provide a reasonable estimate");
            return;
        }
        // Seller path: a real email is needed, the model builds the sale, the draft is updated and
        // the review screen opens.
        if (categoryGroup.getCheckedRadioButtonId() == R.id.seller_radio_button) {
            String email = emailField.getText().toString();
            // Minimal email check: at least 5 characters and an "@".
            if (email.length() < 5 || !email.contains("@")) {
                showErrorDialog("Incomplete Email", "You will be emailed a link to edit or delete this listing.");
                return;
            }

            // createSale gets the note before city and state are added to its address, since they
            // are passed separately; a null toJson() from the result counts as invalid input.
            Note note = buildListingData();
            if (viewModel.createSale(note, city, state, startTime, beginTimestamp, endTimestamp, email).toJson() == null) {
                showErrorDialog("Input Error", "Something went wrong! Check the fields and try again. If the problem continues send an email to support@listings.example for support.");
                return;
            }

            // add email and session id to state so will autofill for next listing
            SharedPreferences pref = this.getSharedPreferences("addsalesstate", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("email", email);
            editor.putString("images", viewModel.pendingSale.activeFileMeta().toString());
            editor.putString("uuid", viewModel.uuid);
            editor.apply();

            // format address like map search address
            note.address += ", " + city + ", " + state;

            Intent intent = new Intent(this, ReviewListingActivity.class);
            intent.putExtra("is_existing_sale", isExistingSale);
            // Zero coordinates are passed; this activity does not supply a location.
            intent.putExtra("lat", 0);
            intent.putExtra("lng", 0);
            String when = SaleDateUtil.formatDateTimeText(beginTimestamp, endTimestamp, startTime, endTime);
            // The formatted date text is added to the description only for the review copy;
            // onReviewListingResult then has the model save its own pending sale.
            note.description += when;
            intent.putExtra("saledata", note);
            reviewListingLauncher.launch(intent);

        } else {
            // Shopper path: the user confirms the address and dates in a dialog before the model
            // prepares the sale.
            Note note = buildListingData();

            // format address like map search address
            note.address += ", " + city + ", " + state;

            if (title.isEmpty())
                note.title = "Yard Sale";
            // The end-time menu's placeholder containing "optional" means no end time, so it is
            // sent as an empty string.
            if (endTime.contains("optional"))
                endTime = "";
            // Copied to an effectively final local because the lambda below cannot capture the
            // reassigned endTime.
            String confirmedEndTime = endTime;
            // Result dialogs are allowed again for this submission even if the last lookup came
            // from the GPS button.
            suppressDialogs = false;

            SimpleDateFormat sdf = new SimpleDateFormat("EEE M/d", Locale.US);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

            // show preview of sale
            String date = sdf.format(startDate.getTimeInMillis());
            if (startDate.getTimeInMillis() != endDate.getTimeInMillis())
                date += " - " + sdf.format(endDate.getTimeInMillis());
            String whenText = date.contains("-") ? "Dates: "+ date : "Date: " + date;

            new AlertDialog.Builder(this, R.style.Theme_AlertDialog)
                    .setTitle("Confirm Details")
                    .setMessage(address + ", " + city + ", " + state + "\n" + whenText)
                    .setIcon(ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_dialog_map, this.getApplicationContext().getTheme()))
                    .setCancelable(true)
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Continue", (dialog, id) -> submitAfterConfirm(note, beginTimestamp, endTimestamp, startTime, confirmedEndTime, dialog, id))
                    .show();
        }

        // hide keyboard
        hideKeyboard();
    }

    private Note buildListingData() {
        String address = ((EditText) findViewById(R.id.addressTb)).getText().toString();
        String title = ((EditText) findViewById(R.id.title_text)).getText().toString();
        String description = ((EditText) findViewById(R.id.descriptionTb)).getText().toString();
        String startTime = startTimeButton.getText().toString();
        String endTime = endTimeButton.getText().toString();

        long beginTimestamp = startDate.getTimeInMillis() / 1000;
        long endTimestamp = endDate.getTimeInMillis() / 1000;

        // A blank title falls back to "Yard Sale".
        if (title.isEmpty())
            title = "Yard Sale";

        // random id in the listing url
        Random rand = new Random();
        // Checked chip keywords are added to the description before SaleDateUtil.beforeSeparator
        // runs, and the result is trimmed.
        description = SaleDateUtil.beforeSeparator(description + collectChipKeywords()).trim();
        // Each call builds a new random id in the listing URL, so two calls for the same form give
        // different URLs.
        String url = "https://listings.example/userlisting.html?id=" + rand.nextInt();

        Note note = new Note();
        note.title = title;
        note.url = url;
        note.address = address;
        note.description = description;
        // The note's timestamp is the start date in seconds, the same unit submitSale checks.
        note.timestamp = startDate.getTimeInMillis() / 1000;
        note.color = markerColor;
        note.createdByMe = true;
        note.tags = new ArrayList<>();
        // Photos travel in the note's tags as local file paths, in model order.
        for (File file : viewModel.photoFiles) {
            note.tags.add(file.getPath());
        }
        return note;
    }

    private void submitAfterConfirm(Note note, long beginTimestamp, long endTimestamp, String startTime, String endTime, DialogInterface dialog, int id) {
        // Hands the confirmed shopper sale to the model; the outcome comes back through
        // onSubmitResult.
        viewModel.prepareSaleAsync(note, beginTimestamp, endTimestamp, startTime, endTime);
    }

    private void useGps(View view) {
        // GPS button: dialog-first mode, where the user confirms before any lookup and later error
        // dialogs are suppressed.
        resolveAddress(true);
    }

    // creates the color filter dropdown and populates it with colors from resources
    private void setupColorSpinner() {
        // The visible button opens the spinner, which shows the colour list; the button's icon
        // shows the chosen marker colour.
        Button button = findViewById(R.id.marker_color);
        button.setOnClickListener((v) -> openColorSpinner(v));

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.keyword_filter_colors, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        colorSpinner = findViewById(R.id.marker_color_spinner);
        colorSpinner.setAdapter(adapter);
        // Starts on the first colour; a spinner normally reports its initial selection, which sets
        // markerColor and the button icon.
        colorSpinner.setSelection(0);
        colorSpinner.setOnItemSelectedListener(new ColorSpinnerListener(button));
    }

    private void openColorSpinner(View v) {
        colorSpinner.performClick();
    }

    /**
     * Maps a spinner position back to a colour name from the same array resource the adapter was
     * built from, so positions line up.
     */
    private class ColorSpinnerListener implements AdapterView.OnItemSelectedListener {

        Button button;

        public ColorSpinnerListener(Button button) {
            this.button = button;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
            if (button == null)
                return;

            String[] items = getResources().getStringArray(R.array.keyword_filter_colors);
            // MapState.colorFromName turns the chosen name into the colour stored on new shopper
            // notes.
            markerColor = MapState.colorFromName(items[position]);
            setColorButton(button, markerColor);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapter) {
        }
    }


    // sets the Color Button to be the same color as the selected item
    private void setColorButton(Button button, int color) {
        // The button shows a marker bitmap in the chosen colour, and the colour is also stored in
        // the button's tag.
        Bitmap btm = MarkerBitmaps.buildMarkerBitmap(this, Color.WHITE, color, false, false, false, ServerSync.getInstance().hasGoogleToken(), false);
        button.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), btm), null, null, null);
        button.setTag(color);
    }

    // Reads values from view to produce a comma separated list of selected keywords
    private String collectChipKeywords() {
        ChipGroup cg = findViewById(R.id.chip_group);
        String keywords = "";
        // Child index i is matched to categories[i] because populateKeywordChips added the chips
        // in array order; the bound check skips any extra child.
        for (int i = 0; i < cg.getChildCount(); i++) {
            Chip chip = (Chip) cg.getChildAt(i);
            if (chip.isChecked() && i < categories.length) {
                if (keywords.length() > 0)
                    keywords += ",";
                // Each keyword gets a leading space and later ones a comma first. For example,
                // checking "toys" and "tools" gives " toys, tools", which buildListingData adds to
                // the description.
                keywords += " " + categories[i];
            }
        }

        return keywords;
    }

    private static void enableView(View view) {
        // Static so the delayed runnable in submitSale captures only the view, not the activity.
        view.setEnabled(true);
    }

    private void onAddImageClick(View v) {
        requestMorePhotos();
    }

    // shows photo picker for additional photos
    private void requestMorePhotos() {

        // check amount left before hitting the limit
        int amount = 16 - viewModel.photoFiles.size();
        if (amount < 1) {
            showImageLimitDialog();
            return;
        }
        if (amount > 1)
            multiImagePicker.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).setMaxItems(amount).build());
        else
            singleImagePicker.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).setMaxItems(amount).build());
    }

    // adds one or more images to the model
    private void addPickedImages(List<Uri> uris) {
        // The picker returns an empty list when nothing was chosen.
        if (uris.isEmpty())
            return;

        for (Uri uri : uris)
            viewModel.addPhoto(uri);
    }

    // saves the sale after the review listing screen returns OK
    private void onReviewListingResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == RESULT_OK) {
            // The review screen returning OK means the user accepted the listing, and the model
            // saves the sale it built in createSale.
            viewModel.saveSale();
        }
    }

    /**
     * Callback for the route-sync screen, whose result is not used.
     */
    private void noOpResult(ActivityResult activityResult) {

    }

    // imports edit listing result
    private void onEditListingResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == RESULT_OK) {

            // if an existing sale was edited then reload activity with new object
            if (activityResult.getData() != null) {
                // An OK result without data changes nothing; with data, the returned uid (-1 when
                // missing) is loaded through the model.
                int listingUID = activityResult.getData().getIntExtra("uid", -1);
                loadListingById(listingUID);
            }
        }
    }

    private void loadListingById(int uid) {
        // The loaded listing comes back through the active-sale observer or the expired-sale
        // observer, which set up edit mode or a new form from it.
        viewModel.loadSale(uid);
    }

    private void onSubmitResult(Boolean success) {
        // Unboxes the LiveData Boolean for handleSubmitResult.
        handleSubmitResult(success);
    }

    // resets the form after a sale was added and shows the result
    private void handleSubmitResult(boolean success) {
        if (success) {
            // On success the draft is gone. The model's current sale is cleared, the form reset,
            // delete hidden, and the category layout reapplied because resetForm does not touch
            // it.
            didAddSale = true;
            salesCreated++;
            viewModel.currentSale = null;
            resetForm();
            if (menu != null)
                menu.findItem(R.id.delete_sale_menu_item).setVisible(false);
            if (categoryGroup.getCheckedRadioButtonId() == R.id.seller_radio_button) {
                // populateForm sets the title "Update Listing", so an edit shows the "updated"
                // text and a new listing the "posted" text.
                showPostedDialog(getTitle().equals("Update Listing"));
            } else {
                String message;
                // The countdown runs only for users with no subscription access, on a first-sale
                // session, and when MapState sets a target above zero.
                if (!SubscriptionManager.hasAnyAccess() && showUnlockHint && MapState.getInstance().addSalesToUnlock > 0) {
                    // count down the sales left before advanced features are unlocked
                    int remaining = MapState.getInstance().addSalesToUnlock - salesCreated;
                    if (remaining > 1) {
                        message = "Add " + remaining + " more sales to unlock advanced features...";
                    } else if (remaining == 1) {
                        message = "Add 1 more sale to unlock advanced features...";
                    } else if (remaining == 0) {
                        SubscriptionManager.grantTrialHours(this, 144.0);
                        unlockedSubscription = true;
                        Bundle bundle = new Bundle();
                        bundle.putInt("value", 1);
                        FirebaseAnalytics.getInstance(GlobalAppClass.getAppContext()).logEvent("contribute_reward", bundle);
                        message = "Advanced features are unlocked for one week!";
                    } else {
                        message = "";
                    }
                } else {
                    message = "";
                }
                showInfoDialogWithOk("Sale Added!", message, false);
            }
            updateFormForCategory(categoryGroup.getCheckedRadioButtonId());
            // The saved draft is cleared after a successful add so the next open starts empty,
            // keeping city, state and email.
            clearSavedFormState();
            DrivingEvent event = new DrivingEvent();
            event.setSaleAdded(true);
            event.setSubscriptionUnlocked(unlockedSubscription);
            // Other screens learn through EventBus that a sale was added and whether this session
            // unlocked the trial.
            EventBus.getDefault().post(event);
        } else {
            showErrorDialog("Server Error", "Could not add sale.");
        }
    }

    // clears the form state and closes the activity after the sale is deleted
    private void onDeleteResult(Boolean success) {
        // Success closes the screen with a "deleted" result; failure keeps the form open with an
        // error.
        if (success)
            finishAfterDeleteOnUiThread();
        else
            showErrorDialog("Server Error", "Could not delete listing.");
    }

    private void finishAfterDeleteOnUiThread() {
        // finishAfterDelete is posted to the UI thread because it sets the result and finishes the
        // activity.
        runOnUiThread(() -> finishAfterDelete());
    }

    private void finishAfterDelete() {
        // The deleted listing must not come back as a draft on the next launch.
        clearSavedFormState();
        Intent resultIntent = new Intent();
        resultIntent.putExtra("deleted", true);
        this.setResult(RESULT_OK, resultIntent);
        this.finish();
    }

    private void showErrorDialog(String title, String message) {
        new AlertDialog.Builder(this, R.style.Theme_AlertDialog).setTitle(title).setMessage(message).setIcon(ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_dialog_alert, this.getApplicationContext().getTheme())).setCancelable(true).show();
    }

    private void showAddressNotFound() {
        // Suppressed for GPS-button lookups, which have their own dialog flow.
        if (suppressDialogs)
            return;

        new AlertDialog.Builder(this, R.style.Theme_AlertDialog).setTitle("Address Not Found").setMessage("An exact address could not be found.\n- Use complete road names (with Rd, Ave, St, etc)\n" + "- Include numbered address if available\n- Cross streets are accepted (i.e. \"maple rd & oak st\")").setIcon(ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_dialog_alert, this.getApplicationContext().getTheme())).setCancelable(true).setPositiveButton("OK", (dialog, which) -> dismissAddressNotFound(dialog, which)).show();
        // The field error stays until the user edits the field.
        addressField.setError("Address not found");
    }

    private static void dismissAddressNotFound(DialogInterface dialog, int which) {
    }

    private void showVagueAddress() {
        if (suppressDialogs)
            return;

        new AlertDialog.Builder(this, R.style.Theme_AlertDialog).setTitle("Vague Address").setMessage("An exact address could not be found. Use complete road names (with Rd, Ave, St, etc) and include numbered address if available.").setIcon(ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_dialog_alert, this.getApplicationContext().getTheme())).setCancelable(true).setPositiveButton("OK", (dialog, which) -> onVagueAddressOk(dialog, which)).show();
    }

    private void onVagueAddressOk(DialogInterface dialog, int which) {
        // Focus returns to the address, then the scroll is posted so it uses the field's laid-out
        // top position.
        addressField.requestFocus();
        scrollView.post(() -> scrollToAddress());
    }

    private void scrollToAddress() {
        scrollView.smoothScrollTo(0, addressField.getTop());
    }

    private void onTitleFocusChanged(View v, boolean hasFocus) {
        // auto-resolve address
        if (hasFocus && addressEdited)
            resolveAddress(false);
    }

    private void onDescriptionFocusChanged(View v, boolean hasFocus) {
        // Description focus switches the touch handling between the text box and the form, and the
        // draft is saved on every focus change.
        setScrollLocked(hasFocus);
        saveFormState();

        // auto-resolve address
        if (hasFocus && addressEdited)
            resolveAddress(false);
    }

    // saves city, state and form type
    private void saveCityState() {
        SharedPreferences pref = this.getSharedPreferences("addsalesstate", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("city", cityField.getText().toString());
        editor.putString("state", stateField.getText().toString());
        // The form type is stored so onCreate can check the same radio button next time.
        editor.putBoolean("isShopper", categoryGroup.getCheckedRadioButtonId() == R.id.shopper_radio_button);
        editor.apply();
    }

    // shows an error message from the view model
    private void showErrorMessage(String message) {
        showErrorDialog("Error", message);
    }

    /**
     * Observer for geocode failures; the Void payload carries nothing.
     */
    private void onAddressNotFound(Void v) {
        showAddressNotFound();
    }

    private void onAddressVague(Void v) {
        showVagueAddress();
    }


    private void onAddressResolved(Address address) {
        applyGeocodedAddress(address);
    }


    // sets address if available, or shows dialog with details if not
    private void applyGeocodedAddress(Address addr) {
        // A null address from the model means the lookup found nothing.
        if (addr == null) {
            showAddressNotFound();
            return;
        }

        // vague address if there is no house number
        if (addr.getSubThoroughfare() == null) {
            showVagueAddress();
            return;
        }

        // With a house number, the field is overwritten with "number street". The "Address Found"
        // dialog appears only if the user had typed an address and dialogs are not suppressed.
        if (!addr.getSubThoroughfare().isEmpty()) {
            String name = addr.getAddressLine(0);
            if (!addressField.getText().toString().isEmpty() && !suppressDialogs)
                showInfoDialog("Address Found", name);

            String address = addr.getSubThoroughfare() + " " + addr.getThoroughfare();
            addressField.setText(address);
        }
        // City and state are filled even when the house number is empty. The state goes through
        // AddressLookup.toStateCode before it is shown.
        cityField.setText(addr.getLocality());
        stateField.setText(AddressLookup.toStateCode(addr.getAdminArea()));
        // The field text is recorded as the resolved address, so the next focus change does not
        // send the same text to the geocoder again.
        lastAddress = buildAddressString();
        saveCityState();
    }

    private void onCloseConfirmed(DialogInterface dialog, int id) {
        // Used only by the OK button of info dialogs that ask for one; it leaves through the
        // normal save-and-return path.
        finishWithResult();
    }

    private void showInfoDialog(String title, String message) {
        // No OK button is added, so the dialog is closed by tapping outside or pressing back.
        showInfoDialogWithOk(title, message, false);
    }

    private void showInfoDialogWithOk(String title, String message, boolean showOk) {
        AlertDialog.Builder dlgbtn = new AlertDialog.Builder(this, R.style.Theme_AlertDialog).setTitle(title).setMessage(message).setIcon(ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_dialog_info, this.getApplicationContext().getTheme())).setCancelable(true);
        if (showOk) {
            dlgbtn.setPositiveButton("OK", (dialog, id) -> onCloseConfirmed(dialog, id));
        }
        dlgbtn.show();
    }

    private void showNewListingDialog() {
        String message = "Verify the sale details and then select Post Sale to publish your new listing.";
        new AlertDialog.Builder(this, R.style.Theme_AlertDialog).setTitle("New Listing").setMessage(message).setCancelable(true).setPositiveButton("OK", null).show();
    }

    private void showImageLimitDialog() {
        String message = "The photo limit (16) has been reached. Remove some photos to continue.";
        AlertDialog.Builder dlgbtn = new AlertDialog.Builder(this, R.style.Theme_AlertDialog).setTitle("Image Limit").setMessage(message).setCancelable(true).setPositiveButton("OK", null);
        dlgbtn.show();
    }


    private void saveFormState() {
        // Ignores calls made during onCreate, before the saved form has been read back.
        if (!formRestored)
            return;

        SharedPreferences pref = this.getSharedPreferences("addsalesstate", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("description", descriptionField.getText().toString());
        editor.putString("address", addressField.getText().toString());
        editor.putString("title", titleField.getText().toString());
        // Dates are stored in seconds; onCreate multiplies them by 1000 when restoring.
        editor.putLong("calendarStart", startDate.getTimeInMillis() / 1000L);
        editor.putLong("calendarEnd", endDate.getTimeInMillis() / 1000L);
        editor.putString("time", startTimeButton.getText().toString());
        editor.putString("email", emailField.getText().toString());
        // The save time is in milliseconds and is compared with the 12-hour window in onCreate.
        editor.putLong("saveFormTime", System.currentTimeMillis());
        editor.apply();
    }

    /**
     * Removes draft fields, photo metadata and the uuid. City, state, email, form type and save
     * time remain, and with "address" gone onCreate skips the restore.
     */
    private void clearSavedFormState() {
        SharedPreferences pref = this.getSharedPreferences("addsalesstate", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("address");
        editor.remove("title");
        editor.remove("description");
        editor.remove("images");
        editor.remove("uuid");
        editor.remove("calendarStart");
        editor.remove("calendarEnd");
        editor.remove("time");
        editor.apply();
    }

    private void showPostedDialog(boolean isUpdate) {
        // The same isUpdate flag decides whether OK shows the My Postings hint.
        String msg = isUpdate ? "Your sale has been updated." : "Your sale is now posted!";
        AlertDialog.Builder dlg = new AlertDialog.Builder(this, R.style.Theme_AlertDialog).setTitle("Sale Listing").setMessage(msg).setIcon(ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_dialog_info, this.getApplicationContext().getTheme())).setCancelable(true).setPositiveButton("OK", (dialog, id) -> onPostedDialogOk(isUpdate, dialog, id));
        dlg.show();
    }

    private void onPostedDialogOk(boolean isUpdate, DialogInterface dialog, int id) {
        // Only a first posting shows the hint; updates were opened from My Postings already.
        if (!isUpdate)
            showMyPostingsHint();
    }

    private void showMyPostingsHint() {
        Toolbar myToolbar = findViewById(R.id.addsale_toolbar);
        // Highlights the My Postings toolbar item with a ShowcaseView overlay; the overlay's own
        // button is hidden and a touch outside closes it.
        ToolbarItemTarget target = new ToolbarItemTarget(myToolbar, R.id.my_postings_menu_item);
        try {
            new ShowcaseView.Builder(this).withMaterialShowcase().setTarget(target).setStyle(R.style.CustomShowcaseView).setContentTitle("Access Your Listings").setContentText("Your active and expired listings can be found here.").hideOnTouchOutside().build().hideButton();
        } catch (Exception e) {
        }
    }

    // sets up a new listing from an existing sale
    private void onNewSaleRequested(SaleReport sale) {
        // Observer for an expired listing: the form is filled from it as a new listing rather than
        // an edit.
        setupNewSaleForm(sale);
    }

    // shows create new listing dialog, sets listing details, dates, button text and title
    private void setupNewSaleForm(SaleReport sale) {
        // populateForm sets an update title and listing dates, so this method overrides them
        // afterwards. resetDates discards the old dates, and the title and button text are set
        // back to the new-listing values that showPostedDialog relies on.
        showNewListingDialog();
        populateForm(sale, false);
        resetDates(); // don't pre-set dates / times for new listing
        ((Button) findViewById(R.id.button_send)).setText("Continue");
        setTitle("List Your Sale");
        if (menu != null)
            menu.findItem(R.id.delete_sale_menu_item).setVisible(false);
    }

    // loads an existing listing into the form for editing
    private void loadListingForEdit(SaleReport sale) {
        populateForm(sale, true);
    }

    // sets values from expired / active sale object into new add sale form
    private void populateForm(SaleReport sale, boolean isExisting) {
        // The seller category is forced and every radio button disabled, so a loaded listing
        // cannot be switched to the shopper form; setTitle marks it as an update.
        isExistingSale = isExisting;

        // force seller type
        categoryGroup.check(R.id.seller_radio_button);
        setTitle("Update Listing");
        for (int i = 0; i < categoryGroup.getChildCount(); i++) {
            View view = categoryGroup.getChildAt(i);
            view.setEnabled(false);
        }

        if (menu != null) {
            menu.findItem(R.id.delete_sale_menu_item).setVisible(isExisting); // show delete option for existing listing
            menu.findItem(R.id.reset_menu_item).setVisible(false); // hide reset
        }

        // populate form from sale
        addressField.setText(sale.address);
        titleField.setText(sale.title);
        // SaleDateUtil.beforeSeparator is applied to the stored description before it is shown for
        // editing.
        descriptionField.setText(SaleDateUtil.beforeSeparator(sale.description));
        ((EditText) findViewById(R.id.email)).setText(sale.email);
        startTimeButton.setText(sale.time);

        // populate day fields from sale
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(sale.minDate * 1000L);
        cal.set(Calendar.HOUR_OF_DAY, 8);
        cal.set(Calendar.MINUTE, 0);
        startDate.setTime(cal.getTime());
        startDate.set(Calendar.HOUR_OF_DAY, 8);

        cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTimeInMillis(sale.maxDate * 1000L);
        cal.set(Calendar.HOUR_OF_DAY, 8);
        cal.set(Calendar.MINUTE, 0);
        endDate.setTime(cal.getTime());
        endDate.set(Calendar.HOUR_OF_DAY, 8);

        updateDateButtons();

        // lock city, state and email
        cityField.setEnabled(false);
        stateField.setEnabled(false);

        emailField.setEnabled(false);
    }

    // listener for learn more feature button click
    public void learnMoreClick(View v) {
        int selected = categoryGroup.getCheckedRadioButtonId();
        // Sellers get a web page, shoppers the route-sync screen; the latter goes through a
        // launcher whose result is ignored.
        if (selected == R.id.seller_radio_button) {
            Intent intent = new Intent(this, WebPageActivity.class);
            intent.putExtra("title", "Neighborhood Sales");
            intent.putExtra("url", "https://listings.example/blogit/?page_id=616");
            startActivity(intent);
        } else if (selected == R.id.shopper_radio_button) {
            Intent intent = new Intent(this, RouteSyncActivity.class);
            routeSyncLauncher.launch(intent);
        }
    }

    // updates form text according to category
    private void onCategoryChanged(RadioGroup group, int checkedId) {
        // Runs for the user's choices, the form-type dialog and onCreate's initial check alike.
        updateFormForCategory(checkedId);
    }

    // sets the form text according ot the category
    private void updateFormForCategory(int id) {
        TextView titleLabel = findViewById(R.id.add_sale_title_label);
        EditText descriptionBox = findViewById((R.id.descriptionTb));
        ViewGroup photoControl = findViewById(R.id.photo_control);
        ViewGroup markerControl = findViewById(R.id.marker_control);
        Button mainButton = findViewById(R.id.button_send);
        // Seller layout: photos, email and a single start time, with keywords and the marker
        // colour hidden.
        if (id == R.id.seller_radio_button) {
            titleLabel.setText("Create your yard sale listing! Add photos and edit your listing anytime.");
            descriptionBox.setHint("Description");
            markerControl.setVisibility(View.GONE);
            photoControl.setVisibility(View.VISIBLE);
            endTimeButton.setVisibility(View.INVISIBLE);
            findViewById(R.id.etime_label).setVisibility(View.INVISIBLE);
            emailField.setVisibility(View.VISIBLE);
            mainButton.setText("Continue");
            setTitle("List Your Sale");
            chipGroup.setVisibility(View.GONE);
            learnMoreText.setText("Hosting a neighborhood sale? Listings Hub has free tools to make your event a success!");

        } else if (id == R.id.shopper_radio_button) {
            titleLabel.setText("Map sale from other sources like newspapers, social media, and other websites");
            descriptionBox.setHint("Description (Optional)");
            photoControl.setVisibility(View.GONE);
            endTimeButton.setVisibility(View.VISIBLE);
            findViewById(R.id.etime_label).setVisibility(View.VISIBLE);
            emailField.setVisibility(View.GONE);
            markerControl.setVisibility(View.VISIBLE);
            mainButton.setText("Add Sale");
            setTitle("Add Sales");
            chipGroup.setVisibility(View.VISIBLE);
            learnMoreText.setText("Add and manage sales you add from any mobile or desktop device signed into the same account.");
        }


        // The menu may not exist yet on the first call from onCreate; onCreateOptionsMenu then
        // applies the same visibility rule.
        if (menu != null) {
            menu.findItem(R.id.my_postings_menu_item).setVisible(id == R.id.seller_radio_button);
        }
    }

    private void addImageThumbnail(LinearLayout images_container, File file) {
        // Square thumbnails 100 dp wide with a start margin of one sixteenth; for example, 200 px
        // at density 2 gives a 12 px margin after integer division.
        int sz = (int) MapState.dpToPx(100, this);

        // create thumbnail and add to layout
        ImageView image = new ImageView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(sz, sz);
        layoutParams.setMarginStart(sz / 16);
        image.setLayoutParams(layoutParams);
        // Each thumbnail decodes its full file into a bitmap, which the image view then scales
        // inside the square.
        image.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        images_container.addView(image);

        // Tapping any thumbnail opens the reorder screen for all photos.
        image.setOnClickListener((view) -> openReorderImages(view));

        // A long press asks to remove that file; returning true from the dialog helper consumes
        // the press so no click follows.
        image.setOnLongClickListener((view) -> showRemovePhotoDialog(file, view));
    }

    // opens edit gallery screen with reorder option
    private void openReorderImages(View v) {
        // The model's current photo paths, in order, go to ReorderImagesActivity; its result comes
        // back through onActivityResult with the reorder request code.
        ArrayList<String> mediaIds = viewModel.getPhotoPaths();

        Intent intent = new Intent(this, ReorderImagesActivity.class);
        intent.putStringArrayListExtra("images", mediaIds);

        startActivityForResult(intent, reorderImagesRequest);
    }

    private boolean showRemovePhotoDialog(File file, View view) {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this, R.style.Theme_AlertDialog).setTitle("Remove").setMessage("Do you want to remove this photo?").setCancelable(true).setPositiveButton("Yes", (dialog, id) -> removeImage(file, dialog, id)).setNegativeButton("No", (dialog, id) -> dismissDialog(dialog, id));
        dlg.show();
        return true;
    }

    // adds the selected images that exist on disk to the model
    private void addSelectedImages(ArrayList<String> paths) {
        // Runs off the main thread, called from onActivityResult; paths with no file on disk are
        // skipped.
        for (String path : paths) {
            File file = new File(path);
            if (file.exists())
                viewModel.addPhotoFile(file);
        }
    }

    private void onImagesUpdated(Void v) {
        // Observer for media changes; the thumbnails and saved photo metadata are refreshed
        // together.
        saveImagesState();
    }

    // saves photo order list and ids to preferences
    private void saveImagesState() {
        refreshImageThumbnails();
        SharedPreferences pref = this.getSharedPreferences("addsalesstate", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // The model's media JSON and uuid are what onCreate passes back to setMediaList when
        // restoring a draft.
        editor.putString("images", viewModel.mediaJson.toString());
        editor.putString("uuid", viewModel.uuid);
        editor.apply();
    }

    // removes the image and refreshes the thumbnails
    private void removeImage(File file, DialogInterface dialog, int id) {
        // The file is removed from the model's list and through removePhoto, like a deletion from
        // the reorder screen, then the thumbnails are rebuilt.
        viewModel.photoFiles.remove(file);
        viewModel.removePhoto(file.getPath());
        refreshImageThumbnails();
        dialog.dismiss();
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }

    /**
     * Observer for an approximate geocode result; the string is the location the pin will use.
     */
    private void onVerifyAddressRequested(String fullAddress) {
        showVerifyAddressDialog(fullAddress);
    }

    private void showVerifyAddressDialog(String fullAddress) {
        // Suppressed for GPS-button lookups. Otherwise Continue resubmits the sale at the
        // approximate location and Cancel returns to the address field.
        if (suppressDialogs)
            return;

        String message = "The entered address \"" + addressField.getText() + "\" appears vague or inaccurate. The sale will marked with a warning ⚠️ and the pin will be located near: \n\n" + fullAddress;
        AlertDialog.Builder dlg = new AlertDialog.Builder(this, R.style.Theme_AlertDialog).setTitle("Verify Address").setMessage(message).setIcon(ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_dialog_alert, getApplicationContext().getTheme())).setCancelable(true).setPositiveButton("Continue", (dialog, id) -> confirmAddress(dialog, id)).setNegativeButton("Cancel", (dialog, id) -> focusAddressOnCancel(dialog, id));
        dlg.show();
    }

    private void focusAddressOnCancel(DialogInterface dialog, int id) {
        addressField.requestFocus();
    }
}
