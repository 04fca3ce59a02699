/*
 * getAppNameId gives the manifest label's resource id, which is 0 when the label is a plain
 * string. In that case getAppName loads the label through PackageManager.
 */
package com.quaravia.fm.radio.Guernsey;

import android.content.Context;

/**
 * Names the app, for texts that have nothing better to name.
 */
public class ResourceUtils {
    static int getAppNameId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getAppName(Context context, int id) {
        return id != 0 ? context.getString(id) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
