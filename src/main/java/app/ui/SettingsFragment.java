/*
 * Builds a settings menu for the MapV2 activity, mirrors stored choices from the "YSTM_prefs"
 * SharedPreferences into its switches and toggle groups, and writes each change back. onCreateView
 * inflates the layout and loads preferences before onViewCreated attaches listeners, so restoring
 * switch states fires no change handlers. Switch changes pass through onCheckedChanged, style and
 * tile choices through their toggle-group listeners, and button clicks through onClick; switch,
 * toggle and non-info button paths end by handing a view id to the activity's handleMenuAction.
 * onResume reloads preferences and recolours or enables sections depending on whether the activity
 * has a location.
 */
package app.ui;

import app.analytics.AnalyticsTracker;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.telvono.MapV2;
import com.telvono.R;
import com.telvono.TutorialPagerActivity;
import com.telvono.utilities.GlobalAppClass;

public class SettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
	private View rootView = null;
	/**
	 * These public flags mirror the stored switch states; loadPreferences and the change handlers
	 * keep them in step with the preferences.
	 */
	public boolean markViewedSales = false;
	public boolean showTraffic = false;
	public boolean drivingMode = false;
	public boolean cymemex = false;
	public boolean declutter = false;

	/**
	 * activeColor is replaced in loadPreferences by the text colour of account_overline;
	 * currentColor, the tint for disabled entries, switches between lightColor and darkColor with
	 * the system night mode.
	 */
	private int activeColor = Color.BLACK;
	private final int lightColor = Color.rgb(204, 204, 204);
	private final int darkColor = Color.rgb(68, 68, 68);
	private int currentColor = lightColor;


	/**
	 * Walks the layout recursively, registering this fragment for clicks on buttons and switches
	 * and for check changes on switches. Matching uses exact classes, so a subclass of any listed
	 * widget, or a ViewGroup other than LinearLayout or FrameLayout, is neither wired nor
	 * descended into.
	 */
	private void setClickListeners(ViewGroup linearLayout) {
		Class clz;
		View view;
		
		for(int i = 0; i < linearLayout.getChildCount(); i++) {
			view = linearLayout.getChildAt(i);
			clz = view.getClass();
			
			if(clz.equals(Button.class) || clz.equals(AppCompatButton.class) || clz.equals(MaterialButton.class)) {
				view.setOnClickListener(this);
			}
			
			if(clz.equals(Switch.class)) {
				view.setOnClickListener(this);
				((Switch)view).setOnCheckedChangeListener(this);
			}

			if(clz.equals(SwitchCompat.class)) {
				view.setOnClickListener(this);
				((SwitchCompat)view).setOnCheckedChangeListener(this);
			}
			
			if(clz.equals(LinearLayout.class) || clz.equals(FrameLayout.class))
				setClickListeners((ViewGroup) view);
		}		
	}


	MaterialButtonToggleGroup.OnButtonCheckedListener styleListener =
		(group, checkedId, isChecked) -> onStyleChanged(group, checkedId, isChecked);
	MaterialButtonToggleGroup.OnButtonCheckedListener tilesListener =
		(group, checkedId, isChecked) -> onTilesChanged(group, checkedId, isChecked);

	private void onStyleChanged(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
		// The toggle group reports both the newly checked and the unchecked button; only the
		// checked one is acted on.
		if (isChecked) {
			int style;
			// Maps the button to the stored code: day 1, night 2, auto -1, and any other id falls
			// back to 1. Analytics counts every code but 1 as dark, so choosing auto stores -1 and
			// reports dark map enabled.
			if (checkedId == R.id.day_selection) {
				style = 1;
			} else if (checkedId == R.id.night_selection) {
				style = 2;
			} else if (checkedId == R.id.auto_selection) {
				style = -1;
			} else {
				style = 1;
			}

			SharedPreferences.Editor editor = getActivity().getSharedPreferences("YSTM_prefs", 0).edit();
			editor.putInt("style", style);
			// commit writes synchronously, so the new style is stored before the activity is asked
			// to act on it.
			editor.commit();

			if (getActivity() != null) {
				((MapV2) getActivity()).handleMenuAction(R.id.style_toggle_group);
			}

			AnalyticsTracker.getInstance(getContext()).setDarkMapEnabled(style != 1);
		}
	}

	private void onTilesChanged(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
		if (isChecked) {
			// Only the satellite button maps to 1; any other checked id stores 0, the default
			// tiles.
			int tiles = checkedId == R.id.satellite_tiles_selection ? 1 : 0;

			SharedPreferences.Editor editor = getActivity().getSharedPreferences("YSTM_prefs", 0).edit();
			editor.putInt("mapTiles", tiles);
			editor.commit();

			if (getActivity() != null) {
				((MapV2) getActivity()).handleMenuAction(R.id.tiles_toggle_group);
			}
		}
	}

	/**
	 * Forwards the switch's own id, so the activity receives which setting changed.
	 */
	private void refreshMap(CompoundButton v) {
		if (getActivity() != null) {
			((MapV2) getActivity()).handleMenuAction(v.getId());
		}
	}


	
	
	/**
	 * Recurses into every nested ViewGroup except a MaterialButtonToggleGroup, which is enabled or
	 * disabled as a whole with its buttons left untouched. Leaf buttons are only recoloured, not
	 * disabled, while switches are truly enabled or disabled; any leaf whose tag contains "info"
	 * must be a Button and is always tinted active.
	 */
	private void setGroupEnabled(ViewGroup vg, boolean enable) {
		Class viewClass = vg.getClass();

		if (viewClass.equals(MaterialButtonToggleGroup.class)) {
			vg.setEnabled(enable);
			return;
		}

		View v;
		for(int i = 0; i < vg.getChildCount(); i++) {
			if(vg.getChildAt(i) instanceof ViewGroup) {
				setGroupEnabled((ViewGroup)vg.getChildAt(i), enable);
			} else {
				v = vg.getChildAt(i);
				viewClass = v.getClass();

				if(v.getTag() != null && v.getTag().toString().contains("info")) {
					tintButton((Button) v, true);
				} else if(viewClass.equals(Button.class) || viewClass.equals(AppCompatButton.class) || viewClass.equals(MaterialButton.class)) {
					tintButton((Button)v, enable);
				} else if(viewClass.equals(ImageView.class)) {
					ImageView iv = (ImageView)v;
					iv.setImageDrawable(tintDrawable(iv.getDrawable(), enable));
				} else if(viewClass.equals(Switch.class) || viewClass.equals(SwitchCompat.class)) {
					v.setEnabled(enable);
				}
			}
		}
	}


	/**
	 * Keeps only the left compound drawable, tinted, and clears top, right and bottom; a missing
	 * left drawable stays null. Text takes activeColor when enabled and currentColor otherwise.
	 */
	private void tintButton(Button button, boolean enable) {
		Drawable[] drawables = button.getCompoundDrawables();
		button.setCompoundDrawables(tintDrawable(drawables[0], enable), null, null, null);

		if(enable)
			button.setTextColor(activeColor);
		else
			button.setTextColor(currentColor);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.menu, container, false);
		// States are restored here, before onViewCreated attaches listeners, so no change handler
		// runs.
		syncFromMap();

		// These calls write the freshly loaded values back to the preferences and report them to
		// analytics again.
		setDrivingModeEnabled(drivingMode);
		setCymemexEnabled(cymemex);

		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads stored values and the activity's location state on every resume.
		updateMenuState();
		((GlobalAppClass)getActivity().getApplication()).trackScreen("Settings");
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// menu_layout must be a LinearLayout; its subtree gets click and check listeners, while
		// the two toggle groups get their own listeners.
		setClickListeners((LinearLayout) rootView.findViewById(R.id.menu_layout));
		((MaterialButtonToggleGroup)rootView.findViewById(R.id.style_toggle_group))
			.addOnButtonCheckedListener(styleListener);
		((MaterialButtonToggleGroup)rootView.findViewById(R.id.tiles_toggle_group))
			.addOnButtonCheckedListener(tilesListener);

	}



	public Drawable tintDrawable(Drawable drawable, boolean enable) {
		if(drawable == null)
			return null;

		// mutate gives this drawable its own state, so the colour filter does not spread to other
		// views sharing the resource. SRC_IN paints the tint wherever the drawable is opaque,
		// keeping its shape.
		drawable = drawable.mutate();

		if (enable)
			drawable.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		else
			drawable.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);

		return drawable;
	}


	public void updateMenuState() {
		// loadPreferences runs first because it sets activeColor and currentColor, which every
		// tint below uses. Sections needing a location follow hasLocation; the rest are always
		// shown active.
		boolean hasLocation = ((MapV2) getActivity()).hasLocation();
		loadPreferences(hasLocation);

		tintButton((Button) rootView.findViewById(R.id.subscription_menu_button), true);
		setGroupEnabled((FrameLayout) rootView.findViewById(R.id.route_syncing_menu_button), true);

		setGroupEnabled((FrameLayout) rootView.findViewById(R.id.location_frame), hasLocation);
		tintButton((Button) rootView.findViewById(R.id.change_radius_button), hasLocation);

		setGroupEnabled((FrameLayout) rootView.findViewById(R.id.search_frame), true);
		tintButton((Button) rootView.findViewById(R.id.add_sales_menu_button), true);

		setGroupEnabled((FrameLayout) rootView.findViewById(R.id.history_notes_frame), hasLocation);
		setGroupEnabled((FrameLayout) rootView.findViewById(R.id.keyword_color_frame), hasLocation);
		setGroupEnabled((FrameLayout) rootView.findViewById(R.id.check_after_view_frame), hasLocation);
		setGroupEnabled((FrameLayout) rootView.findViewById(R.id.route_only_frame), hasLocation);

		setGroupEnabled((FrameLayout) rootView.findViewById(R.id.darkmap_menu_frame), true);
		setGroupEnabled((FrameLayout) rootView.findViewById(R.id.tiles_menu_frame), hasLocation);
		setGroupEnabled((ViewGroup) rootView.findViewById(R.id.tiles_toggle_group), hasLocation);

		setGroupEnabled((FrameLayout) rootView.findViewById(R.id.traffic_frame), hasLocation);
		setGroupEnabled((FrameLayout) rootView.findViewById(R.id.driving_mode_frame), hasLocation);
		setGroupEnabled((FrameLayout) rootView.findViewById(R.id.cymemex_frame), true);

		tintButton((Button) rootView.findViewById(R.id.announcements_button), true);
		tintButton((Button) rootView.findViewById(R.id.tips_and_tricks_button), true);
		tintButton((Button) rootView.findViewById(R.id.privacy_button), true);
	}


	public void setCymemexEnabled(boolean enabled) {
		// The switch is touched only on a real change, because setChecked can fire
		// onCheckedChanged, which calls back here with the same value; the guard ends that loop.
		// Preferences and analytics are written on every call.
		if (this.cymemex != enabled) {
			this.cymemex = enabled;
			((SwitchCompat) rootView.findViewById(R.id.crowdsourceswitch)).setChecked(enabled);
		}
		SharedPreferences.Editor editor = getActivity().getSharedPreferences("YSTM_prefs", 0).edit();
		editor.putBoolean("cymemex", enabled);
		// Turning the feature off clears the shown flag, so showCymemexExplanation shows its
		// dialog again on its next call.
		if (!enabled) {
			editor.putBoolean("has_shown_cymemex_expl", false);
		}
		editor.apply();
		AnalyticsTracker.getInstance(getContext()).setCymemex(enabled);
	}

	public void setDrivingModeEnabled(boolean enabled) {
		// Same guard as setCymemexEnabled: only a real change touches the switch, preventing
		// re-entry through onCheckedChanged.
		if (this.drivingMode != enabled) {
			this.drivingMode = enabled;
			((SwitchCompat) rootView.findViewById(R.id.drivingmodeswitch)).setChecked(enabled);
		}
		SharedPreferences.Editor editor = getActivity().getSharedPreferences("YSTM_prefs", 0).edit();
		editor.putBoolean("driving_mode", enabled);
		editor.apply();
		AnalyticsTracker.getInstance(getContext()).setDrivingModeEnabled(enabled);
	}

	public void syncFromMap() {
		MapV2 map = (MapV2) getActivity();
		loadPreferences(map.hasLocation());
	}

	public void loadPreferences(boolean hasLocation) {
		SharedPreferences preferences = getActivity().getSharedPreferences("YSTM_prefs", 0);

		// Each switch takes its stored value, false when absent; driving mode and cymemex go
		// through their setters so field, switch, preference and analytics stay aligned.
		MapState.getInstance().loaded = preferences.getBoolean("history_notes", false);
		((SwitchCompat) rootView.findViewById(R.id.historynotesswitch)).setChecked(MapState.getInstance().loaded);

		markViewedSales = preferences.getBoolean("mark_viewed_sales", false);
		((SwitchCompat) rootView.findViewById(R.id.markviewedsalesswitch)).setChecked(markViewedSales);

		showTraffic = preferences.getBoolean("showTraffic", false);
		((SwitchCompat) rootView.findViewById(R.id.trafficswitch)).setChecked(showTraffic);

		setDrivingModeEnabled(preferences.getBoolean("driving_mode", false));
		setCymemexEnabled(preferences.getBoolean("cymemex", false));

		declutter = preferences.getBoolean("declutter", false);
		((SwitchCompat) rootView.findViewById(R.id.declutterswitch)).setChecked(declutter);


		//check dark mode
		int style = preferences.getInt("style", -1);
		// uiMode's night bits are masked out; only UI_MODE_NIGHT_YES counts as dark, which picks
		// currentColor below.
		boolean darkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

		MaterialButtonToggleGroup styleGroup = (MaterialButtonToggleGroup) rootView.findViewById(R.id.style_toggle_group);
		// A missing style reads as -1, and any unknown code also selects auto, e.g. a stored 5
		// checks auto_selection.
		switch (style) {
			case 1:
				styleGroup.check(R.id.day_selection);
				break;
			case 2:
				styleGroup.check(R.id.night_selection);
				break;
			case -1:
			default:
				styleGroup.check(R.id.auto_selection);
				break;
		}

		//check tiles
		int tileCode = preferences.getInt("mapTiles", 0);
		MaterialButtonToggleGroup tilesGroup = (MaterialButtonToggleGroup) rootView.findViewById(R.id.tiles_toggle_group);
		// Absent or unrecognised tile codes select the default tiles; only 1 selects satellite.
		switch (tileCode) {
			case 1:
				tilesGroup.check(R.id.satellite_tiles_selection);
				break;
			default:
			case 0:
				tilesGroup.check(R.id.default_tiles_selection);
		}

		//set color
		if (darkMode)
			currentColor = darkColor;
		else
			currentColor = lightColor;

		// Copies the current text colour of account_overline, so enabled tints match that label's
		// text.
		activeColor = ((TextView) rootView.findViewById(R.id.account_overline)).getCurrentTextColor();
	}

	public void showCymemexExplanation(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("YSTM_prefs", 0);
		boolean shown = prefs.getBoolean("has_shown_cymemex_expl", false);
		// Shown at most once until the flag is reset by disabling cymemex.
		if (!shown) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AlertDialog);
			builder.setTitle("Crowd Source");
			builder.setMessage("When this feature is enabled you will receive new map markers where we think sales may be based on real time reporting.\n\nLook for purple markers with a ⛿ icon.\n\nAs more users enable this new feature more sales will appear!");
			builder.setCancelable(true);
			builder.setPositiveButton("OK",null);
			builder.show();
			// The flag is written as soon as the dialog is shown, not when it is dismissed.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("has_shown_cymemex_expl", true);
			editor.apply();
		}
	}
	
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The switch is identified by comparing the instance with each looked-up view. Driving
		// mode and cymemex are saved through their setters' own editors, so this editor holds
		// nothing for them.
		SharedPreferences preferences = getActivity().getSharedPreferences("YSTM_prefs", 0);
		SharedPreferences.Editor editor = preferences.edit();
		
		if(buttonView == rootView.findViewById(R.id.historynotesswitch)) {
			MapState.getInstance().loaded = isChecked;
			editor.putBoolean("history_notes", MapState.getInstance().loaded);
			AnalyticsTracker.getInstance(getContext()).setHistoryEnabled(isChecked);
		}
		else if (buttonView == rootView.findViewById(R.id.markviewedsalesswitch)) {
			markViewedSales = isChecked;
			editor.putBoolean("mark_viewed_sales", isChecked);
			AnalyticsTracker.getInstance(getContext()).setHasCheckEnabled(isChecked);
		}
		else if (buttonView == rootView.findViewById(R.id.trafficswitch)){
			showTraffic = isChecked;
			editor.putBoolean("showTraffic",isChecked);
		}
		else if (buttonView == rootView.findViewById(R.id.drivingmodeswitch)) {
			setDrivingModeEnabled(isChecked);
		}
		else if (buttonView == rootView.findViewById(R.id.crowdsourceswitch)) {
			setCymemexEnabled(isChecked);
		}
		else if (buttonView == rootView.findViewById(R.id.declutterswitch)){
			declutter = isChecked;
			editor.putBoolean("declutter",isChecked);
		}
		
		// refresh the map after a short delay
		new Handler().postDelayed(() -> refreshMap(buttonView), 250);

		// apply updates the in-memory preferences at once, so they already hold the new value when
		// the delayed refresh reaches the activity 250 ms later.
		editor.apply();
	}


	@Override
	public void onClick(View view) {
		// Views tagged with "info" open the tutorial pager with the whole tag as the openTip
		// extra; switches are skipped because their changes arrive through onCheckedChanged, which
		// already refreshes the map.
		if (view.getTag() != null && view.getTag().toString().contains("info")) {
			Intent intent = new Intent(getActivity(), TutorialPagerActivity.class);
			intent.putExtra("openTip", view.getTag().toString());
			startActivity(intent);
		}
		else if(!(view instanceof Switch) && !(view instanceof SwitchCompat)) {
			((MapV2)getActivity()).handleMenuAction(view.getId());
		}
	}

}
