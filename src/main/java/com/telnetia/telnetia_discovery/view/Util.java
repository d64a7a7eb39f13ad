package com.telnetia.telnetia_discovery.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import com.telnetia.telnetia_discovery.R;

/**
 * Helpers shared by the screens.
 */
public class Util {

    /**
     * The versionName from the manifest, or an empty string if the package cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            // Flag 0 asks for no optional package details; only versionName is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static void makeAboutDialog(Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.app_name);
        // With versionName 1.0 the message reads "Version 1.0", then the website text on its own
        // line.
        builder.setMessage(String.format("Version %s\n%s", getAppVersion(activity),
                activity.getString(R.string.website_company)));
        // A null listener lets OK just dismiss the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }
}
