/*
 * Edits a note in an AlertDialog whose text view is prefilled from the constructor argument. Save
 * and Cancel hide the keyboard and report to a NoteListener, which reads the edited text back
 * through getNoteText. setListener must be called before the dialog is shown. The info button
 * opens the tutorial at the notes tip.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.telvono.R;
import com.telvono.TutorialPagerActivity;

public class NoteDialogFragment extends DialogFragment
{
    TextView noteView;
    String noteText;
    NoteListener listener;

    /**
     * Used when the framework recreates the dialog; noteText then stays null.
     */
    public NoteDialogFragment()
    {
    }

    public NoteDialogFragment(String text)
    {
        noteText = text;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Restored by the framework, the dialog has no listener to save to, so it closes.
        if(listener == null) dismiss();
    }

    /**
     * Inflated with no parent because the AlertDialog builder hosts the view. The text view gets
     * focus so typing can start at once.
     */
    private View buildNoteView()
    {
        LayoutInflater inf = requireActivity().getLayoutInflater();
        View view = inf.inflate(R.layout.note_dialog, null);

        noteView = view.findViewById(R.id.note_stickynote);
        noteView.setText(noteText);
        noteView.requestFocus();

        ImageView infobutton = view.findViewById(R.id.note_info_button);
        infobutton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hides the keyboard before switching to the tutorial activity.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(noteView.getWindowToken(), 0);

                Intent intent = new Intent(getActivity(), TutorialPagerActivity.class);
                intent.putExtra("openTip", "info notes");
                getActivity().startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(buildNoteView());

        builder.setPositiveButton("Save", new DialogInterface.OnClickListener()
           {
               public void onClick(DialogInterface dialog, int id)
               {
                   InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                   imm.hideSoftInputFromWindow(noteView.getWindowToken(), 0);

                   // Save reports before dismissing, while Cancel dismisses first and then
                   // reports. In both cases the listener gets this fragment and can call
                   // getNoteText.
                   listener.onSave(NoteDialogFragment.this);
                   dialog.dismiss();
               }
           }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
           {
               public void onClick(DialogInterface dialog, int id)
               {
                   InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                   imm.hideSoftInputFromWindow(noteView.getWindowToken(), 0);

                   dialog.dismiss();
                   listener.onCancel(NoteDialogFragment.this);
               }
           });

        return builder.create();
    }

    /**
     * Valid only after onCreateDialog has built the view; before that noteView is null.
     */
    public String getNoteText()
    {
        return noteView.getText().toString();
    }

    public void setListener(NoteListener l)
    {
        listener = l;
    }

    public interface NoteListener
    {
        void onSave(DialogFragment dialog);
        void onCancel(DialogFragment dialog);
    }
}
