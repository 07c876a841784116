/*
 * Starts the launcher activity, taps the last row of its list and checks which view intent it
 * starts. With no checks the market link is opened. When activity checks are on and only the web
 * store page resolves, that page is opened instead.
 */
package com.ellavo.topnadaderingnokia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private ListView startLauncher() {
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window before the list is read.
        Activity000 launcher = Robolectric.buildActivity(Activity000.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The list is found as the first child of the content frame, so the launcher has to set it
        // as its content view.
        return (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void tapStoreRow(ListView list) {
        int last = list.getCount() - 1;
        assertEquals("Rate this app", list.getAdapter().getItem(last));
        // Passing a null view is enough because the click is handled by position; the id is given
        // the same value.
        list.performItemClick(null, last, last);
    }

    @Test
    public void storeRowOpensThePlayStore() {
        tapStoreRow(startLauncher());
        Intent opened = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.ellavo.topnadaderingnokia", opened.getDataString());
    }

    @Test
    public void storeRowFallsBackToTheWebWhenNoAppTakesMarketLinks() {
        Application app = RuntimeEnvironment.getApplication();
        // With activity checks on, startActivity fails for any intent that nothing resolves, so
        // the market link fails here.
        shadowOf(app).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=com.ellavo.topnadaderingnokia";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web link gets a resolving browser entry.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        tapStoreRow(startLauncher());
        assertEquals(web, shadowOf(app).getNextStartedActivity().getDataString());
    }
}
