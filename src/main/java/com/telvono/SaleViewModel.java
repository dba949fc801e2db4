/*
 * Holds the state of a sale being created or edited, runs its network and database work on new
 * background threads, and reports outcomes through LiveData. Photos are copied and recorded in
 * mediaJson with an upload progress, then posted to the media endpoint under the current uuid.
 * loadSale restores a stored sale and its media, or turns an expired one into a fresh draft.
 * Posting takes one of two paths. prepareSaleAsync validates a draft Note and sends it through
 * addSaleToServer, while createSale followed by saveSale inserts or updates the local SaleReport
 * row and posts its JSON. photoFiles is a synchronized list, and the two mediaJson edit methods
 * are synchronized.
 */
package com.telvono;

import android.location.Address;
import android.net.Uri;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.analytics.AddressLookup;
import app.analytics.AnalyticsTracker;
import app.analytics.MicroGeoPoint;
import app.analytics.PhotoFileUtil;
import app.analytics.SaleDateUtil;
import app.analytics.ServerSync;
import app.analytics.TextUtil;

import app.sales.MarkerDatabase;
import app.sales.SaleReport;

import app.ui.MapState;
import app.ui.Note;
import app.ui.SaleListing;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.telvono.data.AppDatabase;
import com.telvono.utilities.GlobalAppClass;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaleViewModel extends ViewModel {
    /**
     * Content type of the JSON bodies sent by submitSale and addSaleToServer.
     */
    public static final MediaType JSON_MEDIA_TYPE = MediaType.get("application/json; charset=utf-8");

    /**
     * Sent with every photo upload and stored in the SaleReport built by createSale. resetSale
     * replaces it, and a loaded, unexpired sale supplies its own.
     */
    String uuid;

    /**
     * Draft set by prepareSale and read by addSaleToServer; its description gets the date span
     * appended.
     */
    Note saleDraft;
    /**
     * Last geocode result, reused while AddressLookup.lastLookupAddress still equals the text
     * being looked up.
     */
    Address address;

    /**
     * Sale loaded from the database. When it is non-null, submitSale updates that row and posts to
     * its note id instead of creating a new sale.
     */
    SaleReport currentSale = null;
    /**
     * Sale start and end in epoch seconds, as passed to prepareSale.
     */
    long dateMin = 0;
    long dateMax = 0;
    String startTime = "";
    String endTime = "";
    /**
     * Files shown to the user; mediaJson keeps the matching upload records in the order they are
     * posted.
     */
    public List<File> photoFiles = Collections.synchronizedList(new ArrayList<File>());
    /**
     * Each entry holds filename, filepath and progress, which is 0 until an upload succeeds and
     * then 100. createSale stores the array's string form in the SaleReport.
     */
    JSONArray mediaJson = new JSONArray();
    /**
     * Built by createSale and consumed by saveSale; it receives the local row id and later the
     * server identifier.
     */
    SaleReport pendingSale = null;

    private final MutableLiveData<Address> addressResult = new MutableLiveData<>();
    private final MutableLiveData<Void> geocodeFailure = new MutableLiveData<>();
    private final MutableLiveData<String> inaccurateAddress = new MutableLiveData<>();
    private final MutableLiveData<Void> invalidAddress = new MutableLiveData<>();

    /**
     * Receives the loaded sale when it ended more than a day ago and was turned into a new draft.
     */
    private final MutableLiveData<SaleReport> expiredSale = new MutableLiveData<>();

    /**
     * Receives true or false for posting attempts on either path.
     */
    private final MutableLiveData<Boolean> saveResult = new MutableLiveData<>();


    private final MutableLiveData<SaleReport> activeSale = new MutableLiveData<>();
    private final MutableLiveData<Void> mediaUploaded = new MutableLiveData<>();
    private final MutableLiveData<Boolean> deleteResult = new MutableLiveData<>();
    private final MutableLiveData<String> confirmResult = new MutableLiveData<>();



    /**
     * Blocking GET that marks currentSale's server note as confirmed. It runs only on the thread
     * started by confirmSaleIfPosted, which first checks that the note is non-null. Failures are
     * caught here, and nothing reaches the observers.
     */
    private void confirmSale() {
        Request request = new Request.Builder()
                .url("https://backend.example/postingnew.php?confirm=true&id=" + currentSale.note).build();
        OkHttpClient httpClient = MapState.getInstance().getHttpClient();
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {

                String s = "failure confirming sale: " + uuid + ", " + response;
            } else {

                String s = "successfully confirmed: " + uuid + " , " + response.body().string();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Asks the server to delete currentSale's note and posts whether the HTTP status was
     * successful. It then re-reads the local row with currentId, makes it currentSale, and stores
     * it with modifiedAt set to 0.
     */
    private void deleteSale(int currentId) {
        Request request = new Request.Builder()
                .url("https://backend.example/postingnew.php?delete=true&id=" + currentSale.note).build();
        OkHttpClient httpClient = MapState.getInstance().getHttpClient();
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                String s = "failure deleting sale: " + uuid + ", " + response;
            } else {
                String s = "successfully deleted: " + uuid + " , " + response.body().string();
            }
            // Posted before the local update, so observers get the server result first. If the
            // database step then throws, the catch posts false as a second value.
            deleteResult.postValue(response.isSuccessful());


            AppDatabase appDatabase = MapState.getInstance().getDatabase();
            List<SaleReport> posts = appDatabase.getPostingDao().findById(currentId);
            if (!posts.isEmpty()) {
                currentSale = posts.get(0);
                currentSale.modifiedAt = 0;
                appDatabase.getPostingDao().update(currentSale);
            }
        } catch (Exception e) {
            deleteResult.postValue(false);
        }

    }

    /**
     * Runs on the worker thread from addPhoto. A null copy result leaves the lists untouched and
     * posts nothing.
     */
    private void addPhotoFromUri(Uri uri) {
        File file = PhotoFileUtil.copyToCacheAndRotate(uri);
        if (file != null) {
            addPhotoFile(file);
            // Posted after the upload attempt ends, whether or not it succeeded, because
            // addPhotoFile uploads synchronously on this thread.
            mediaUploaded.postValue(null);
        }
    }

    private void applySavedSale(int currentId) {
        boolean expired = false;
        AppDatabase appDatabase = MapState.getInstance().getDatabase();
        List<SaleReport> posts = appDatabase.getPostingDao().findById(currentId);
        if (posts.size() > 0) {
            SaleReport sale = posts.get(0);
            currentSale = sale;
            // a sale that ended more than a day ago is reused as a new sale
            expired = sale.maxDate < System.currentTimeMillis() / 1000L - TimeUnit.DAYS.toSeconds(1);
            // With maxDate in epoch seconds, a sale ending at 1000000 counts as expired once the
            // clock passes 1086400. Only an unexpired sale keeps its uuid; an expired one gets a
            // fresh uuid from resetSale below.
            if (!expired) {
                uuid = sale.uuid;
            }

            // Loads photoFiles and mediaJson from the stored media before any reset, so the files
            // can be carried over.
            restoreMedia();
            if (expired) {
                // The dates are cleared on the object that expiredSale delivers. resetSale then
                // drops currentSale, so the next save inserts a new row.
                currentSale.minDate = 0;
                currentSale.maxDate = 0;
                // Copied because resetSale clears photoFiles; each file is then re-added and
                // uploaded again under the new uuid.
                List<File> mediaFiles = new ArrayList<File>(photoFiles);
                resetSale();
                for (File file : mediaFiles) {
                    addPhotoFile(file);
                }
                expiredSale.postValue(sale);
            } else {
                activeSale.postValue(currentSale);
            }
        }
    }


    /**
     * Validates the draft on a worker thread and posts the first problem found: geocodeFailure,
     * invalidAddress, or inaccurateAddress with the geocoder's line. Only a draft that passes all
     * checks gets the formatted address and is sent through addSaleToServer.
     */
    private void prepareSale(Note saleNote, long minTimestamp, long maxTimestamp, String startTime, String endTime) {
        saleDraft = saleNote;
        saleDraft.listingError = null;
        dateMin = minTimestamp;
        dateMax = maxTimestamp;
        this.startTime = startTime;
        this.endTime = endTime;

        String dateSpan = SaleDateUtil.formatDateTimeText(minTimestamp, maxTimestamp, startTime, endTime);
        if (saleDraft.description.contains(SaleDateUtil.separator)) {
            saleDraft.description = SaleDateUtil.beforeSeparator(saleDraft.description);
        }
        saleDraft.description += dateSpan;
        // The geocoder is called again only when there is no earlier result or the last looked-up
        // text differs, so repeated attempts with the same address reuse address.
        if (address == null || AddressLookup.lastLookupAddress == null || !AddressLookup.lastLookupAddress.equals(saleDraft.address)) {
            address = AddressLookup.lookupAddress(saleDraft.address);
        }
        if (address == null) {
            geocodeFailure.postValue(null);
            return;
        }

        // An address of the form "X near Y" passes only when TextUtil sees an address in the part
        // before " near ".
        if (saleDraft.address.contains(" near ") && !TextUtil.containsAddress(saleDraft.address.split(" near ")[0])) {
            invalidAddress.postValue(null);
            return;
        }

        String foundFormattedAddress = address.getAddressLine(0);
        // Rejects results without a house number, and cases where either the geocoded line or the
        // typed text does not start with a digit. For example, typed "Main St" is flagged even if
        // the geocoder found "12 Main St".
        if (address.getSubThoroughfare() == null || !Character.isDigit(foundFormattedAddress.charAt(0)) ||
                !Character.isDigit(saleDraft.address.charAt(0))) {
            inaccurateAddress.postValue(foundFormattedAddress);
            // resubmitSaleAsync later posts saleDraft through addSaleToServer without repeating
            // these checks.
            saleDraft.listingError = "inaccurate";
            return;
        }

        saleDraft.address = foundFormattedAddress;
        addSaleToServer();
    }

    /**
     * Runs on the thread from saveSale. It saves pendingSale locally, geocodes its full address
     * line, posts its JSON, and stores the returned identifier. The outcome goes to saveResult, or
     * to geocodeFailure when no house number is found.
     */
    private void submitSale(JSONObject postJson) {
        AppDatabase appDatabase = MapState.getInstance().getDatabase();

        if (currentSale != null) {
            // Edit case: the loaded row takes the new values and is confirmed on the server if it
            // already has a note. pendingSale then shares that row id, so the updates below write
            // to that row.
            currentSale.updateFrom(pendingSale);
            appDatabase.getPostingDao().update(currentSale);
            confirmSaleIfPosted();
            pendingSale.rowId = currentSale.rowId;
        } else {
            // New-sale case: the inserted row id is kept so the updates below write to this row.
            pendingSale.rowId = (int) appDatabase.getPostingDao().insert(pendingSale);
        }

        String addressQuery = pendingSale.address + ", " + pendingSale.sellerName + ", " + pendingSale.contactPhone;
        // The lookup text includes seller name and phone, the same combined line the list adapter
        // shows.
        if (address == null || AddressLookup.lastLookupAddress == null || !AddressLookup.lastLookupAddress.equals(addressQuery)) {
            address = AddressLookup.lookupAddress(addressQuery);
        }
        if (address != null && address.getSubThoroughfare() != null) {
            boolean result = false;
            try {
                postJson.put("lat", address.getLatitude());
                postJson.put("lng", address.getLongitude());

                String mapAddress = address.getSubThoroughfare() + " " + address.getThoroughfare();
                String formattedAddress = address.getAddressLine(0);
                // For an edit, the typed address is kept as entered instead of the geocoder's
                // line.
                if (currentSale != null) {
                    mapAddress = pendingSale.address;
                    formattedAddress = pendingSale.address + ", " + pendingSale.sellerName + ", " + pendingSale.contactPhone;
                }
                postJson.put("address", formattedAddress);

                // For a new sale, the local row stores only street number and name, for example
                // "12 Main St".
                pendingSale.address = mapAddress;
                appDatabase.getPostingDao().update(pendingSale);
            } catch (JSONException e) {
                saveResult.postValue(false);
                return;
            }

            String url = "https://backend.example/postingnew.php";
            if (currentSale != null) {
                // An existing sale is updated on the server by passing its note as id.
                url += "?id=" + currentSale.note;
            }

            RequestBody body = RequestBody.create(JSON_MEDIA_TYPE, postJson.toString());
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            OkHttpClient httpClient = MapState.getInstance().getOrCreateHttpClient(GlobalAppClass.getAppContext());
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    String s = "failure posting sale: " + postJson + ", " + response;
                } else {

                    String responseData = response.body().string();
                    String s = "successfully posted: " + postJson + " , " + responseData;
                    result = true;


                    if (currentSale == null) {
                        // Counts days inclusively from epoch seconds: a sale from 0 to 172800 logs
                        // 3.
                        int count = (int) ((pendingSale.maxDate - pendingSale.minDate) / TimeUnit.DAYS.toSeconds(1)) + 1;
                        Bundle bundle = new Bundle();
                        bundle.putInt("value", count);
                        FirebaseAnalytics.getInstance(GlobalAppClass.getAppContext()).logEvent("post_sale", bundle);

                        AnalyticsTracker.getInstance(GlobalAppClass.getAppContext()).logSalesAdded();
                    }


                    // The response's identifier becomes pendingSale's note. A body without it
                    // throws, and the catch turns the result to false.
                    JSONObject json = new JSONObject(responseData);
                    String noteField = json.getString("identifier");
                    pendingSale.setNote(noteField);
                    appDatabase.getPostingDao().update(pendingSale);
                }
            } catch (Exception e) {
                result = false;
            }

            saveResult.postValue(result);
        } else {
            geocodeFailure.postValue(null);
        }
    }

    /**
     * Posts the device's current address, or null when the lookup throws IOException, so observers
     * must handle null.
     */
    private void findCurrentAddress(boolean quickLookup) {
        Address addr = null;
        try {
            addr = AddressLookup.lookupAddress(quickLookup);
        } catch (IOException e) {
            // ignore exception
        }
        addressResult.postValue(addr);
    }

    private void resubmitSale() {
        addSaleToServer();
    }

    /**
     * Overwrites the cached address unconditionally, which also feeds the reuse checks in
     * prepareSale and submitSale.
     */
    private void geocodeAddress(String addressString) {
        address = AddressLookup.lookupAddress(addressString);
        addressResult.postValue(address);

    }


    /**
     * Needs currentSale to be set; rebuilds photoFiles and mediaJson from its stored media
     * records.
     */
    private void restoreMedia() {
        setMediaList(currentSale.activeFileMeta());

    }

    /**
     * Posts saleDraft with its geocoded position. With a Google token, ServerSync performs the
     * whole save. Otherwise the JSON goes to the map server, and once a usable id comes back the
     * listing is cached in MarkerDatabase once per sale day. A null address throws inside the
     * outer try and reports false.
     */
    private void addSaleToServer() {
        if (ServerSync.getInstance().hasGoogleToken()) {
            boolean successful = ServerSync.getInstance().addLocalRoute(saleDraft, address, startTime, endTime, dateMin, dateMax);
            saveResult.postValue(successful);
            return;
        }

        boolean successful = false;
        try {
            String id = "-1";
            String noteUrl = null;
            String deviceId = ServerSync.getInstance().getInstallationId();
            // No house number marks the post as inaccurate. prepareSale stops such drafts, but
            // resubmitted ones still reach this point.
            boolean inaccurate = address.getSubThoroughfare() == null;
            JSONObject postObject = new JSONObject();
            postObject.put("url", saleDraft.url);
            postObject.put("address", saleDraft.address);
            postObject.put("title", saleDraft.title);
            postObject.put("description", saleDraft.description);
            postObject.put("dateMin", dateMin);
            postObject.put("dateMax", dateMax);
            postObject.put("lat", address.getLatitude());
            postObject.put("lng", address.getLongitude());
            // Sends the weekday that MapState currently holds.
            postObject.put("returnIdForDay", MapState.getInstance().getDay());
            postObject.put("inaccurate", inaccurate);
            postObject.put("did", deviceId);


            RequestBody jsonBody = RequestBody.create(JSON_MEDIA_TYPE, postObject.toString());
            String mapServer = MapState.getInstance().getBaseUrl();
            String url = mapServer + "/postingusersale.php";

            OkHttpClient httpClient = MapState.getInstance().getOrCreateHttpClient(GlobalAppClass.getAppContext());
            Request request = new Request.Builder()
                    .url(url)
                    .post(jsonBody)
                    .build();
            try (Response response = httpClient.newCall(request).execute()) {
                if (!response.isSuccessful()) {
                    // An HTTP failure posts false and returns from the whole method here, skipping
                    // the final post.
                    saveResult.postValue(false);
                    return;
                }

                try {
                    JSONObject json = new JSONObject(response.body().string());
                    id = json.getString("id");
                    noteUrl = json.getString("url");
                } catch (JSONException e) {
                    String s = "error parsing add sale response " + response.body().toString();
                }
            } catch (Exception e) {
                String s = e.toString();
            }

            // "-1" means no id was parsed, and "0" is also treated as no sale.
            if (!id.equals("-1") && !id.equals("0")) {
                try {
                    double lat = address.getLatitude();
                    double lng = address.getLongitude();
                    // Microdegrees as ints; for example, 37.7749 becomes 37774900.
                    MicroGeoPoint geoPoint = new MicroGeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
                    SaleListing listing = new SaleListing(saleDraft, geoPoint);
                    listing.data.noteId = id;
                    listing.data.url = noteUrl;
                    Calendar c = Calendar.getInstance();
                    int count = 0;
                    long currentDate = dateMin;
                    // store the listing once for every day the sale runs
                    do {
                        // The loop runs at least once, so a sale with dateMax equal to dateMin is
                        // saved once. A sale from 0 to 172800 is saved twice, at 0 and 86400, and
                        // count becomes 2.
                        listing.data.timestamp = currentDate;
                        c.setTimeInMillis(saleDraft.timestamp * 1000L);
                        int currentDay = c.get(Calendar.DAY_OF_WEEK) - 1;
                        MarkerDatabase.getInstance().saveForDay(listing, currentDay, -1);

                        currentDate += 60 * 60 * 24;
                        count++;
                    } while (currentDate < dateMax);
                    Bundle bundle = new Bundle();
                    bundle.putInt("value", count);
                    FirebaseAnalytics.getInstance(GlobalAppClass.getAppContext()).logEvent("add_sale", bundle);
                } catch (Exception e) {

                }
                // Marked successful once a usable id arrives, even if caching to MarkerDatabase
                // failed.
                successful = true;
            }
        } catch (Exception e) {


        }

        saveResult.postValue(successful);
    }


    /**
     * Sets progress on the first record whose filename matches. It is synchronized with
     * addPhotoEntry because uploads run on several threads.
     */
    private synchronized void updatePhotoProgress(String filename, int progress) throws JSONException {
        for (int i = 0; i < mediaJson.length(); i++) {
            JSONObject mediaItem = mediaJson.getJSONObject(i);
            String name = mediaItem.getString("filename");
            if (name.equals(filename)) {
                mediaItem.put("progress", progress);
                break;
            }
        }

    }

    /**
     * Appends an upload record with progress 0 before the upload starts; the record is added even
     * if a put fails.
     */
    private synchronized void addPhotoEntry(String filename, String filepath) {
        JSONObject mediaObject = new JSONObject();
        try {
            mediaObject.put("progress", 0);
            mediaObject.put("filename", filename);
            mediaObject.put("filepath", filepath);

        } catch (Exception e) {
        }
        mediaJson.put(mediaObject);

    }


    public LiveData<String> getInaccurateAddress() {
        return inaccurateAddress;
    }

    public LiveData<Boolean> getSaveResult() {
        return saveResult;
    }

    public LiveData<Void> getInvalidAddress() {
        return invalidAddress;
    }

    /**
     * Each call starts its own thread, so several photos can upload at once and finish in any
     * order.
     */
    public void addPhoto(Uri sourceUri) {
        new Thread(() -> addPhotoFromUri(sourceUri)).start();
    }

    public void loadSale(int currentId) {
        new Thread(() -> applySavedSale(currentId)).start();
    }

    /**
     * Builds pendingSale from the form values, the current uuid and mediaJson, stamped with the
     * current time in seconds. Nothing is stored or sent until saveSale.
     */
    public SaleReport createSale(Note saleData, String city, String state, String time,
                                 long minTimestamp, long maxTimestamp, String email) {
        long currentTimeSeconds = System.currentTimeMillis() / 1000;
        pendingSale = new SaleReport(saleData.address, city, state,
                saleData.title, saleData.description, time, minTimestamp,
                maxTimestamp, email, uuid, mediaJson.toString(), currentTimeSeconds, "");
        return pendingSale;
    }

    public void prepareSaleAsync(Note saleData, long minTimestamp, long maxTimestamp,
                                 String startTime, String endTime) {
        new Thread(() -> prepareSale(saleData, minTimestamp, maxTimestamp, startTime, endTime)).start();
    }

    public void saveSale() {
        // Without a prior createSale there is nothing to send.
        if (pendingSale == null) {
            return;
        }
        // The JSON is taken on the calling thread before the worker starts, so it reflects
        // pendingSale at this moment.
        JSONObject postJson = pendingSale.toJson();

        new Thread(() -> submitSale(postJson)).start();
    }

    /**
     * Reorders upload records to follow the given file paths. Paths not in mediaJson are skipped,
     * and unlisted records keep their relative order at the end. For example, records A,B,C with
     * list [C,X,A] become C,A,B. A path listed twice adds its record twice.
     */
    public void reorderPhotos(ArrayList<String> mediaList) {
        if (mediaJson == null || mediaList == null) return;
        try {
            Map<String, JSONObject> lookup = new HashMap<>();
            for (int i = 0; i < mediaJson.length(); i++) {
                JSONObject item = mediaJson.getJSONObject(i);
                String path = item.optString("filepath", null);
                lookup.put(path, item);
            }
            JSONArray reordered = new JSONArray();
            for (String path : mediaList) {
                JSONObject item = lookup.get(path);
                if (item != null) {
                    reordered.put(item);
                }
            }

            for (int i = 0; i < mediaJson.length(); i++) {
                JSONObject item = mediaJson.getJSONObject(i);
                String path = item.optString("filepath", null);
                if (!mediaList.contains(path)) {
                    reordered.put(item);
                }
            }
            mediaJson = reordered;
            // Rebuilds photoFiles in the new order, dropping files no longer on disk.
            setMediaList(mediaJson);
        } catch (JSONException e) {

        }
    }


    /**
     * Starts a fresh draft under a new uuid and drops both the loaded and pending sales, so the
     * next save inserts a new row.
     */
    public void resetSale() {
        uuid = UUID.randomUUID().toString();
        saleDraft = null;
        address = null;
        dateMin = 0;
        dateMax = 0;
        startTime = "";
        photoFiles.clear();
        mediaJson = new JSONArray();
        pendingSale = null;
        currentSale = null;
    }

    /**
     * Replaces both lists from stored records: photoFiles gets only files that still exist, while
     * mediaJson takes the whole array. A null array leaves photoFiles empty and mediaJson
     * unchanged. A malformed record stops the loop, leaving mediaJson as it was and photoFiles
     * partly filled.
     */
    public void setMediaList(JSONArray mediaList) {
        photoFiles.clear();
        if (mediaList == null) return;
        try {
            for (int i = 0; i < mediaList.length(); ++i) {
                JSONObject mediaObject = mediaList.getJSONObject(i);
                File file = new File(mediaObject.getString("filepath"));
                if (file.exists()) {
                    photoFiles.add(file);
                }
            }
            mediaJson = mediaList;
            mediaUploaded.postValue(null);
        } catch (JSONException e) {

        }
    }

    public void findCurrentAddressAsync(boolean quickLookup) {
        new Thread(() -> findCurrentAddress(quickLookup)).start();
    }

    public void resubmitSaleAsync() {
        new Thread(() -> resubmitSale()).start();
    }

    /**
     * Uploads the file under a random five-character .jpg name together with uuid, running the
     * call synchronously on the caller's thread. Progress becomes 100 and mediaUploaded fires only
     * when the upload succeeds.
     */
    public void uploadPhoto(File photo) {
        String fileName = UUID.randomUUID().toString().substring(0, 5) + ".jpg";
        addPhotoEntry(fileName, photo.getPath());
        MultipartBody.Builder mBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        MediaType MEDIA_TYPE_JPEG = MediaType.parse("image/jpeg");
        mBuilder.addFormDataPart(fileName, fileName, RequestBody.create(MEDIA_TYPE_JPEG, photo));
        mBuilder.addFormDataPart("uuid", uuid);
        MultipartBody requestBody = mBuilder.build();
        Request request = new Request.Builder()
                .url("https://backend.example/postingnewmedia.php")
                .post(requestBody)
                .build();
        OkHttpClient httpClient = MapState.getInstance().getHttpClient();
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {

                String s = "failure sending media " + photo.getAbsolutePath() + ", " + response;
            } else {
                updatePhotoProgress(fileName, 100);
                mediaUploaded.postValue(null);
            }
        } catch (Exception e) {

        }
    }


    /**
     * Adds the file to photoFiles first, then blocks until the upload ends.
     */
    public void addPhotoFile(File photo) {
        photoFiles.add(photo);
        uploadPhoto(photo);
    }

    public void geocodeAddressAsync(String addressString) {
        new Thread(() -> geocodeAddress(addressString)).start();
    }


    /**
     * Only a loaded sale that already has a server note is confirmed.
     */
    public void confirmSaleIfPosted() {
        if (currentSale == null || currentSale.note == null) {
            return;
        }
        new Thread(() -> confirmSale()).start();
    }

    public void deleteSaleAsync(int currentId) {
        new Thread(() -> deleteSale(currentId)).start();
    }

    /**
     * Drops only the upload record for the path. photoFiles keeps the file until setMediaList or
     * reorderPhotos rebuilds it.
     */
    public void removePhoto(String currentPhotoPath) {
        try {
            for (int i = 0; i < mediaJson.length(); i++) {
                JSONObject mediaObject = mediaJson.getJSONObject(i);

                String photoFile = mediaObject.getString("filepath");
                if (photoFile.equals(currentPhotoPath)) {
                    mediaJson.remove(i);
                    break;
                }
            }

        } catch (Exception e) {
        }
    }

    public LiveData<Boolean> getDeleteResult() {
        return deleteResult;
    }

    public LiveData<String> getConfirmResult() {
        return confirmResult;
    }

    public LiveData<Address> getAddressResult() {
        return addressResult;
    }

    public LiveData<Void> getGeocodeFailure() {
        return geocodeFailure;
    }

    /**
     * Returns a new list of absolute paths in photoFiles order, so callers can change it freely.
     */
    public ArrayList<String> getPhotoPaths() {
        ArrayList<String> media = new ArrayList<>();
        for (File photo : photoFiles) {
            media.add(photo.getAbsolutePath());
        }
        return media;
    }

    public LiveData<SaleReport> getActiveSale() { return activeSale; }

    public LiveData<Void> getMediaUploaded() { return mediaUploaded; }

    public LiveData<SaleReport> getExpiredSale() { return expiredSale; }
}
