/*
 * Builds the launcher activity through its whole setup under Robolectric and checks that the first
 * view in its content frame is a group holding exactly one image, and that this image has a
 * drawable.
 */
package com.ralrovan.nuogameentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void launcherShowsItsSplash() {
        NuoActivityLauncher launcher = Robolectric.buildActivity(NuoActivityLauncher.class).setup().get();

        ViewGroup content = launcher.findViewById(android.R.id.content);
        // The splash must be the content frame's first child; if it is not a view group, the cast
        // fails the test.
        ViewGroup splash = (ViewGroup) content.getChildAt(0);
        assertEquals(1, splash.getChildCount());
        assertNotNull(((ImageView) splash.getChildAt(0)).getDrawable());
    }
}
