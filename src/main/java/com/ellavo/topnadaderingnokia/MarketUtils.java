/*
 * Static helpers for store links. Both market checks answer false and getMarketUrl gives null;
 * openUrl starts a view intent and has a fallback.
 */
package com.ellavo.topnadaderingnokia;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store links for Market224864. The app is built for Google Play, so neither of the other markets
 * is in use.
 */
public class MarketUtils {

    public static boolean isAmazonMarket() {
        return false;
    }

    public static boolean isOtherMarket() {
        return false;
    }

    /** The Amazon form of a "details?id=PACKAGE" sublink, or "" when it names no package. */
    public static String extractSubLink(String sublink) {
        // Takes the text after the first "id=" up to the next '&'. For example,
        // "details?id=a.b&hl=x" becomes "android?p=a.b", and "details?id=&hl=x" gives "".
        int start = sublink.indexOf("id=");
        if (start < 0)
            return "";
        String packageName = sublink.substring(start + 3).split("&")[0];
        return packageName.length() > 0 ? "android?p=" + packageName : "";
    }

    /** The link for another market; none is set up, so there is no link. */
    public static String getMarketUrl(Context context, String sublink) {
        return null;
    }

    /** Opens url, or fallbackUrl when no app takes the first. */
    public static void openUrl(Context context, String url, String fallbackUrl) {
        try {
            context.startActivity(viewIntent(url));
        } catch (ActivityNotFoundException e) {
            // The fallback is started outside any catch, so if no app takes it either, the
            // exception reaches the caller.
            context.startActivity(viewIntent(fallbackUrl));
        }
    }

    private static Intent viewIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a context that is not an activity requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
