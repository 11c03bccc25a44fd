/*
 * Shows a one-button alert chosen by the int extra "DIALOG_TYPE_EXTRA" and finishes when that
 * alert closes. Values 0, 1 and 2 select the administrator error, the other-exception error and
 * the wrong-API-version messages. Pressing Ok sends RibootService a request to cancel all pending
 * intents and timers, followed by an uninstall request. A missing extra makes the activity finish
 * without showing anything.
 */
package wck.tools.riboot.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import wck.tools.riboot.Constants;
import wck.tools.riboot.R;
import wck.tools.riboot.RibootService;

public class A_Dialogs extends Activity {
   String _TAG = "A_Dialogs";

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if (Log.isLoggable(_TAG, Log.DEBUG))
         Log.d(_TAG, "onCreate()");

      Intent intent = getIntent();
      // -1 is the default returned when the intent has no such extra, so it means no dialog was
      // requested.
      int dialogType = intent.getIntExtra("DIALOG_TYPE_EXTRA", -1);

      if (dialogType == -1) {
         finish();
      } else {
         // showDialog goes through the managed-dialog mechanism, which calls onCreateDialog with
         // this same id.
         showDialog(dialogType);
      }
   }

   /**
    * The id passed to showDialog selects the title and message in the switch below. The buttons,
    * icon and listeners are the same for every id.
    */
   @SuppressWarnings("deprecation")
   @Override
   @Deprecated
   protected Dialog onCreateDialog(int id) {
      if (Log.isLoggable(_TAG, Log.DEBUG))
         Log.d(_TAG, "onCreateDialog()");

      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
      // Because the dialog cannot be cancelled, Back and outside touches are ignored, so the Ok
      // button is the only way to close it.
      alertDialogBuilder.setCancelable(false);
      alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);
      alertDialogBuilder.setNeutralButton(
            "Ok",
            new DialogInterface.OnClickListener() {
               // The id parameter here is the clicked button's id, and it shadows the dialog id of
               // the enclosing method.
               public void onClick(DialogInterface dialog, int id) {
                  if (Log.isLoggable(_TAG, Log.DEBUG))
                     Log.d(_TAG, "onClick()");
                  // Dismissing fires the OnDismissListener set below, which finishes the activity.
                  // The service requests that follow are still sent from this same click.
                  dialog.dismiss();

                  // Both intents target RibootService explicitly through setClass, and the cancel
                  // request is sent before the uninstall request.
                  Intent killAllTimersIntent = new Intent(Constants.ACTION_CANCEL_ALL_PENDING_INTENTS_AND_TIMERS);
                  killAllTimersIntent.setClass(A_Dialogs.this, RibootService.class);
                  startService(killAllTimersIntent);

                  Intent uninstallIntent = new Intent(Constants.UNINSTALL_APPLICATION_ACTION);
                  uninstallIntent.setClass(A_Dialogs.this, RibootService.class);
                  startService(uninstallIntent);
               }
            });
      alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
         public void onDismiss(DialogInterface dialog) {
            if (Log.isLoggable(_TAG, Log.DEBUG))
               Log.d(_TAG, "onDismiss()");
            A_Dialogs.this.finish();
         }
      });

      // Each case sets a matching message and title string pair for the alert.
      switch (id) {
         case 0:
            alertDialogBuilder.setMessage(R.string.administrator_alert_dialog_error_message);
            alertDialogBuilder.setTitle(R.string.administrator_alert_dialog_title);

            break;

         case 1:
            alertDialogBuilder.setMessage(R.string.other_exception_alert_dialog_error_message);
            alertDialogBuilder.setTitle(R.string.other_exception_alert_dialog_title);

            break;

         case 2:
            alertDialogBuilder.setMessage(R.string.wrong_api_version_dialog_error_message);
            alertDialogBuilder.setTitle(R.string.wrong_api_version_dialog_title);

            break;
      }

      AlertDialog alertDialog = alertDialogBuilder.create();

      return alertDialog;
   }

}
