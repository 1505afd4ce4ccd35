/*
 * Builds the app's alert dialogs from string resources and returns them without showing them, so
 * each caller supplies only a Context and the button listeners and must call show() itself. Every
 * dialog here is made non-cancelable, so the back key or a touch outside does not dismiss it and
 * the user has to press one of its buttons. Three builders format their message from a unit type,
 * a country name and an area name. One inflates a custom layout whose checkbox writes a do-not-ask
 * flag to the app's private SharedPreferences the moment it is clicked, whichever button is
 * pressed afterwards.
 */
package com.norvator.countriesbeen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

/**
 * Factory methods for the dialogs used by the app, so that callers do not need to contain the dialog code.
 */

public class DialogTools {

    /**
     * One-button dialog: oc runs when the positive button is pressed, and since the dialog cannot
     * be cancelled that button is the only one the user has to close it.
     */
    public static AlertDialog AddMessageDialog (Context context, DialogInterface.OnClickListener oc) {
        AlertDialog RetDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.add_message_dialog_title)
                .setMessage(R.string.add_message_dialog_message)
                .setPositiveButton(R.string.add_message_dialog_positive_button_text, oc)
                .setCancelable(false)
                .create();
        return RetDialog;
    }

    /**
     * Two-button dialog: ocPos is attached to the positive button and ocNeg to the negative one,
     * in that argument order.
     */
    public static AlertDialog DeleteUserDialog (Context context, DialogInterface.OnClickListener ocPos, DialogInterface.OnClickListener ocNeg) {
        AlertDialog RetDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.delete_user_dialog_title)
                .setMessage(R.string.delete_user_dialog_message)
                .setPositiveButton(R.string.delete_user_dialog_positive_button_text, ocPos)
                .setNegativeButton(R.string.delete_user_dialog_negative_button_text, ocNeg)
                .setCancelable(false)
                .create();
        return RetDialog;
    }

    /**
     * Same one-button shape as AddMessageDialog, differing only in its resource strings.
     */
    public static AlertDialog MessageFailedDialog (Context context, DialogInterface.OnClickListener oc) {
        AlertDialog RetDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.message_failed_dialog_title)
                .setMessage(R.string.message_failed_dialog_message)
                .setPositiveButton(R.string.message_failed_dialog_positive_button_text, oc)
                .setCancelable(false)
                .create();
        return RetDialog;
    }

    /**
     * Same one-button shape as AddMessageDialog; oc is the only listener, so the caller learns of
     * the dismissal only through it.
     */
    public static AlertDialog MessageReceivedDialog (Context context, DialogInterface.OnClickListener oc) {
        AlertDialog RetDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.message_received_dialog_title)
                .setMessage(R.string.message_received_dialog_message)
                .setPositiveButton(R.string.message_received_dialog_positive_button_text, oc)
                .setCancelable(false)
                .create();
        return RetDialog;
    }

    /**
     * Three-button dialog: pos, neu and neg map to the positive, neutral and negative buttons in
     * that order, so swapping arguments swaps which action each label triggers.
     */
    public static AlertDialog RateAppDialog (Context context, DialogInterface.OnClickListener pos, DialogInterface.OnClickListener neu, DialogInterface.OnClickListener neg) {
        AlertDialog RetDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.app_rating_dialog_title)
                .setMessage(R.string.app_rating_dialog_message)
                .setPositiveButton(R.string.app_rating_pos_button_text, pos)
                .setNeutralButton(R.string.app_rating_neu_button_text, neu)
                .setNegativeButton(R.string.app_rating_neg_button_text, neg)
                .setCancelable(false)
                .create();
        return RetDialog;
    }

    /**
     * context is final because the anonymous checkbox listener below captures it and uses it
     * later, on each click, to reach SharedPreferences.
     */
    public static AlertDialog SkipLoginDialog (final Context context, DialogInterface.OnClickListener pos, DialogInterface.OnClickListener neg) {
        LayoutInflater myinflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the dialog, not a view group, becomes its container
        // through setView below.
        View mylayout = myinflater.inflate(R.layout.guest_login_layout, null);
        CheckBox notAskagainCheckbox = (CheckBox) mylayout.findViewById(R.id.do_not_ask_checkbox);
        notAskagainCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked writes true and unchecked writes false, so the stored flag always
                // mirrors the checkbox's latest state, even if the user then presses the negative
                // button.
                if (((CheckBox)v).isChecked()) {
                    // The preferences file is named after the package and opened MODE_PRIVATE, so
                    // any other code reading the flag must open the same file name.
                    SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = settings.edit();
                    prefsEditor.putBoolean(MyAppPreferences.GUEST_LOGIN_DO_NOT_ASK, true);
                    // commit() writes synchronously and reports success; a failure is only logged,
                    // so the checkbox can show a state the file does not hold.
                    boolean commitSuccessful = prefsEditor.commit();
                    if (!commitSuccessful) {
                        RLLogger.e("SkipLoginDialog", "failed writing: " +  " " + MyAppPreferences.GUEST_LOGIN_DO_NOT_ASK);
                    }

                } else {
                    SharedPreferences settings = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor prefsEditor = settings.edit();
                    prefsEditor.putBoolean(MyAppPreferences.GUEST_LOGIN_DO_NOT_ASK, false);
                    boolean commitSuccessful = prefsEditor.commit();
                    if (!commitSuccessful) {
                        RLLogger.e("SkipLoginDialog", "failed writing: " +  " " + MyAppPreferences.GUEST_LOGIN_DO_NOT_ASK);
                    }
                }
            }
        });
        // setView replaces a plain message, so the inflated layout with its checkbox forms the
        // whole dialog body under the title.
        AlertDialog RetDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.skip_login_dialog_title)
                .setView(mylayout)
                .setPositiveButton(R.string.skip_login_dialog_positive_button_text, pos)
                .setNegativeButton(R.string.skip_login_dialog_negative_button_text, neg)
                .setCancelable(false)
                .create();
        return RetDialog;
    }

    /**
     * Two-button dialog with pos on the positive and neg on the negative button.
     */
    public static AlertDialog StatesMovedDialog (Context context, DialogInterface.OnClickListener pos, DialogInterface.OnClickListener neg) {
       AlertDialog RetDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.states_moved_dialog_title)
                .setMessage(R.string.states_moved_dialog_message)
                .setPositiveButton(R.string.states_moved_dialog_positive_button_text, pos)
                .setNegativeButton(R.string.states_moved_dialog_negative_button_text, neg)
                .setCancelable(false)
                .create();
        return RetDialog;
    }

    /**
     * The format arguments go in the order unittype, countryname, areaname, not the parameter
     * order, so the resource's first placeholder gets the unit type, the second the country and
     * the third the area.
     */
    public static AlertDialog SubUnitDialog (Context context, String areaname, String unittype, String countryname, DialogInterface.OnClickListener pos, DialogInterface.OnClickListener neg) {
        AlertDialog RetDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.subunit_dialog_title)
                .setMessage(String.format(context.getString(R.string.subunit_dialog_message), unittype, countryname, areaname))
                .setPositiveButton(R.string.subunit_dialog_positive_button_text, pos)
                .setNegativeButton(R.string.subunit_dialog_negative_button_text, neg)
                .setCancelable(false)
                .create();
        return RetDialog;
    }

    /**
     * Same formatting and argument order as SubUnitDialog, with the download strings.
     */
    public static AlertDialog SubUnitDownloadDialog (Context context, String areaname, String unittype, String countryname, DialogInterface.OnClickListener pos, DialogInterface.OnClickListener neg) {
        AlertDialog RetDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.subunit_download_dialog_title)
                .setMessage(String.format(context.getString(R.string.subunit_download_dialog_message), unittype, countryname, areaname))
                .setPositiveButton(R.string.subunit_download_dialog_positive_button_text, pos)
                .setNegativeButton(R.string.subunit_download_dialog_negative_button_text, neg)
                .setCancelable(false)
                .create();
        return RetDialog;
    }

    /**
     * Same formatting and argument order as SubUnitDialog, with the warning strings.
     */
    public static AlertDialog SubUnitWarningDialog (Context context, String areaname, String unittype, String countryname, DialogInterface.OnClickListener pos, DialogInterface.OnClickListener neg) {
        AlertDialog RetDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.subunit_warning_dialog_title)
                .setMessage(String.format(context.getString(R.string.subunit_warning_dialog_message), unittype, countryname, areaname))
                .setPositiveButton(R.string.subunit_warning_dialog_positive_button_text, pos)
                .setNegativeButton(R.string.subunit_warning_dialog_negative_button_text, neg)
                .setCancelable(false)
                .create();
        return RetDialog;
    }

    /**
     * Two-button dialog with pos on the positive and neg on the negative button.
     */
    public static AlertDialog UseLocalDataDialog (Context context, DialogInterface.OnClickListener pos, DialogInterface.OnClickListener neg) {
        AlertDialog RetDialog = new AlertDialog.Builder(context)
                .setTitle(R.string.use_local_data_dialog_title)
                .setMessage(R.string.use_local_data_dialog_message)
                .setPositiveButton(R.string.use_local_data_dialog_positive_button_text, pos)
                .setNegativeButton(R.string.use_local_data_dialog_negative_button_text, neg)
                .setCancelable(false)
                .create();
        return RetDialog;
    }

}
