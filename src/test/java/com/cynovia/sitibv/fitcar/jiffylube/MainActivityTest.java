/*
 * Drives MainActivity through its lifecycle under Robolectric and checks three things: the page it
 * loads, the AppState value it keeps in the NativeStorage preferences, and the event service it
 * starts when destroyed.
 */
package com.cynovia.sitibv.fitcar.jiffylube;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.elsavik.plugins.backgroundservice.EventService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsLaunchPageAndTracksAppState() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("NativeStorage", Context.MODE_PRIVATE);

        // The test relies on the WebView being the first child of the content frame; if the
        // activity wrapped it in another layout, this cast would fail.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());
        // AppState is stored as a string, "1" after setup and "2" after pause.
        assertEquals("1", prefs.getString("AppState", null));

        controller.pause();
        assertEquals("2", prefs.getString("AppState", null));

        controller.stop().destroy();
        // After destroy, the next recorded service start must be EventService with EventType E01
        // and EventCode 1002.
        Intent event = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(EventService.class.getName(), event.getComponent().getClassName());
        assertEquals("E01", event.getStringExtra("EventType"));
        assertEquals("1002", event.getStringExtra("EventCode"));
    }
}
