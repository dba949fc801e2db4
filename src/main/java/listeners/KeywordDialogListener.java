package listeners;

import android.content.DialogInterface;
import android.view.View;

/**
 * Told when the keyword-entry dialog is confirmed: the keyword field it was opened for, and the
 * dialog whose input holds the text.
 */
public interface KeywordDialogListener {
    void onKeywordEntered(View row, DialogInterface dialog);
}
