/*
 * Creates a simple alert whose title is the application's label as resolved by the package
 * manager. The OK button has no listener, so tapping it only dismisses the dialog.
 */
package com.mivorio.dev245803.app307264;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

/**
 * Builds dialog id 0, which no screen shows: a plain dialog with the app label and OK.
 */
public final class DialogFactory {

    public static Dialog create(Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
