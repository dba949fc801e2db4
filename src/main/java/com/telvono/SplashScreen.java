/*
 * Gates the app's start before the map screen: it reads an optional deep link, redeems a passed
 * coupon, checks Google Play Services, then requires a privacy-policy acceptance and a terms popup
 * before launching the map activity. Steps are chained through delayed Handler posts, so each one
 * runs later on the main thread rather than inside the previous callback. Acceptance state lives
 * in the "profile" preferences (a policy timestamp and an accepted terms version), and
 * routeNextScreen re-reads it on each call to choose the next step. The coupon and route values
 * gathered earlier are passed on as extras when the map starts.
 */
package com.telvono;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.telvono.utilities.GlobalAppClass;

import org.json.JSONException;
import org.json.JSONObject;

import app.subfeatures.PolicyDialog;
import app.ui.CouponClient;

import subscription.SubscriptionManager;

public class SplashScreen extends Activity {
	private static final int REQUEST_CODE_RECOVER_PLAY_SERVICES = 1;

	boolean readyToOpenMap = false;
	private String couponCode = null;
	private int couponValue = 0;
	private String couponType = "";
	/**
	 * Filled from a customroute deep link; loadRouteDay stays -1 when no usable day was given.
	 */
	private String loadRouteId = null;
	private int loadRouteDay = -1;
	private final String logTag = SplashScreen.class.getSimpleName();
	
	@SuppressWarnings("deprecation")
	private class CouponTask extends AsyncTask<String, Void, String> {
		Context c;
		
		public CouponTask(Context cont){
			this.c = cont;
		}
		
		@Override
	    protected String doInBackground(String... args) {
            CouponClient client = CouponClient.getInstance();
            String couponTxt = client.fetchCoupon(args[0]);
            return couponTxt;
        }
		
        @Override
        protected void onPostExecute(String result) {
        	// An empty response skips parsing, but the flow below still continues.
        	if (result.length() > 0){
        		try{
        			JSONObject jobj = new JSONObject(result);
	        		couponValue = jobj.getInt("validity");
	        		couponType = jobj.getString("product");
	        		// Only a validity of exactly 1 grants anything: subscription records a local
	        		// subscription, promotion sets promote_coupon, and other product names change
	        		// nothing here but still reach the map as couponType.
	        		if (couponValue == 1){
	        			if (couponType.equals("subscription")){
	        				SubscriptionManager.recordLocalSubscription(this.c);
	        			} else if (couponType.equals("promotion")){
	        				SharedPreferences pSharedPref = this.c.getSharedPreferences("YSTM_prefs",Context.MODE_PRIVATE);
		        			SharedPreferences.Editor pEditor = pSharedPref.edit();
		        			pEditor.putBoolean("promote_coupon", true);
		        			pEditor.commit();
	        			}
	        		} 
        		} catch (JSONException e) {
        			// malformed coupon response: continue without a coupon
        		}
        	}
        	// Runs whether or not the coupon parsed, so a bad or empty coupon does not stop
        	// startup.
        	new Handler().postDelayed(() ->
            {
                continueAfterCoupon();
            }, 200);
        }
        
        private void continueAfterCoupon(){
        	checkPlayServices(); 
        }
	
	}
	
	private void showPrivacyPolicy(){
		showPolicyDialog();
	}
	
	/**
	 * Declining closes the splash screen; accepting runs routing again, which picks the next step
	 * from the stored acceptance values.
	 */
	private void showPolicyDialog(){
		final ViewGroup vgroup = (ViewGroup)findViewById(R.id.popup_layout);
		final ViewGroup tgrp = (ViewGroup)findViewById(R.id.mainsplashlayout);

		PolicyDialog.show(this, new PolicyDialog.PolicyListener(){
			@Override
			public void onDeclined() {
				finish();
			}
			@Override
			public void onAccepted() {
				routeNextScreen();
			}
			
		});
	}

