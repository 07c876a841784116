/*
 * Gives the resource id of the app's name, and resolves any string id to text with the given
 * context.
 */
package com.ellavo.topnadaderingnokia;

import android.content.Context;

/** The app's display name, which the screens' share text falls back to. */
public class SiteUtils {

    /** The key that getSiteName takes: the resource id of the app's name. */
    public static int getThemeColor(Context context) {
        return R.string.app_name;
    }

    public static String getSiteName(Context context, int nameId) {
        return context.getString(nameId);
    }
}
