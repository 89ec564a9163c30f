/*
 * Checks that launching MainActivity loads the bundled www/index.html asset into its WebView.
 */
package com.obrelor.artofdriving;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchShowsIndexPage() {
        // setup drives the activity through create, start and resume, so its views exist before
        // the lookup by id 100.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("file:///android_asset/www/index.html", shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl());
    }
}
