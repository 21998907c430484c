/*
 * Static helpers that show non-cancelable AlertDialogs, an indefinite snackbar and a progress
 * overlay. Several OK handlers send a broadcast whose action is an activity class name, so a
 * receiver registered under that name can react, for example by closing. The progressDialog field
 * is the single slot shared by showProgress and showConnectingProgress. Either hide method
 * dismisses whatever dialog the slot holds.
 */
package com.zaltazo.Utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zaltazo.Class.User;
import com.zaltazo.GuestActivity;
import com.zaltazo.GuestPortActivity;
import com.zaltazo.GuestStationInfoActivity;
import com.zaltazo.MainActivity;
import com.zaltazo.PreLoginActivity;
import com.zaltazo.R;
import com.zaltazo.RequestRFIDActivity;
import com.google.android.material.snackbar.Snackbar;

public class Alert {

    /**
     * This holds one dialog at a time and keeps its reference after dismissal. A later hide call
     * dismisses it again, inside a try.
     */
    public static AlertDialog progressDialog;

    /**
     * Any exception while building or showing the dialog, such as one from a context whose window
     * is gone, is swallowed and nothing is shown.
     */
    public static void alertOkButton(final Context context, String title, String alertMessage){
        try {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
            // A null title gives a dialog with only a message and an OK button.
            if(title != null) alertDialog.setTitle(title);
            alertDialog.setCancelable(false).setMessage(alertMessage).setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
        } catch (Exception ignored){
        }
    }

    /**
     * Unlike alertOkButton, this has no try, so a failure to show the dialog reaches the caller.
     */
    public static void alertOkButtonWithFinishActivity(final Context context, String title, String alertMessage){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        if(title != null) alertDialog.setTitle(title);
        alertDialog.setCancelable(false).setMessage(alertMessage).setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // The action is the runtime class name of the context, so an activity
                        // listening for its own name is told the OK was pressed.
                        context.sendBroadcast(new Intent(context.getClass().getName()));
                    }
                }).show();
    }

    public static void alertOkButtonWithLogout(final Context context, String title, String alertMessage){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.AlertDialogStyle);
        if(title != null) alertDialog.setTitle(title);
        alertDialog.setCancelable(false).setMessage(alertMessage).setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // The stored user is cleared before the broadcast, so receivers already
                        // see the logged-out state.
                        User.clear();
                        context.sendBroadcast(new Intent(context.getClass().getName()));
                    }
                }).show();
    }

    public static void alertRFIDRequestSuccess(final Context context, String orderId){
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The view is inflated with no parent, and the order id is written into it before the
        // dialog is built.
        View dialogView = layoutInflater.inflate(R.layout.layout_rfid_order_dialog, null, false);
        ((TextView)dialogView.findViewById(R.id.textViewOrderId)).setText(orderId);
        new AlertDialog.Builder(context, R.style.AlertDialogStyle).setCancelable(false).setView(dialogView).setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // Two broadcasts go out: one to the calling context's class name and one to
                // RequestRFIDActivity's, so both can react.
                context.sendBroadcast(new Intent(context.getClass().getName()));
                context.sendBroadcast(new Intent(RequestRFIDActivity.class.getName()));
            }
        }).show();
    }

    /**
     * Method to Alert Guest to Login or not
     * @param alertMessage : custom message
     */
    public static void alertGuestToLogin(final Context context, String alertMessage){
        new AlertDialog.Builder(context, R.style.AlertDialogStyle).setCancelable(false).setMessage(alertMessage).setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // OK notifies the caller and three guest activities by class name. Cancel only
                // closes the dialog and sends nothing.
                context.sendBroadcast(new Intent(context.getClass().getName()));
                context.sendBroadcast(new Intent(GuestPortActivity.class.getName()));
                context.sendBroadcast(new Intent(GuestStationInfoActivity.class.getName()));
                context.sendBroadcast(new Intent(GuestActivity.class.getName()));
            }
        }).setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).show();
    }

    /**
     * The only button is "update now" and the dialog is non-cancelable, so the user cannot dismiss
     * it and keep using the app.
     */
    public static void alertForceToUpdateApp(final Context context){
        new AlertDialog.Builder(context, R.style.AlertDialogStyle).setCancelable(false)
                .setMessage(String.format(context.getString(R.string.new_version_of_s_available_on_store), context.getString(R.string.app_name)))
                .setPositiveButton(context.getString(R.string.update_now), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        try {
                            // The market: scheme needs an installed store app; without one,
                            // startActivity throws and the catch swallows it.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (Exception ignored){
                        }
                        // The close-app broadcasts go out even if the store could not be opened,
                        // carrying CLOSE_APP in the "action" extra to MainActivity and
                        // PreLoginActivity.
                        context.sendBroadcast(new Intent(MainActivity.class.getName()).putExtra("action", AppConfig.CLOSE_APP));
                        context.sendBroadcast(new Intent(PreLoginActivity.class.getName()).putExtra("action", AppConfig.CLOSE_APP));
                    }
                }).show();
    }

    public static void snackbarOk(View view, String msg) {
        // LENGTH_INDEFINITE keeps the snackbar on screen until the OK action dismisses it.
        final Snackbar snackBar = Snackbar.make(view, msg, Snackbar.LENGTH_INDEFINITE);
        snackBar.setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                snackBar.dismiss();
            }
        }).show();
    }

    /**
     * Show Progress in this method and close bu hideProgress()
     * @param context: context for progress
     */
    public static void showProgress(Context context){
        // The previous dialog is dismissed before the reference is replaced; without this an older
        // dialog would stay visible with nothing left to dismiss it.
        hideProgress();
        try {
            // If building fails, the exception is swallowed and progressDialog still points at the
            // old, already dismissed dialog.
            progressDialog = new AlertDialog.Builder(context)
                    .setView(LayoutInflater.from(context).inflate(R.layout.layout_progress_dialog, null))
                    .setCancelable(false).show();
        } catch (Exception ignored) {
        }
    }

    public static void hideProgress(){
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored){
        }
    }

    public static void showConnectingProgress(Context context){
        hideConnectingProgress();
        try {
            // This uses the same slot as showProgress but a fullscreen style and a
            // charger-connecting layout.
            progressDialog = new AlertDialog.Builder(context, R.style.FullscreenAlertDialogStyle)
                    .setView(LayoutInflater.from(context).inflate(R.layout.layout_charger_connecting_progress, null))
                    .setCancelable(false).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * This behaves the same as hideProgress because both use one field, so either can dismiss the
     * other's dialog.
     */
    public static void hideConnectingProgress(){
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception ignored){
        }
    }
}
