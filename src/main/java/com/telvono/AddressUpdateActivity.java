package com.telvono;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;

import data.AppConfig;
import data.GeocodeResult;
import data.SaleInfo;

import geo.GeocodeClient;

import java.net.URLEncoder;

import p8.b0_2;
import p8.w_2;
import p8.z_2;

import r4.b_2;
import r4.c_2;
import r4.e_2;

import t4.f_2;
import t4.g_2;
import t4.j_2;
import t4.k_2;

public class AddressUpdateActivity extends AppCompatActivity implements e_2 {

    /**
     * Stays null until r runs. CenterButtonClick and placeMarker both read it, so they need r to
     * have run first.
     */
    c_2 map = null;
    j_2 marker = null;
    f_2 circle = null;
    SaleInfo sale = null;
    Menu optionsMenu = null;
    boolean addressChanged = false;

    public void ClearAddressEditText(View v) {
        EditText edit = (EditText) findViewById(R.id.updatedAddress);
        edit.setText("");
    }

    public void CenterButtonClick(View v) {
        // geocode based on the address field
        EditText edit = (EditText) findViewById(R.id.updatedAddress);
        String address = edit.getText().toString();
        // Only addresses longer than ten characters are geocoded. An address of exactly ten
        // characters is treated as incomplete.
        if (address.length()>10) {
            // The two values read from the map become the task's lat and lng. The result comes
            // back on the UI thread in showGeocodeResult.
            new GeocodeTask(map.f().n.n, map.f().n.o).execute(address);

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
            intent.putExtra("updatedLat", marker.b().n);
            intent.putExtra("updatedLng", marker.b().o);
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
            sale = (SaleInfo) extras.getSerializable("saledata");
            getSupportActionBar().u("Fix \""+sale.address+"\"");

            // set the address in the edit text
            EditText edit = (EditText) findViewById(R.id.updatedAddress);
            edit.setText(sale.address);

            // show the original listing page in the webview
            WebView wv = (WebView) findViewById(R.id.updateaddress_webview);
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
        g_2 circleOptions = new g_2()
                .c(location)   // MAP GEOCODED CENTER
                .x(100)                      // RADIUS 100 METERS
                .m(0x11FF0000)		 		 // BORDER
                .z(0x33FF0000)		 // fill
                .A(8);			 // border width

        // The returned circle is kept so that the drag callback can remove it later.
        circle = map.a(circleOptions);
    }

    private void placeMarker(LatLng location, String labelText) {
        map.e();
        map.i(b_2.b(location,16));

        drawCircle(location);

        // Each call replaces the marker field. Saving reads the position of whichever marker was
        // placed last.
        marker = map.b(new k_2()
                .E(location)
                .G(labelText)
                .c(true));
        marker.o();
    }

    @Override
    public void r(c_2 googleMap) {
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
        googleMap.s(new c_2.g_2() {

            @Override
            public void a(j_2 marker) {
                // draw the circle
                drawCircle(marker.b());
            }

            @Override
            public void b(j_2 marker) {
                // user moved the marker.  This means the address needs to change
                addressChanged = true;

                // remove the circle since it is no longer correct
                circle.a();

                // enable the save menu item since we can now save the address change
                optionsMenu.findItem(R.id.addr_save_menu_item).setEnabled(true);
            }

            @Override
            public void c(j_2 marker) {
                // nothing to do here
            }

        });

        placeMarker(center, "Tap, hold, and drag to Adjust Location");
    }

    private void showSaveConfirmDialog() {
        // Only "Yes" sends the update. "No" just dismisses the dialog and leaves the activity open
        // for more edits.
        new AlertDialog.Builder(AddressUpdateActivity.this, R.style.Theme_AlertDialog)
                .f(android.R.drawable.ic_dialog_map)
                .p("Save Changes")
                .i("Do you want to permanently fix the address and map location for this sale?")
                .m("Yes", new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // send this adjustment to the server
                        new UpdateListingTask(marker.b().n, marker.b().o).execute(sale);
                    }

                })
                .j("No", null)
                .r();
    }

    //////////////////////////////////////
    // upload data to server and finish the activity
    ///////////////////////////////////////
    private class UpdateListingTask extends AsyncTask<SaleInfo, Void, String> {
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
        protected String doInBackground(SaleInfo... sales) {
            return updateListing(sales);
        }

        protected String updateListing(SaleInfo... sales) {
            SaleInfo sale = sales[0];
            // Possible outcomes are "ok", null for a non-success HTTP status, and any other
            // string. showUpdateResult treats everything except "ok" as failure.
            String result = "error";
            try {
                String url = AppConfig.getInstance().getServerUrl()+"/updatelisting.php5";
                // The href and the address are URL-encoded as UTF-8. Latitude and longitude go in
                // as plain decimal text, for example 47.61 becomes "47.61".
                url += "?href="+URLEncoder.encode(sale.url, "UTF-8");
                url += "&address="+URLEncoder.encode(sale.address, "UTF-8");
                url += "&lat="+String.valueOf(lat);
                url += "&lon="+String.valueOf(lng);

                w_2 client = AppConfig.getInstance().getHttpClient();
                z_2 request = new z_2.a_2().h(url).a();
                b0_2 response = null;

                // If the request throws, this stays "-1". That text never contains the success
                // phrase, so the result becomes "unexpected error!".
                String rspStr = "-1";
                try {
                    response = client.a(request).c();

                    if (!response.C()) {
                        return null;
                    }

                    rspStr = response.c().p();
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
    private class GeocodeTask extends AsyncTask<String, Void, GeocodeResult> {
        double lat, lng;

        public GeocodeTask(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        protected GeocodeResult doInBackground(String... addresses) {
            return geocode(addresses);
        }

        protected GeocodeResult geocode(String... addresses) {
            GeocodeResult result = GeocodeClient.geocode(addresses[0], lat, lng, 1.0);
            return result;
        }

        protected void onPostExecute(GeocodeResult geocodeResult) {
            showGeocodeResult(geocodeResult);
        }

        protected void showGeocodeResult(GeocodeResult geocodeResult) {
            EditText address = (EditText) findViewById(R.id.updatedAddress);

            // if we found it, then move the map there and replace the address text with the formatted address
            if (geocodeResult.lat !=0) {
                // An empty formatted address leaves sale.address unchanged and gives the new
                // marker an empty label.
                if (!geocodeResult.formattedAddress.isEmpty()) {
                    // if we got back the formatted address, set it on the original saved sale.
                    // it will be sent with the update (if user chooses to save)
                    sale.address = geocodeResult.formattedAddress;
                }

                // place the marker where it needs to be based on the geocode
                placeMarker(new LatLng(geocodeResult.lat, geocodeResult.lng), geocodeResult.formattedAddress);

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
        Toolbar toolbar = (Toolbar) findViewById(R.id.addressupdate_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().r(true);

        MapFragment fragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_update_address);
        fragment.a(this);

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
