/*
 * Dialog fragment offering optional sub-features: three switches, plus a group of category chips
 * that is shown only while MarkerDatabase has no filters. shouldShowSubFeatureDialog decides
 * whether to show the dialog, records when it was shown and then shows it. On OK, onClick writes
 * the switch states to the same preferences file and saves the checked chips as CategoryFilter
 * entries through saveKeywords. It then posts a dismissed event and an enabled DrivingEvent on the
 * default EventBus. Both buttons end by dismissing.
 */
package app.subfeatures;

import app.analytics.MarkerColors;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.telvono.R;

import app.events.DrivingEvent;
import app.events.SubFeaturesDismissedEvent;
import app.sales.CategoryFilter;
import app.sales.MarkerDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

public class SubFeaturesDialog extends DialogFragment implements View.OnClickListener{
    private SwitchMaterial historyNotesSwitch;
    private SwitchMaterial markViewedSalesSwitch;
    private ChipGroup chipGroup = null;

    /**
     * The first defaultCheckedCount entries of categoryNames start checked: estate, moving and
     * community.
     */
    int        defaultCheckedCount = 3;
    String []  categoryNames       = {"estate", "moving", "community",
                                      "toys", "clothing", "furniture"};
    private SwitchMaterial drivingModeSwitch;
    /**
     * A colour is chosen by chip position modulo this length. The six default chips use indices 0
     * to 5, so the modulo only wraps if more than eight chips exist.
     */
    int[] chipColors = {
            Color.MAGENTA, Color.BLUE, Color.YELLOW, Color.GREEN,
            MarkerColors.ORANGE, MarkerColors.BROWN,
            MarkerColors.PINK, MarkerColors.TEAL
    };

    private void saveKeywords() {
        // only save if no categories exist
        MarkerDatabase mdb = MarkerDatabase.getInstance();
        if (!mdb.getFilters().isEmpty()) {
            return;
        }
        List<CategoryFilter> cfList = new ArrayList<>();
        // add checked categories
        for (int i = 0; i < chipGroup.getChildCount(); i++) {
            Chip mchip = (Chip) chipGroup.getChildAt(i);
            if (mchip.isChecked()) {
                int ndx = i % chipColors.length;
                cfList.add(new CategoryFilter(
                        mchip.getText().toString(),
                        chipColors[ndx], true));
            }
        }
        // save list
        if (!cfList.isEmpty()) {
            mdb.saveFilters(cfList);
        }
    }

    private static void onChipsChanged(ChipGroup group, List<Integer> checkedIds) {
    }

    private void setupChips(View view) {
        chipGroup = (ChipGroup) view.findViewById(R.id.chip_group);
        // When filters already exist, the chips and their menu button are hidden and no chips are
        // added. saveKeywords also returns early in that case.
        if (!MarkerDatabase.getInstance().getFilters().isEmpty()) {
            View btn = view.findViewById(R.id.keywords_menu_button);
            btn.setVisibility(View.GONE);
            chipGroup.setVisibility(View.GONE);
            return;
        }

        for (int i = 0; i < categoryNames.length; i++) {
            Chip chip = (Chip) getLayoutInflater().inflate(R.layout.chip_layout,
                    null, false);
            chip.setText(categoryNames[i]);
            chip.setCheckedIconVisible(true);
            // With defaultCheckedCount 3, i = 0, 1 and 2 start checked, and i = 3 to 5 start
            // unchecked.
            boolean isCheck = i < defaultCheckedCount;
            chip.setChecked(isCheck);
            chipGroup.addView(chip);
        }

        chipGroup.setOnCheckedStateChangeListener(
                (group, checkedIds) -> onChipsChanged(group, checkedIds));
    }

    public static void postSubFeaturesEnabledEvent() {
        DrivingEvent drivingEvent = new DrivingEvent();
        drivingEvent.setEnabled(true);
        EventBus.getDefault().post(drivingEvent);
    }

    public static void postSubFeaturesDismissedEvent() {
        SubFeaturesDismissedEvent dismissed = new SubFeaturesDismissedEvent();
        EventBus.getDefault().post(dismissed);
    }

    public static boolean shouldShowSubFeatureDialog(
            Context context, FragmentManager fragMan,
            boolean detectionEnabled) {

        SharedPreferences prefs = context.getSharedPreferences("YSTM_prefs", Context.MODE_PRIVATE);
        long lastTime = prefs.getLong("timeShownSubFeaturesDialog", 0);
        // The stored time is in seconds, so milliseconds are divided by 1000 before comparing.
        long curtime = System.currentTimeMillis() / 1000;
        // Thirty days is 2,592,000 seconds. When no time is stored, lastTime is 0, so the first
        // call passes this check.
        boolean timeCheck = curtime - lastTime >= TimeUnit.DAYS.toSeconds(30);

        boolean showCheck;
        // show dialog only if not previously enabled and not already on
        if (detectionEnabled && timeCheck) {
            // The dialog is still worth showing if either preference is unset or false, or if no
            // category filters exist. It is skipped only when all three features are already on.
            showCheck = !prefs.getBoolean("history_notes", false);
            showCheck = showCheck || !prefs.getBoolean("mark_viewed_sales", false);
            MarkerDatabase mdb = MarkerDatabase.getInstance();
            showCheck = showCheck || mdb.getFilters().isEmpty();
        } else {
            showCheck = false;
        }

        if (showCheck) {
            SharedPreferences.Editor editor = prefs.edit();
            // The time is recorded before the dialog is shown, so later calls within 30 days
            // return false even if the user cancels.
            editor.putLong("timeShownSubFeaturesDialog", curtime);
            editor.apply();

            SubFeaturesDialog newFragment = new SubFeaturesDialog();
            newFragment.show(fragMan, "useSubFeatureDialog");
            return true;
        } else {
            return false;
        }
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.sub_features_dialog, container, false);
        historyNotesSwitch = rootView.findViewById(R.id.historynotesswitch);
        markViewedSalesSwitch = rootView.findViewById(R.id.markviewedsalesswitch);
        drivingModeSwitch = rootView.findViewById(R.id.drivingmodeswitch);
        View okButton = rootView.findViewById(R.id.subDialogOkButton);
        okButton.setOnClickListener(this);
        View cancelButton = rootView.findViewById(R.id.subDialogCancelButton);
        cancelButton.setOnClickListener(this);

        setupChips(rootView);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // Cancel skips saving entirely and only dismisses.
        if (view.getId() == R.id.subDialogOkButton) {
            SharedPreferences prefs = getActivity()
                    .getSharedPreferences("YSTM_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("history_notes",
                    historyNotesSwitch.isChecked());
            editor.putBoolean("mark_viewed_sales",
                    markViewedSalesSwitch.isChecked());
            editor.putBoolean("driving_mode",
                    drivingModeSwitch.isChecked());
            // commit writes the preferences synchronously, so they are stored before the keywords
            // are saved and the events are posted.
            editor.commit();
            saveKeywords();

            // notify setting changed
            postSubFeaturesDismissedEvent();
            // The DrivingEvent is always posted with enabled set to true, whatever
            // drivingModeSwitch shows.
            postSubFeaturesEnabledEvent();
        }

        // always close
        dismiss();
    }
}
