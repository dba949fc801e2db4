/*
 * Shows a dialog that cannot be cancelled and asks the user to accept the privacy policy and
 * terms. The title and wording depend on whether the "profile" preferences already hold an
 * acceptance timestamp. The two policy phrases in the message are made tappable to open their web
 * pages. Accept stores the current time and calls the listener's onAccepted. Decline dismisses the
 * dialog, closes the activity's task affinity and calls onDeclined.
 */
package app.subfeatures;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.telvono.R;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public abstract class PolicyDialog {
   private static void onAccept(Activity activity, PolicyListener policyListener, DialogInterface dialog, int which) {
      // Stored in epoch seconds; any value above zero makes the next show use the "Policy Update"
      // wording.
      activity.getSharedPreferences("profile", 0).edit().putLong("policy_accepted_ts", System.currentTimeMillis() / 1000L).apply();
      policyListener.onAccepted();
   }

   private static void onDecline(Activity activity, PolicyListener policyListener, DialogInterface dialog, int which) {
      dialog.dismiss();
      // Finishes this activity and those below it with the same affinity; the listener is still
      // notified afterwards.
      activity.finishAffinity();
      policyListener.onDeclined();
   }

   public static void show(Activity activity, PolicyListener policyListener) {
      View message = View.inflate(activity, R.layout.dialog_policy_update, null);
      TextView message_content = (TextView)message.findViewById(R.id.policyText);
      String title;
      String message_string;
      // A missing key reads as 0, which selects the first-time wording.
      if (activity.getSharedPreferences("profile", 0).getLong("policy_accepted_ts", 0L) > 0L) {
         title = "Policy Update";
         message_string = "Please review our updated Privacy Policy and Terms of Use before continuing.";
      } else {
         title = "Policy";
         message_string = "Please review our Privacy Policy and Terms of Use before continuing.";
      }

      SpannableString message_spannable = new SpannableString(message_string);
      // Both message variants contain both phrases, so indexOf finds each one and the spans get
      // valid ranges.
      int privacy_string_start = message_spannable.toString().indexOf("Privacy Policy");
      int terms_string_start = message_spannable.toString().indexOf("Terms of Use");
      message_spannable.setSpan(new ClickableSpan() {
         @Override
         public void onClick(View view) {
            // A VIEW intent opens the page in whichever app handles the link.
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.app-provider.example/privacy_policy.html")));
         }
      }, privacy_string_start, privacy_string_start + "Privacy Policy".length(), 33);
      message_spannable.setSpan(new ClickableSpan() {
         @Override
         public void onClick(View view) {
            activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("https://www.app-provider.example/terms_of_use.html")));
         }
      }, terms_string_start, terms_string_start + "Terms of Use".length(), 33);
      message_content.setText(message_spannable);
      // Without LinkMovementMethod, taps on the ClickableSpans would not be delivered.
      message_content.setMovementMethod(LinkMovementMethod.getInstance());
      (new MaterialAlertDialogBuilder(activity, R.style.ThemeOverlay_MyApp_Material3_Dialog)).setTitle(title).setView(message).setCancelable(false).setPositiveButton("Accept", (dialog, which) -> {
         // The dialog cannot be cancelled, so one of these two buttons is what closes it.
         onAccept(activity, policyListener, dialog, which);
      }).setNegativeButton("Decline & Exit", (dialog, which) -> {
         onDecline(activity, policyListener, dialog, which);
      }).show();
   }

   /**
    * The caller's hook for the user's choice; each button calls exactly one of these methods.
    */
   public interface PolicyListener {
      void onAccepted();

      void onDeclined();
   }
}