	/**
	 * SUCCESS marks the map as openable and routes on; any other status shows a non-cancelable
	 * dialog whose buttons open the platform's recovery dialog or close the screen. If the check
	 * itself throws, the flow continues as if it had succeeded.
	 */
	private void checkPlayServices(){
		 final Activity a = this;
		 try {
			int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(a);
			if (status == ConnectionResult.SUCCESS){
			    readyToOpenMap = true;
			    routeNextScreen();
			} else {
				// Every failing status (missing, update required, disabled, invalid, updating ...) gets
				// the update dialog.
					// Tracking failures are swallowed so the dialog is still shown.
					try {
	           				GlobalAppClass gApp1 = (GlobalAppClass)this.getApplication();
	        				gApp1.trackEvent("SplashScreen", "event", "Update Map dialog", 0);
	        		} catch (Exception ex1){
	        			ex1.toString();
	        		}
					new AlertDialog.Builder(this, R.style.Theme_AlertDialog)
		            .setIcon(android.R.drawable.ic_dialog_alert)
		            .setTitle("Google Play Services")
		            .setMessage("This app requires Google Play Services to be installed/updated.")
		            .setCancelable(false)
		            .setPositiveButton("Update Map", (di, i) -> onUpdateClicked(di, i))
		            .setNegativeButton("Cancel", (di, i) -> onUpdateCancelled(di, i))
		            .show();
					
			}
		 } catch (Exception e){
			  readyToOpenMap = true;
			  routeNextScreen();
		 }
	}

	private void scheduleTosPopup(){
		new Handler().postDelayed(() ->
        {
            openTosPopupDelayed();
        },500);
	}

	
	/**
	 * The popup is 90% of the splash layout's current size, e.g. 1080x1920 gives 972x1728, so the
	 * layout must already be measured. The installed versionCode is captured for the Continue
	 * handler, which stores it as the accepted terms version. Any exception skips the popup and
	 * goes straight to the map launch.
	 */
	private void showTosPopup() {
		try{
		final Activity a = this;
		final int version;
		PackageInfo pi = a.getPackageManager().getPackageInfo(a.getPackageName(), 0);
		version = pi.versionCode;
		LayoutInflater inflater = (LayoutInflater) a.getSystemService(LAYOUT_INFLATER_SERVICE);
		final ViewGroup vgroup = (ViewGroup)findViewById(R.id.popup_layout);
		final View popupView = inflater.inflate(R.layout.tospopup, vgroup);
		
		final RelativeLayout relativeLayoutC = (RelativeLayout) findViewById(R.id.mainsplashlayout);
		int width = (int) (relativeLayoutC.getWidth() * 0.9);
		int height = (int) (relativeLayoutC.getHeight() * 0.9);
		final PopupWindow popup = new PopupWindow(popupView, width, height, true);
		popup.showAtLocation(relativeLayoutC, Gravity.CENTER, 0, 0);
		WebView tosWebView = (WebView)popupView.findViewById(R.id.tos_webview);
		tosWebView.setWebViewClient(new WebViewClient());
		WebSettings webSettings = tosWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
		tosWebView.setWebChromeClient(new WebChromeClient());
		tosWebView.loadUrl("https://policy.example/about.html");
		Button agreeTos = (Button)popupView.findViewById(R.id.agree_tos);
		agreeTos.setText("Continue");
		agreeTos.setOnClickListener((v) ->
		{
		    onTosAgreed(version, popup, v);
		});
		Button cancelTos = (Button)popupView.findViewById(R.id.cancel_tos);
		cancelTos.setVisibility(View.GONE); // no Cancel button
		cancelTos.setOnClickListener((v) ->
		{
		    onTosCancelled(popup, v);
		});
		// Dismissing without agreeing finds no stored version and reopens the popup; once a
		// version is stored, the popup stops coming back.
		popup.setOnDismissListener(() ->
		{
		    onTosDismissed();
		});
		} catch(Exception e){
			e.toString();
        	scheduleMapLaunch();
        }	
	}
	
	private void scheduleMapLaunch(){
		new Handler().postDelayed(() ->
        {
            launchMap();
        }, 750);
	}

	private void openTosPopupDelayed(){
		showTosPopup();
	}
	
	/**
	 * The previous accepted version is kept under tos_w_version_last before tos_w_version is
	 * overwritten, so a first acceptance records 0 as the last value. Because the commit happens
	 * before dismiss, the dismiss listener already sees the new version and does not reopen the
	 * popup.
	 */
	private void onTosAgreed(final int version, PopupWindow pw, View v) {
		SharedPreferences settings = getSharedPreferences("profile", 0);
        SharedPreferences.Editor editor = settings.edit();
		int latest_version_accepted = settings.getInt("tos_w_version", 0);
		editor.putInt("tos_w_version_last", latest_version_accepted);
		editor.putInt("tos_w_version", version);
		editor.commit();
		// Routing again now finds the terms accepted and, with the policy already accepted,
		// schedules the map launch.
		new Handler().postDelayed(() ->
        {
            retryRouting();
        },200);
		
		pw.dismiss();
	}

