/*
 * Robolectric tests that drive the sale-posting flows end to end. Each test taps through the map,
 * the menus, the dialogs and the forms the way a user would. It then checks the requests
 * StandInServer recorded, the rows in the app's database, and what the map and dialogs show. setUp
 * clears the shared singletons, statics, server and database before every test and points the
 * device's location and geocoder at one Springfield address, so no test depends on another having
 * run first. The private helpers each carry out one user step and mostly wait with
 * AppHost.idleUntil for background work to land before they return.
 */
package com.telvono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.analytics.AddressLookup;
import app.analytics.AnalyticsTracker;
import app.analytics.UsageMetrics;
import app.sales.SaleReport;
import app.ui.MapState;
import app.ui.SaleListing;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import standin.StandInServer;
import subscription.SubscriptionManager;

/**
 * NATIVE graphics mode lets photo() create and compress a real bitmap, so the picked photo is an
 * actual JPEG file that the app can read and upload.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PostSaleTest {
    /**
     * The map activity a test launches. tapAddButton, tip, openFormFromMap and awaitMarker all
     * read it, so a test must set it before calling any of them.
     */
    private Activity map;

    /**
     * Runs before each test. Singletons and statics outlive a single test in one JVM, so each of
     * them is put back to a known starting value here.
     */
    @Before
    public void setUp() throws Exception {
        AppHost.boot();
        StandInServer.reset();
        MapState.getInstance().sales.clear();
        MapState.getInstance().addSalesToUnlock = -1;   // until the map's feed sets the server's count
        // A static count on the form class; resetting it keeps a count left by an earlier test out
        // of this one.
        ReflectionHelpers.setStaticField(AddSaleActivity.class, "salesCreated", 0);
        ReflectionHelpers.setStaticField(AnalyticsTracker.class, "instance", null);   // holds an earlier test's prefs
        // clearAllTables is a database call, so it goes through offMain rather than the main
        // thread.
        offMain(() -> MapState.getInstance().getDatabase().clearAllTables());
        // openForm waits for the city field to be filled from this location. Unless a test calls
        // geocodeTo again, every address lookup then returns 12 Oak St at 39.781, -89.651.
        AppHost.setLocation(39.78, -89.65);
        geocodeTo("12", "Oak St", 39.781, -89.651);
    }

    @After
    public void tearDown() {
        // Closes the activities opened through AppHost so that one test's screens are not still
        // open in the next.
        AppHost.closeAll();
    }

    @Test
    public void sellerListingWithPhotoIsPostedAndAppearsOnTheMap() throws Exception {
        map = AppHost.launch(AppHost.launcherIntent());
        // Passing true makes openFormFromMap also check the route: first the contribute page, then
        // a form intent with no extras.
        AddSaleActivity form = openFormFromMap(true);
        answerFormType("I am Selling");

        // The add-image button starts a picker for a result; answering it with the JPEG from
        // photo() plays the part of a gallery pick.
        form.findViewById(R.id.add_image).performClick();
        Intent picker = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo()));
        // The form keeps its image list as JSON in the addsalesstate preferences. Waiting for a
        // progress of 100 makes sure the upload has finished before the listing is sent, so the
        // listing can name the file.
        assertTrue(AppHost.idleUntil(() -> form.getSharedPreferences("addsalesstate", 0).getString("images", "").contains("\"progress\":100")));
        fill(form, "12 Oak St", "Garage sale", "Tools and toys");
        ((EditText) form.findViewById(R.id.email)).setText("me@example.com");

        // Send does not post straight away: it opens the review screen, and the post and the "now
        // posted" dialog come only after Confirm.
        form.findViewById(R.id.button_send).performClick();
        confirmReview(form);
        assertEquals("Your sale is now posted!", message(latestDialog()));

        // The media upload and the listing are two separate requests. request() returns the first
        // recorded call to each path.
        StandInServer.Request media = request("POST", "/postingnewmedia.php");
        JSONObject posted = new JSONObject(request("POST", "/postingnew.php").body);
        assertEquals("backend.example", media.host);
        assertEquals("Garage sale", posted.getString("title"));
        assertTrue(posted.getString("description").startsWith("Tools and toys"));
        // 8:00 AM is the entry that fill() picked from the time popup.
        assertEquals("8:00 AM", posted.getString("time"));
        assertEquals("me@example.com", posted.getString("email"));
        assertEquals("android", posted.getString("platform"));
        // The address is the geocoder's full line set in setUp, not the shorter text that was
        // typed.
        assertEquals("12 Oak St, Springfield, IL 62701, USA", posted.getString("address"));
        assertEquals(39.781, posted.getDouble("lat"), 1e-9);
        // The listing and its media are tied together by one uuid. The multipart media body
        // carries a uuid field and the same file name that the listing's fileMeta lists.
        String uuid = posted.getString("uuid");
        String file = posted.getJSONArray("fileMeta").getJSONObject(0).getString("filename");
        assertTrue(media.body.contains("name=\"uuid\"") && media.body.contains(uuid));
        assertTrue(media.body.contains("filename=\"" + file + "\""));

        // The device keeps its own row for the posting. The note must be non-empty because the
        // delete test later sends it as the server id.
        SaleReport row = postings().get(0);
        assertEquals("Garage sale", row.title);
        assertEquals(uuid, row.uuid);
        assertEquals("me@example.com", row.email);
        assertTrue(row.note != null && !row.note.isEmpty());

        // The marker's id is the key into MapState.sales. The shown listing's tags hold the
        // photo's public URL, built from the uuid and the file name.
        Marker marker = awaitMarker("Garage sale");
        SaleListing shown = (SaleListing) MapState.getInstance().sales.get(marker.getId());
        assertEquals(Collections.singletonList("https://s3.us-east-2.amazonaws.com/listings.example/" + uuid + "/" + file), shown.data.tags);
    }

    @Test
    public void shopperSalesUnlockTheWeekAfterTheServersCount() throws Exception {
        map = AppHost.launch(AppHost.launcherIntent());
        // Polls until the map's feed replaces the -1 from setUp with the server's count, which is
        // 3 in this setup.
        AppHost.idleUntil(() -> MapState.getInstance().addSalesToUnlock > 0);
        assertEquals(3, MapState.getInstance().addSalesToUnlock);
        assertEquals("Add Sale Addresses", tipTitle());   // no sales here yet: the add button's tip offers the unlock
        assertTrue(tip("textString").startsWith("Help make the most complete map possible!\n\n"));
        // On the first tap both extras must be present and false. The default of true makes the
        // assertion fail if either extra is missing.
        Intent add = tapAddButton();
        assertFalse(add.getBooleanExtra("didAddSale", true) || add.getBooleanExtra("didUnlockSub", true));
        // The form is built by hand from the tapped intent, not through openFormFromMap. That
        // keeps its controller, so the test can recreate it and send its result back to the map
        // later.
        ActivityController<AddSaleActivity> controller = AppHost.track(Robolectric.buildActivity(AddSaleActivity.class, add));
        AddSaleActivity form = openForm(controller);
        answerFormType("I am Shopping");
        assertFalse(SubscriptionManager.hasOneWeekAccess());

        // The countdown goes 3 to 2 to 1 to unlocked. After the first sale the message says 2
        // more, after the second it says 1 more, and the third grants the one-week access.
        assertEquals("Add 2 more sales to unlock advanced features...", addShopperSale(form, "40 Pine Ave"));
        // All three shopper sales go to this path, and request() returns the first match, so these
        // checks read the 40 Pine Ave sale.
        JSONObject sale = new JSONObject(request("POST", "/postingusersale.php").body);
        assertEquals("app.example", request("POST", "/postingusersale.php").host);
        assertEquals("40 Pine Ave, Springfield, IL 62701, USA", sale.getString("address"));
        assertEquals("Moving sale", sale.getString("title"));
        assertTrue(sale.getString("description").startsWith("Furniture"));
        assertEquals(39.781, sale.getDouble("lat"), 1e-9);
        // returnIdForDay must equal the map's current day.
        assertEquals(MapState.getInstance().getDay(), sale.getInt("returnIdForDay"));
        assertFalse(sale.getBoolean("inaccurate"));
        assertTrue(sale.getString("url").startsWith("https://listings.example/userlisting.html?id="));
        assertFalse(SubscriptionManager.hasOneWeekAccess());

        assertEquals("Add 1 more sale to unlock advanced features...", addShopperSale(form, "41 Pine Ave"));
        assertFalse(SubscriptionManager.hasOneWeekAccess());
        assertEquals("Advanced features are unlocked for one week!", addShopperSale(form, "42 Pine Ave"));
        assertTrue(SubscriptionManager.hasOneWeekAccess());
        assertTrue(SubscriptionManager.hasAnyAccess());

        form = controller.recreate().get();   // the device is turned before the user leaves
        shadowOf(form).clickMenuItem(android.R.id.home);   // back to the map with the form's result
        shadowOf(map).receiveResult(add, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        // Once the result has reached the map, the tip over it is the Advanced Features one
        // instead of the unlock offer checked earlier.
        assertEquals("Advanced Features", tipTitle());
        awaitMarker("Moving sale");
        add = tapAddButton();   // the next form is told what the last one did
        assertTrue(add.getBooleanExtra("didAddSale", false) && add.getBooleanExtra("didUnlockSub", false));
        // tapAddButton was called twice in this test, so the tap metric read through a new
        // UsageMetrics is 2.
        assertEquals(2, new UsageMetrics(map).getAddSaleHereTaps());
    }

    @Test
    public void subscriberGetsNoUnlockCountdown() throws Exception {
        // The server is told this code grants a subscription. The deep link into
        // SplashScreenActivity carries the code when the app starts.
        StandInServer.registerCoupon("SPRING24", "subscription");
        map = AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/coupon?code=SPRING24"))
                .setClassName("com.telvono", SplashScreenActivity.class.getName()));
        AppHost.idleUntil(() -> MapState.getInstance().addSalesToUnlock > 0);
        assertTrue(SubscriptionManager.hasAnyAccess());
        AddSaleActivity form = openFormFromMap(false);
        answerFormType("I am Shopping");

        // With access already held, the Sale Added dialog's message is empty and no one-week grant
        // follows.
        assertEquals("", addShopperSale(form, "40 Pine Ave"));
        assertFalse(SubscriptionManager.hasOneWeekAccess());
    }

    @Test
    public void myPostingsReturnsTheTappedListingForEditAndDeleteRemovesIt() throws Exception {
        map = AppHost.launch(AppHost.launcherIntent());
        AddSaleActivity form = openFormFromMap(false);
        answerFormType("I am Selling");
        fill(form, "12 Oak St", "Estate sale", "China");
        ((EditText) form.findViewById(R.id.email)).setText("me@example.com");
        form.findViewById(R.id.button_send).performClick();
        confirmReview(form);
        // Dismisses the "now posted" dialog before going on.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SaleReport row = postings().get(0);
        // served() reads the whole feed, so a contains check on the title shows whether the
        // listing is live.
        assertTrue(served().contains("Estate sale"));

        shadowOf(form).clickMenuItem(R.id.my_postings_menu_item);
        Intent mine = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MyPostingsActivity.class.getName(), mine.getComponent().getClassName());
        // Robolectric only records started activities, so My Postings is built by hand from the
        // captured intent.
        MyPostingsActivity postings = AppHost.track(Robolectric.buildActivity(MyPostingsActivity.class, mine)).setup().get();
        ListView list = postings.findViewById(R.id.my_postings_list);
        assertTrue(AppHost.idleUntil(() -> list.getAdapter() != null));
        assertEquals(1, list.getAdapter().getCount());
        View item = list.getAdapter().getView(0, null, list);
        assertEquals("Estate sale", ((TextView) item.findViewById(R.id.myposting_title)).getText().toString());
        // The row shows a shorter address than the posted one, ending at the state with no ZIP or
        // country.
        assertEquals("12 Oak St, Springfield, IL", ((TextView) item.findViewById(R.id.myposting_address)).getText().toString());
        String date = ((TextView) item.findViewById(R.id.myposting_date)).getText().toString();
        assertFalse(date, date.contains(" - "));   // a one-day sale shows one date
        // Tapping a row finishes the list and returns that row's database id as uid.
        list.performItemClick(item, 0, 0);
        assertTrue(postings.isFinishing());
        Intent picked = shadowOf(postings).getResultIntent();
        assertEquals(row.rowId, picked.getIntExtra("uid", -1));

        // Passing the list's result back to the form makes it load that listing and retitle itself
        // for editing.
        shadowOf(form).receiveResult(mine, Activity.RESULT_OK, picked);
        assertTrue(AppHost.idleUntil(() -> "Update Listing".contentEquals(form.getTitle())));
        assertEquals("Estate sale", ((EditText) form.findViewById(R.id.title_text)).getText().toString());
        assertEquals("me@example.com", ((EditText) form.findViewById(R.id.email)).getText().toString());

        // Delete asks for confirmation. On success the form sends a GET whose id is the row's
        // note, finishes with deleted set, and the listing leaves the feed.
        shadowOf(form).clickMenuItem(R.id.delete_sale_menu_item);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.idleUntil(form::isFinishing));
        assertTrue(shadowOf(form).getResultIntent().getBooleanExtra("deleted", false));
        assertNotNull(request("GET", "/postingnew.php?delete=true&id=" + row.note));
        assertFalse(served().contains("Estate sale"));
    }

    @Test
    public void aListingTheServerCannotDeleteStaysOpenWithAnError() throws Exception {
        // Times are in seconds; now and now + 86400 make a one-day sale that has not ended yet.
        long now = System.currentTimeMillis() / 1000;
        // The note, which is used as the server id when deleting, is one the server has no listing
        // for, so the delete request fails.
        storePosting(new SaleReport("12 Oak St", "Springfield", "IL", "Estate sale", "China", "8:00 AM",
                now, now + 86400, "me@example.com", "u-1", "[]", now, "no-such-listing"));
        map = AppHost.launch(AppHost.launcherIntent());
        AddSaleActivity form = openFormFromMap(false);
        answerFormType("I am Selling");
        editFromMyPostings(form);
        assertTrue(AppHost.idleUntil(() -> "Update Listing".contentEquals(form.getTitle())));

        shadowOf(form).clickMenuItem(R.id.delete_sale_menu_item);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until the error dialog appears. The form must stay open and the database row must
        // remain.
        assertTrue(AppHost.idleUntil(() -> "Server Error".equals(title(latestDialog()))));
        assertFalse(form.isFinishing());
        assertEquals(1, postings().size());
    }

    @Test
    public void anEndedListingOpenedAgainUploadsItsPhotosForTheNewListing() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // A plain file path, as the stored image JSON expects in its filepath field.
        String photo = new File(photo().getPath()).getPath();
        // The sale started five days ago and ended four days ago, so it has ended. Its image JSON
        // already shows a finished upload under old-uuid.
        storePosting(new SaleReport("12 Oak St", "Springfield", "IL", "Estate sale", "China", "8:00 AM",
                now - 5 * 86400, now - 4 * 86400, "me@example.com", "old-uuid", "[{\"progress\":100,\"filename\":\"a1b2c.jpg\",\"filepath\":\"" + photo + "\"}]", now, "n-1"));
        map = AppHost.launch(AppHost.launcherIntent());
        AddSaleActivity form = openFormFromMap(false);
        answerFormType("I am Selling");
        editFromMyPostings(form);

        // Opening the ended listing starts a new media upload on its own, so the test waits until
        // that request is recorded.
        assertTrue(AppHost.idleUntil(() -> StandInServer.requests().stream().anyMatch(r -> r.path.equals("/postingnewmedia.php"))));
        StandInServer.Request media = request("POST", "/postingnewmedia.php");
        // The new upload must not reuse the old listing's uuid.
        assertFalse(media.body.contains("old-uuid"));
        ViewGroup thumbnails = form.findViewById(R.id.images_container);
        assertTrue(AppHost.idleUntil(() -> thumbnails.getChildCount() == 2));   // the add button and the photo
    }

    @Test
    public void cancellingThePickerForTheLastPhotoKeepsTheReorderScreen() throws Exception {
        // Fifteen entries, all pointing at the same JPEG file.
        ArrayList<String> photos = new ArrayList<>(Collections.nCopies(15, new File(photo().getPath()).getPath()));
        ReorderImagesActivity reorder = AppHost.track(Robolectric.buildActivity(ReorderImagesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReorderImagesActivity.class).putStringArrayListExtra("images", photos))).setup().get();
        shadowOf(reorder).clickMenuItem(R.id.new_btn);   // 15 photos: one more may be picked
        Intent picker = shadowOf(reorder).getNextStartedActivityForResult().intent;
        // A cancelled picker hands back a null intent. The reorder screen must stay open when that
        // happens.
        shadowOf(reorder).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertFalse(reorder.isFinishing());
        // Finishing by hand exposes the result, which must still hold all fifteen paths.
        reorder.finish();
        assertEquals(15, shadowOf(reorder).getResultIntent().getStringArrayListExtra("images").size());
    }

    // ---- the user's steps ----

    /** The form's My Postings -> the first listing -> back to the form, which loads it. */
    private static void editFromMyPostings(AddSaleActivity form) {
        // Only the first row is tapped, so callers must have at least one posting stored;
        // getView(0) on an empty list would fail.
        shadowOf(form).clickMenuItem(R.id.my_postings_menu_item);
        Intent mine = shadowOf(form).getNextStartedActivityForResult().intent;
        MyPostingsActivity postings = AppHost.track(Robolectric.buildActivity(MyPostingsActivity.class, mine)).setup().get();
        ListView list = postings.findViewById(R.id.my_postings_list);
        assertTrue(AppHost.idleUntil(() -> list.getAdapter() != null));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(form).receiveResult(mine, Activity.RESULT_OK, shadowOf(postings).getResultIntent());
    }

    /** The map's add button; returns the form's intent. */
    private Intent tapAddButton() {
        // The add button starts the form for a result; the intent is returned so a test can read
        // its extras or build the form from it.
        map.findViewById(R.id.add_sale_fab).performClick();
        Intent add = shadowOf(map).getNextStartedActivityForResult().intent;
        assertEquals(AddSaleActivity.class.getName(), add.getComponent().getClassName());
        return add;
    }

    /** The title of the last guided tip shown over the map. */
    private String tipTitle() {
        return tip("titleString");
    }

    /** A text of the showcase tip on top of the map: its titleString or textString. */
    private String tip(String text) {
        // The showcase tip is added as the last child of the content frame. The helper waits for
        // it, then reads the named text from its private textDrawer by reflection, for example
        // titleString.
        ViewGroup content = map.findViewById(android.R.id.content);
        assertTrue(AppHost.idleUntil(() -> content.getChildAt(content.getChildCount() - 1) instanceof ShowcaseView));
        View tip = content.getChildAt(content.getChildCount() - 1);
        return ReflectionHelpers.getField(ReflectionHelpers.getField(tip, "textDrawer"), text).toString();
    }

    /** Settings menu "Add Sales" -> the contribute page -> its add-sales button -> the form. */
    private AddSaleActivity openFormFromMap(boolean checkIntents) {
        // Each step only captures an intent. The contribute page is built from the captured
        // intent, because Robolectric does not launch started activities itself.
        map.findViewById(R.id.add_sales_menu_button).performClick();
        Intent contribute = shadowOf(map).getNextStartedActivity();
        Activity page = AppHost.track(Robolectric.buildActivity(ContributeSalesActivity.class, contribute)).setup().get();
        page.findViewById(R.id.add_sales_button).performClick();
        Intent add = shadowOf(page).getNextStartedActivity();
        if (checkIntents) {
            assertEquals(ContributeSalesActivity.class.getName(), contribute.getComponent().getClassName());
            assertEquals(AddSaleActivity.class.getName(), add.getComponent().getClassName());
            // A form reached through the contribute page carries no extras at all, unlike the one
            // started by the map's add button.
            assertNull(add.getExtras());
        }
        return openForm(add);
    }

    private static AddSaleActivity openForm(Intent add) {
        // Tracking the controller lets tearDown close the form.
        return openForm(AppHost.track(Robolectric.buildActivity(AddSaleActivity.class, add)));
    }

    private static AddSaleActivity openForm(ActivityController<AddSaleActivity> controller) {
        // setup runs the form through create, start and resume. The city field filling in shows
        // the location lookup is done, which the later steps need.
        AddSaleActivity form = controller.setup().get();
        EditText city = form.findViewById(R.id.cityTb);
        assertTrue(AppHost.idleUntil(() -> city.getText().length() > 0));   // filled from the device's location
        return form;
    }

    private static void answerFormType(String choice) {
        // The Form Type dialog offers its two choices on the neutral and positive buttons. The
        // neutral one is clicked only if its text equals the choice; otherwise positive is, and
        // the next assertion fails if the choice is on neither button.
        AlertDialog dialog = latestDialog();
        assertEquals("Form Type", title(dialog));
        int button = choice.equals(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString())
                ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_POSITIVE;
        assertEquals(choice, dialog.getButton(button).getText().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();   // the dialog hands the click on through the main looper
    }

    private static void fill(AddSaleActivity form, String address, String title, String description) {
        ((EditText) form.findViewById(R.id.addressTb)).setText(address);
        ((EditText) form.findViewById(R.id.title_text)).setText(title);
        ((EditText) form.findViewById(R.id.descriptionTb)).setText(description);
        // The time is picked from a popup list of menu items. Every item titled 8:00 AM is
        // clicked, and the picktime button must then show that text.
        form.findViewById(R.id.picktime).performClick();
        // This is the popup the picktime click just opened; findList finds its ListView inside the
        // content view.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView times = findList(popup.getContentView());
        for (int i = 0; i < times.getAdapter().getCount(); i++) {
            if ("8:00 AM".contentEquals(((android.view.MenuItem) times.getAdapter().getItem(i)).getTitle())) {
                times.performItemClick(times.getAdapter().getView(i, null, times), i, i);
            }
        }
        assertEquals("8:00 AM", ((TextView) form.findViewById(R.id.picktime)).getText().toString());
    }

    /** The seller's Continue opened the preview: its Confirm comes back to the form, which posts the listing. */
    private static void confirmReview(AddSaleActivity form) {
        // The preview's own result code and intent are passed back to the form; that is how its
        // Confirm reaches the form. The Sale Listing dialog then shows the post is done.
        Intent review = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(ReviewListingActivity.class.getName(), review.getComponent().getClassName());
        Activity preview = AppHost.track(Robolectric.buildActivity(ReviewListingActivity.class, review)).setup().get();
        preview.findViewById(R.id.confirm_btn).performClick();
        assertTrue(preview.isFinishing());
        shadowOf(form).receiveResult(review, shadowOf(preview).getResultCode(), shadowOf(preview).getResultIntent());
        assertTrue(AppHost.idleUntil(() -> "Sale Listing".equals(title(latestDialog()))));
    }

    @Test
    public void aMarkerDraggedAfterTheAddressIsFoundSavesWhereItWasDropped() throws Exception {
        // Puts a sale on the server and returns its id. The url built from the id is what the save
        // request must send back as href.
        String id = AppHost.addSaleToday("Garage sale", "Tools", "12 Oak", 39.70, -89.70);
        app.ui.Note sale = new app.ui.Note();
        sale.address = "12 Oak";
        sale.url = "https://listings.example/userlisting.html?id=" + id;
        // The starting point, 39.70, -89.70, is away from the geocoded point, so the later checks
        // come from the lookup and the drag.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), AddressUpdateActivity.class).putExtra("saledata", sale)
                .putExtra("lat", 39.70).putExtra("lng", -89.70);
        AddressUpdateActivity fix = AppHost.track(Robolectric.buildActivity(AddressUpdateActivity.class, open)).setup().visible().get();
        ((EditText) fix.findViewById(R.id.updatedAddress)).setText("12 Oak St, Springfield");
        // Centring looks up the typed address. The marker's title then becomes the geocoded line,
        // which the wait below checks.
        fix.findViewById(R.id.center_address_button).performClick();
        GoogleMap googleMap = AppHost.googleMap(fix, R.id.map_update_address);
        assertTrue(AppHost.idleUntil(() -> googleMap.getMarkers().get(0).getTitle().startsWith("12 Oak St, Springfield, IL")));

        View mapView = fix.getFragmentManager().findFragmentById(R.id.map_update_address).getView();
        float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;   // the found address is at the centre
        // The finger goes down 20 px above the centre and lifts 100 px to the right and 60 px
        // below it. The marker follows the drag, which is why the latitude drops and the longitude
        // rises.
        for (float[] touch : new float[][] {{MotionEvent.ACTION_DOWN, x, y - 20}, {MotionEvent.ACTION_MOVE, x + 50, y + 20}, {MotionEvent.ACTION_UP, x + 100, y + 60}}) {
            mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, (int) touch[0], touch[1], touch[2], 0));
        }
        com.google.android.gms.maps.model.LatLng dropped = googleMap.getMarkers().get(0).getPosition();
        assertTrue(dropped.latitude < 39.781 && dropped.longitude > -89.651);   // down and right of the found point
        // Save asks for confirmation before it sends the update.
        shadowOf(fix).clickMenuItem(R.id.addr_save_menu_item);
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // "Save Changes"
        assertTrue(AppHost.idleUntil(fix::isFinishing));
        // request() throws unless a GET with exactly this query was recorded, so this one call
        // checks the href, the geocoded address and the dropped coordinates together.
        request("GET", "/updatelisting.php5?href=" + java.net.URLEncoder.encode(sale.url, "UTF-8") + "&address="
                + java.net.URLEncoder.encode("12 Oak St, Springfield, IL 62701, USA", "UTF-8") + "&lat=" + dropped.latitude + "&lon=" + dropped.longitude);
        Intent result = shadowOf(fix).getResultIntent();
        assertTrue(result.getBooleanExtra("didUpdateAddr", false));
        // The result must return the dropped position exactly, with a delta of 0.
        assertEquals(dropped.latitude, result.getDoubleExtra("updatedLat", 0), 0);
        assertEquals(dropped.longitude, result.getDoubleExtra("updatedLng", 0), 0);
    }

    /** Fills and sends one shopper sale, confirms its details, returns the "Sale Added!" dialog's message. */
    private String addShopperSale(AddSaleActivity form, String address) {
        // The first word of the address becomes the house number. For 40 Pine Ave the geocoder
        // returns 40 Pine Ave, Springfield, IL 62701, USA, the line the shopper test expects.
        geocodeTo(address.split(" ")[0], "Pine Ave", 39.781, -89.651);
        fill(form, address, "Moving sale", "Furniture");
        View send = form.findViewById(R.id.button_send);
        send.performClick();
        AlertDialog confirm = latestDialog();
        assertEquals("Confirm Details", title(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Polls until the Sale Added dialog replaces the confirmation, then returns its message
        // after the delay.
        assertTrue(AppHost.idleUntil(() -> "Sale Added!".equals(title(latestDialog()))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));   // the send button is enabled again
        assertTrue(send.isEnabled());
        return message(latestDialog());
    }

    // ---- what the device and the screens show ----

    /** The device's geocoder answers every lookup with this address in Springfield, IL. */
    private static void geocodeTo(String number, String street, double lat, double lng) {
        // The app's own geocoder is fetched from AddressLookup by reflection, so setting its
        // shadow's result changes what the app's lookups return.
        Geocoder geocoder = ReflectionHelpers.callStaticMethod(AddressLookup.class, "geocoder");
        Address a = new Address(Locale.US);
        a.setAddressLine(0, number + " " + street + ", Springfield, IL 62701, USA");
        a.setSubThoroughfare(number);
        a.setThoroughfare(street);
        a.setLocality("Springfield");
        a.setAdminArea("Illinois");
        a.setLatitude(lat);
        a.setLongitude(lng);
        shadowOf(geocoder).setFromLocation(Collections.singletonList(a));
    }

    /** A photo in the device's gallery, as the photo picker hands it over. */
    private static Uri photo() throws Exception {
        // Writes a 120x90 JPEG of a single colour at quality 90. Every call overwrites the same
        // pick1.jpg, so all photos in a test are one file.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pick1.jpg");
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }

    private Marker awaitMarker(String title) {
        GoogleMap googleMap = AppHost.googleMap(map);
        // The one-element array lets the lambda store what it finds. If several markers match, the
        // last one in getMarkers is kept.
        Marker[] marker = new Marker[1];
        assertTrue(AppHost.idleUntil(() -> {
            for (Marker m : googleMap.getMarkers()) if (title.equals(m.getTitle())) marker[0] = m;
            return marker[0] != null;
        }));
        return marker[0];
    }

    private static AlertDialog latestDialog() {
        // Gives null when no dialog has been shown or the latest one is not an androidx
        // AlertDialog, so polls through title() keep waiting instead of throwing.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog ? (AlertDialog) dialog : null;
    }

    private static String title(AlertDialog dialog) {
        // Copes with a null dialog or a missing title view by returning null, so it can be used
        // inside idleUntil polls.
        TextView title = dialog == null ? null : dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    private static String message(AlertDialog dialog) {
        // Unlike title(), this expects a dialog with a message to be showing and throws otherwise.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static ListView findList(View view) {
        // Depth-first search that returns the first ListView found, or null if there is none.
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    // ---- what the server and the app's database hold ----

    private static StandInServer.Request request(String method, String path) {
        // Scans in the order the requests were recorded and returns the first exact match; the
        // path includes any query string. On failure the message lists every recorded request.
        for (StandInServer.Request r : StandInServer.requests()) {
            if (r.method.equals(method) && r.path.equals(path)) return r;
        }
        throw new AssertionError("no " + method + " " + path + " in " + StandInServer.requests());
    }

    /** The listing feed the map loads, for every day and place. */
    private static String served() throws Exception {
        // Reads the whole feed into one string, so callers check for a listing with a plain
        // contains.
        try (InputStream in = new URL("https://app.example/listings.php").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** A listing this device posted earlier, as the app keeps it. */
    private static void storePosting(SaleReport posting) throws Exception {
        // Inserting is a database call, so it runs through offMain like every other database step
        // here.
        offMain(() -> MapState.getInstance().getDatabase().getPostingDao().insert(posting));
    }

    private static List<SaleReport> postings() throws Exception {
        List<SaleReport> rows = new ArrayList<>();
        // rows is filled on the worker thread; the join inside offMain makes the filled list safe
        // to read after it returns.
        offMain(() -> rows.addAll(MapState.getInstance().getDatabase().getPostingDao().getAll()));
        return rows;
    }

    /** Room refuses queries on the main thread. */
    private static void offMain(Runnable work) throws Exception {
        // start then join runs the work on another thread while the caller blocks until it ends.
        Thread thread = new Thread(work);
        thread.start();
        thread.join();
    }
}
