/*
 * Robolectric tests of three app view behaviours: that Glide, built for the application, decodes
 * ARGB_8888; that TintableImageView picks its colour filter from the tint attribute and then from
 * the current drawable state; and that SlidingPanel's fade takes its configured duration and
 * leaves the panel GONE. Private members are read through reflection.
 */
package com.ellavo.topnadaderingnokia;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * A fresh Activity000 is set up for each test, because JUnit builds a new instance per test
     * method; it supplies the Context for the views.
     */
    private final Activity activity = Robolectric.setupActivity(Activity000.class);

    @Test
    public void glideBuiltWithTheManifestModuleDecodesArgb8888() throws Exception {
        // The method is looked up with reflection and made accessible, so the test can read the
        // format Glide settled on.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }

    @Test
    public void tintableImageViewTintsFromItsAttributeAndOnStateChanges() {
        TintableImageView view = new TintableImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ffff0000").build());
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());

        // A ColorStateList takes the first entry whose states match, and the empty set matches any
        // state, so the pressed entry must come first.
        view.setTint(new ColorStateList(new int[][] {{android.R.attr.state_pressed}, {}},
                new int[] {Color.BLUE, Color.GREEN}), PorterDuff.Mode.MULTIPLY);
        // The view is not pressed yet, so the empty-state entry (green) is used.
        assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
        view.setPressed(true);
        assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.MULTIPLY), view.getColorFilter());
    }

    @Test
    public void slidingPanelFadesForItsDurationAndIsGoneAtTheEnd() throws Exception {
        SlidingPanel panel = new SlidingPanel(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fadeDuration, "500").build());
        Field field = SlidingPanel.class.getDeclaredField("fadeAnimation");
        field.setAccessible(true);
        Animation fade = (Animation) field.get(panel);
        assertEquals(500, fade.getDuration());

        fade.start();
        // start() defers the start time to the first frame, so this call at 1000 ms fixes the
        // start, with 0 ms elapsed. The call at 1500 ms then reaches the full 500 ms.
        fade.getTransformation(1000, new Transformation());
        assertEquals(View.VISIBLE, panel.getVisibility());
        fade.getTransformation(1500, new Transformation());
        assertEquals(View.GONE, panel.getVisibility());
    }
}
