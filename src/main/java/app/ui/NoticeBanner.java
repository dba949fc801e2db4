/*
 * Shows a bottom-centered text banner for one SaleListing, built from its sale history and the
 * notes saved for its URL. A tap toggles the banner between two heights, and a long press opens
 * NoteDialogFragment; saving from the dialog persists the notes and syncs the listing on a worker
 * thread. updateText builds the text off the UI thread and posts it to the main looper. There
 * showText expands the banner, or hides it when the text is empty. The view always keeps
 * expandedHeight, and its negative bottom margin decides how much of it shows above the parent's
 * edge.
 */
package app.ui;

import app.analytics.ServerSync;

import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.telvono.R;
import com.telvono.utilities.GlobalAppClass;

import app.sales.MarkerDatabase;
import app.sales.SaleHistory;

import subscription.SubscriptionManager;

public class NoticeBanner implements NoteDialogFragment.NoteListener {
  /**
   * Sizes are dp converted to pixels through MapState.dpToPx when the banner is created.
   */
  private final int collapsedHeight = (int) MapState.dpToPx(100, GlobalAppClass.getAppContext());
  private final int expandedHeight = (int) MapState.dpToPx(200, GlobalAppClass.getAppContext());
  private final int sideMargin = (int) MapState.dpToPx(50, GlobalAppClass.getAppContext());
  private final int width = (int) MapState.dpToPx(280, GlobalAppClass.getAppContext());
  private  int padding = (int) MapState.dpToPx(10, GlobalAppClass.getAppContext());
  FragmentActivity activity;
  SaleListing note;
  /**
   * expanded is the tap toggle between collapsed and expanded heights; shown says whether the
   * banner is visible at all.
   */
  private boolean expanded = false;
  private boolean shown = false;

  TextView noteText;

  public NoticeBanner(FragmentActivity activity, RelativeLayout parent, SaleListing note){
    // With a null activity no view is built and the note is never set.
    if (activity == null) {
      return;
    }
    this.activity = activity;
    this.note = note;
    setupView(parent,
        activity.getResources().getColor(R.color.app_tint_blue),
        activity.getResources().getColor(R.color.note_background)
    );
    setNote(note);
  }

  private void setupView(RelativeLayout parent, int textcolor, int backgroundColor) {
    if (parent == null || parent.getContext() == null) return;
    noteText = new TextView(parent.getContext());

    // The height is always expandedHeight; the bottom margin of minus that height starts the view
    // fully below the parent's bottom edge, so it is hidden.
    RelativeLayout.LayoutParams noteTextLayout = new RelativeLayout.LayoutParams(width, expandedHeight);
    noteTextLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    noteTextLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
    noteTextLayout.setMargins(sideMargin, 0, sideMargin, -1 * expandedHeight);
    noteText.setLayoutParams(noteTextLayout);


    noteText.setTextAppearance(R.style.TextAppearance_AppCompat_Medium);
    noteText.setTextColor(textcolor);
    noteText.setBackgroundColor(backgroundColor);

    int padding = this.padding;
    // There is no bottom padding, so text runs down to the edge of the partly hidden view.
    noteText.setPadding(padding, padding, padding, 0);

    noteText.setOnClickListener(this::onToggleClick);
    noteText.setOnLongClickListener(this::onLongClick);
    parent.addView(noteText);
  }

  private void onToggleClick(View view) {
    expanded = !expanded;
    if (expanded) {
      animateHeight(collapsedHeight, expandedHeight);
    } else {
      animateHeight(expandedHeight, collapsedHeight);
    }

  }

  private boolean onLongClick(View view) {
    showNoticeDialog();
    return true;
  }

  private void saveNote(String noteText, int day) {
    // Runs on the worker thread that onSave starts. It writes to the database, updates the
    // in-memory listing, syncs it, and then rebuilds the text, which updateText posts to the main
    // thread.
    MarkerDatabase.getInstance().saveNotes(note, noteText, day);
    note.data.notes = noteText;
    ServerSync.getInstance().saveListingRoutes(note);
    updateText();
  }

