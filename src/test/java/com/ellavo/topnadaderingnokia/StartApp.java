/*
 * Builds the launcher or a named screen in Robolectric, with a ServiceHost delivering its service
 * intents, then prints the activity's title and its visible content depth first. An empty or
 * absent screen property picks the launcher, started with a main-launcher intent. Otherwise the
 * class is looked up in this package and started with an empty intent.
 */
package com.ellavo.topnadaderingnokia;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, its host, and prints what the screen shows, row by row: the
 * launcher as Android starts it, or the screen that -Dscreen names (e.g. -Dscreen=Audio265401).
 * Run by the README's start command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication());
        String screen = System.getProperty("screen", "");
        // Class.forName throws if the property names no class in this package, and asSubclass
        // throws if that class is not an Activity.
        Class<? extends Activity> type = screen.isEmpty() ? Activity000.class
                : Class.forName(getClass().getPackage().getName() + "." + screen).asSubclass(Activity.class);
        Intent intent = screen.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER) : new Intent();
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        // Runs the services the activity started, so lists they load are filled before printing.
        host.run();
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // An invisible view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof ListView) {
            // A list prints each adapter item through its toString, and its row views are not
            // visited.
            for (int i = 0; i < ((ListView) view).getCount(); i++)
                System.out.println(((ListView) view).getItemAtPosition(i));
            return;
        }
        // Only text views with non-empty text print; a group then recurses into each child in
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