	/**
	 * Applies the saved night-mode style first (default -1), then picks exactly one next step:
	 * policy dialog if no acceptance timestamp, else terms popup if no accepted version, else the
	 * map. Each accepted step calls back here, so the chain advances one stage per call.
	 */
	private void routeNextScreen(){
		int cachedPreference;
		SharedPreferences prefs = getSharedPreferences("profile", 0);
		cachedPreference = getSharedPreferences("YSTM_prefs", 0).getInt("style",-1);
		AppCompatDelegate.setDefaultNightMode(cachedPreference);
		int latest_tos_accepted = prefs.getInt("tos_w_version", 0);
		long latest_pp_accepted = prefs.getLong("policy_accepted_ts", 0);
		if (latest_pp_accepted == 0){
			schedulePrivacyPolicy();
		} else {
			if (latest_tos_accepted == 0){
				scheduleTosPopup();		
			} else {
				scheduleMapLaunch();
			}
		}
	}

	private void retryRouting(){
		routeNextScreen();
	}
	
	private void schedulePrivacyPolicy(){
		new Handler().postDelayed(() ->
        {
            showPrivacyPolicy();
        },500);
	}

	private void onTosDismissed() {
		SharedPreferences settings = getSharedPreferences("profile", 0);
		int latest_version_accepted = settings.getInt("tos_w_version", 0);
		if (latest_version_accepted == 0){
			scheduleTosPopup();
		}
	}
	
	private void onTosCancelled(PopupWindow pw, View v) {
		pw.dismiss();
        finish();
	}
	
	/**
	 * The status is queried again so the recovery dialog matches the current problem; if getting
	 * or showing it throws, routing continues instead.
	 */
	private void onUpdateClicked(DialogInterface dialog, int which) {
		try{
			GoogleApiAvailability apiInstance = GoogleApiAvailability.getInstance();
		    int statusCode = apiInstance.isGooglePlayServicesAvailable(this);
		    apiInstance.getErrorDialog(this, statusCode, REQUEST_CODE_RECOVER_PLAY_SERVICES).show();
		    try {
        			GlobalAppClass gApp = (GlobalAppClass)this.getApplication();
        			gApp.trackEvent("SplashScreen", "button", "Update Map click", 0);
   			} catch (Exception ex1){
    				String etxt1 = ex1.toString();
   			}
		} catch (Exception ex) {
			routeNextScreen();
		}
	}

	private void onUpdateCancelled(DialogInterface dialog, int which) {
		finish();
	}

	private void launchMap(){
		// This is only true after Play Services reported SUCCESS or its check threw. Routing after
		// the update dialog failed leaves it false, so the screen just closes.
		if (readyToOpenMap){
			Intent intent = new Intent();
			// The map activity is targeted by class name; loadRouteId may be null and loadRouteDay
			// -1 when no route link was given.
			intent.setClassName("com.telvono", "com.telvono.MapV2");
			intent.putExtra("couponType", couponType);
			intent.putExtra("couponValue", couponValue);
			intent.putExtra("loadRouteId", loadRouteId);
			intent.putExtra("loadRouteDay", loadRouteDay);
			startActivity(intent);
			finish();
		} else {
			finish();
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        try {
	        Intent intent = getIntent();
	        Uri deepLinkURI = intent.getData();
	        if (deepLinkURI != null) {
	            String firstSeg = deepLinkURI.getPathSegments().get(0);
	            if (firstSeg.equals("coupon")) {
	                String couponCode = deepLinkURI.getQueryParameter("code");
	                if (couponCode != null) {
	                    this.couponCode = couponCode;
	                }
	            } else if (firstSeg.equals("customroute")) {
                	loadRouteId = deepLinkURI.getQueryParameter("unique_id");
                	try{
                		// A missing or non-numeric day, e.g. day=abc, leaves -1.
                		loadRouteDay = Integer.parseInt(deepLinkURI.getQueryParameter("day"));
                	}catch(Exception nfe) {
                		loadRouteDay = -1;
                	}
                } 
	        }
        } catch(Exception e){
        	e.toString();
        }
    }
	 
	@Override
    public void onResume() {
        super.onResume();
       
        if (couponCode != null) {
            CouponTask ct = new CouponTask(getApplicationContext());
            ct.execute(couponCode);
        } else {
        		checkPlayServices();       
        }
        
        GlobalAppClass gApp = (GlobalAppClass)this.getApplication();
        gApp.trackScreen("SplashScreen");
    }

}