  private void refresh() {
    updateText();
  }

  @Override
  public void onSave(DialogFragment dialog) {
    String text = ((NoteDialogFragment) dialog).getNoteText();
    // The day is read on the calling thread before the worker thread starts, so a change made
    // during the save does not affect it.
    int day = MapState.getInstance().getDay();

    new Thread(() -> saveNote(text, day)).start();
  }

  @Override
  public void onCancel(DialogFragment dialog) {
  }

  void animateHeight(int oldHeight, int newHeight) {
    // A positive Y delta moves the view down. Going from 0 to collapsedHeight gives a negative
    // delta, so the view slides up.
    Animation anim = new TranslateAnimation(
            0, 0, 0, 0,
            0, 0, 0, oldHeight - newHeight);
    anim.setAnimationListener(new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
          // A view animation only moves what is drawn, so the end position is made lasting through
          // layout params. The height stays expandedHeight and the bottom margin becomes
          // -(expandedHeight - newHeight). For example, newHeight 100dp gives a -100dp margin and
          // shows 100 of 200dp, while newHeight 0 hides the view.
          noteText.clearAnimation();
          int difference = expandedHeight - newHeight;
          RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
              width,
              newHeight + difference
          );
          lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
          lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
          lp.setMargins(sideMargin, 0, sideMargin, -1 * difference);
          noteText.setLayoutParams(lp);
        }
    });

    anim.setDuration(400);
    noteText.startAnimation(anim);
  }

  public void collapse() {
    // Hiding starts from the height now visible, expanded or collapsed, and slides down to 0.
    int from = collapsedHeight;
    if (expanded) {
      from = expandedHeight;
    }
    animateHeight(from, 0);
    shown = false;
  }

  public  void setNote(SaleListing note){
    this.note = note;
    new Thread(this::refresh) .start();
  }

  public void expand() {
    // Only a hidden banner animates in to the collapsed height; one already shown keeps its
    // current height.
    if (!shown) {
      animateHeight(0, collapsedHeight);
    }
    shown = true;
  }

  public void showNoticeDialog() {
    // Reads saved notes on the calling thread; null becomes empty, so the dialog always opens with
    // text.
    String notes = MarkerDatabase.getInstance().getNotes(note.data.url);
    if (notes == null) {
      notes = "";
    }
    NoteDialogFragment dialog = new NoteDialogFragment(notes);
    dialog.setListener(this);
    dialog.show(activity.getSupportFragmentManager(), "NoticeDialogFragment");
  }

  public void expandIfHasText() {
    // Uses the text already shown; nothing is recomputed.
    if (noteText.getText().length() > 0) {
      expand();
    }
  }

  // runs off the UI thread; the text is shown on the main thread
  void updateText() {
    if (note == null) {
        return;
    }
    String saleHistory = "";
    // Sale history appears only when the user has some subscription access and the map state has
    // loaded.
    if (SubscriptionManager.hasAnyAccess() && MapState.getInstance().loaded) {
        saleHistory = SaleHistory.buildHistoryText(note);
    }
    String notes = MarkerDatabase.getInstance().getNotes(note.data.url);
    String text = "";
    if (!saleHistory.isEmpty()) {
      text = text + saleHistory + "\n";
    }
    if (notes != null && notes.length() > 0) {
      text = text + notes;
    }
    final SpannableString ss = new SpannableString(text);
    // The italic span covers exactly the history prefix; with no history its length is 0 and
    // nothing is styled.
    ss.setSpan(new StyleSpan(Typeface.ITALIC), 0, saleHistory.length(), 0);
    new Handler(Looper.getMainLooper()).post(() -> showText(ss));
  }

  private void showText(SpannableString ss) {
    noteText.setText(ss);
    // Empty text hides the banner, so a listing with no history and no notes shows nothing.
    if (ss.length() == 0) {
      collapse();
    } else {
      expand();
    }
  }

}
