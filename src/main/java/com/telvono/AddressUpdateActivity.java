package com.telvono;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import app.analytics.AddressLookup;
import app.ui.MapState;
import app.ui.Note;

import java.net.URLEncoder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class AddressUpdateActivity extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Stays null until onMapReady runs. CenterButtonClick and placeMarker both read it, so they
     * need onMapReady to have run first.
     */
    GoogleMap map = null;
    Marker marker = null;
    Circle circle = null;
    Note sale = null;
    Menu optionsMenu = null;
    boolean addressChanged = false;

    public void ClearAddressEditText(View v) {
        EditText edit = findViewById(R.id.updatedAddress);
        edit.setText("");
    }

    public void CenterButtonClick(View v) {
        // geocode based on the address field
        EditText edit = findViewById(R.id.updatedAddress);
        String address = edit.getText().toString();
        // Only addresses longer than ten characters are geocoded. An address of exactly ten
        // characters is treated as incomplete.
        if (address.length()>10) {
            // The two values read from the map become the task's lat and lng. The result comes
            // back on the UI thread in showGeocodeResult.
            new GeocodeTask(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude).execute(address);

            // hide keyboard
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
        }
        else {
            // address too short!
            Toast.makeText(AddressUpdateActivity.this, "Enter a complete address", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The result code is always RESULT_OK, even on cancel or back. Callers must check
     * "didUpdateAddr" to tell a saved change from a dismissal.
     */
    private void finishWithResult(boolean addressChanged) {
        Intent intent = new Intent();
        if (addressChanged) {
            // This may be the geocoded formatted address rather than the one the activity was
            // opened with.
            intent.putExtra("updatedAddr", sale.address);
            intent.putExtra("updatedLat", marker.getPosition().latitude);
            intent.putExtra("updatedLng", marker.getPosition().longitude);
        }
        intent.putExtra("didUpdateAddr", addressChanged);

        // when hosted by a parent activity, the result must be reported through the parent
        if (getParent()==null) {
            setResult(AppCompatActivity.RESULT_OK, intent);
        }
        else {
            getParent().setResult(AppCompatActivity.RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Everything below depends on the "saledata" extra. Without extras, the title, the edit
        // text and the web view keep their layout defaults.
        Bundle extras = getIntent().getExtras();

        if (extras!=null) {
            // save this sale for later use
            sale = (Note) extras.getSerializable("saledata");
            getSupportActionBar().setTitle("Fix \""+sale.address+"\"");

            // set the address in the edit text
            EditText edit = findViewById(R.id.updatedAddress);
            edit.setText(sale.address);

            // show the original listing page in the webview
            WebView wv = findViewById(R.id.updateaddress_webview);
            wv.setWebViewClient(new WebViewClient());
            wv.getSettings().setJavaScriptEnabled(true);

            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            // The cookie is set before loadUrl so that the very first request for the listing
            // carries it.
            cookieManager.setCookie(sale.url, "cl_fmt=mobile");

            wv.getSettings().setDomStorageEnabled(true);
            wv.getSettings().setDatabaseEnabled(true);
            wv.loadUrl(sale.url);
        }
    }

    private void drawCircle(LatLng location) {
        CircleOptions circleOptions = new CircleOptions()
                .center(location)   // MAP GEOCODED CENTER
                .radius(100)                      // RADIUS 100 METERS
                .fillColor(0x11FF0000)		 		 // BORDER
                .strokeColor(0x33FF0000)		 // fill
                .strokeWidth(8);			 // border width

        // The returned circle is kept so that the drag callback can remove it later.
        circle = map.addCircle(circleOptions);
    }

    private void placeMarker(LatLng location, String labelText) {
        map.clear();
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(location,16));

        drawCircle(location);

        // Each call replaces the marker field. Saving reads the position of whichever marker was
        // placed last.
        marker = map.addMarker(new MarkerOptions()
                .position(location)
                .title(labelText)
                .draggable(true));
        marker.showInfoWindow();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;

        Bundle extras = getIntent().getExtras();
        // With no extras the map starts at (0,0). A missing "lat" or "lng" key also reads as 0.0.
        LatLng center = new LatLng(0,0);
        if (extras!=null) {
            double lat = extras.getDouble("lat");
            double lng = extras.getDouble("lng");
            center = new LatLng(lat,lng);
        }

        ///////////////////////////
        // set up callbacks for user drag of the marker
        //////////////////////
        googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {

            @Override
            public void onMarkerDragEnd(Marker marker) {
                // draw the circle
                drawCircle(marker.getPosition());
            }

            @Override
            public void onMarkerDragStart(Marker marker) {
                // user moved the marker.  This means the address needs to change
                addressChanged = true;

                // remove the circle since it is no longer correct
                circle.remove();

                // enable the save menu item since we can now save the address change
                optionsMenu.findItem(R.id.addr_save_menu_item).setEnabled(true);
            }

            @Override
            public void onMarkerDrag(Marker marker) {
                // nothing to do here
            }

        });

        placeMarker(center, "Tap, hold, and drag to Adjust Location");
    }

    private void showSaveConfirmDialog() {
        // Only "Yes" sends the update. "No" just dismisses the dialog and leaves the activity open
        // for more edits.
        new AlertDialog.Builder(AddressUpdateActivity.this, R.style.Theme_AlertDialog)
                .setIcon(android.R.drawable.ic_dialog_map)
                .setTitle("Save Changes")
                .setMessage("Do you want to permanently fix the address and map location for this sale?")
                .setPositiveButton("Yes", new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // send this adjustment to the server
                        new UpdateListingTask(marker.getPosition().latitude, marker.getPosition().longitude).execute(sale);
                    }

                })
                .setNegativeButton("No", null)
                .show();
    }

    //////////////////////////////////////
    // upload data to server and finish the activity
    ///////////////////////////////////////
    private class UpdateListingTask extends AsyncTask<Note, Void, String> {
        double lat, lng;

        public UpdateListingTask(double lat, double lng) {
            // A latitude of exactly 0 cancels the task before it runs. No request is sent, and
            // showUpdateResult is not called.
            if (lat==0) {
                cancel(true);
            }
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        protected String doInBackground(Note... sales) {
            return updateListing(sales);
        }

        protected String updateListing(Note... sales) {
            Note sale = sales[0];
            // Possible outcomes are "ok", null for a non-success HTTP status, and any other
            // string. showUpdateResult treats everything except "ok" as failure.
            String result = "error";
            try {
                String url = MapState.getInstance().getBaseUrl()+"/updatelisting.php5";
                // The href and the address are URL-encoded as UTF-8. Latitude and longitude go in
                // as plain decimal text, for example 47.61 becomes "47.61".
                url += "?href="+URLEncoder.encode(sale.url, "UTF-8");
                url += "&address="+URLEncoder.encode(sale.address, "UTF-8");
                url += "&lat="+String.valueOf(lat);
                url += "&lon="+String.valueOf(lng);

                OkHttpClient client = MapState.getInstance().getOrCreateHttpClient(AddressUpdateActivity.this);
                Request request = new Request.Builder().url(url).build();
                Response response = null;

                // If the request throws, this stays "-1". That text never contains the success
                // phrase, so the result becomes "unexpected error!".
                String rspStr = "-1";
                try {
                    response = client.newCall(request).execute();

                    if (!response.isSuccessful()) {
                        response.close();
                        return null;
                    }

                    rspStr = response.body().string();
                }
                catch(Exception ex2) {
                    String exStr = ex2.toString();
                }

                // look for "updated record" in the response string
                if (rspStr.contains("updated record")) result = "ok";
                else result = "unexpected error!";
            }
            catch (Exception ex) {
                // keep the error result
            }
            return result;
        }

        protected void onPostExecute(String result) {
            showUpdateResult(result);
        }

        protected void showUpdateResult(String result) {
            if ("ok".equals(result)) {
                // sale has been updated successfully by server
                finishWithResult(true);
            }
            else {
                Toast.makeText(AddressUpdateActivity.this, "Something went wrong!  No update was made.", Toast.LENGTH_LONG).show();
            }
        }
    }

    ///////////////////////////////////////////////////////
    // geocode an address in the background off UI thread
    ///////////////////////////////////////////////////////
    private class GeocodeTask extends AsyncTask<String, Void, Address> {
        double lat, lng;

        public GeocodeTask(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        protected Address doInBackground(String... addresses) {
            return geocode(addresses);
        }

        protected Address geocode(String... addresses) {
            Address result = AddressLookup.lookupAddress(addresses[0]);
            return result;
        }

        protected void onPostExecute(Address geocodeResult) {
            showGeocodeResult(geocodeResult);
        }

        protected void showGeocodeResult(Address geocodeResult) {
            EditText address = findViewById(R.id.updatedAddress);

            // if we found it, then move the map there and replace the address text with the formatted address
            if (geocodeResult != null && geocodeResult.getLatitude() !=0) {
                // An empty formatted address leaves sale.address unchanged and gives the new
                // marker an empty label.
                if (!TextUtils.isEmpty(geocodeResult.getAddressLine(0))) {
                    // if we got back the formatted address, set it on the original saved sale.
                    // it will be sent with the update (if user chooses to save)
                    sale.address = geocodeResult.getAddressLine(0);
                }

                // place the marker where it needs to be based on the geocode
                placeMarker(new LatLng(geocodeResult.getLatitude(), geocodeResult.getLongitude()), geocodeResult.getAddressLine(0));

                // allow user to save the adjusted address with dragged marker
                optionsMenu.findItem(R.id.addr_save_menu_item).setEnabled(true);

                // we got back successful geocode, so show it in green
                address.setTextColor(Color.rgb(0, 100, 0));
                // This shows sale.address, not the text the user typed. After a match it is the
                // formatted address, or the previous sale address if none came back.
                address.setText(sale.address);
            }
            // the address was not found, so mark it red so user knows it
            else {
                address.setTextColor(Color.RED);
                Toast.makeText(AddressUpdateActivity.this, "Cannot find this address", Toast.LENGTH_LONG).show();
            }
        }
    }

    /////////////////////////////////////////////////////
    // ActionBar setup and ItemSelect callbacks
    /////////////////////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // save the menu so that it can be enabled from other click handlers
        optionsMenu = menu;

        // optionsMenu is null until this method runs. The drag and geocode handlers use it to
        // enable saving.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.addressupdate_menu, menu);
        return (super.onCreateOptionsMenu(menu));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addressupdate);

        // use the toolbar as the action bar
        Toolbar toolbar = findViewById(R.id.addressupdate_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        MapFragment fragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_update_address);
        fragment.getMapAsync(this);

        fragment.setMenuVisibility(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithResult(false);
                break;

            case R.id.addr_save_menu_item:
                showSaveConfirmDialog();
                break;

            case R.id.addr_cancel_menu_item:
                finishWithResult(false);
                break;
        }
        // Returns true for every item, so ids not listed above are also reported as handled.
        return(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event finishes the activity, with no change reported. Repeats from a
        // held key go to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            finishWithResult(false);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
