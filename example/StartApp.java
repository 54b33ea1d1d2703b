/*
 * The start example: launches MainActivity under Robolectric (this app's host here) as Android
 * would, with the monitoring-server stand-in of stubs/ up, and prints what the app did. It is not
 * part of the default test run; README says how to run it.
 */
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.cynovia.sitibv.fitcar.jiffylube.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.MonitoringServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        MonitoringServer monitor = new MonitoringServer();
        try {
            ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = app.get();
            WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("Launch page loaded: " + shadowOf(page).getLastLoadedUrl());
            System.out.println("AppState: " + activity.getSharedPreferences("NativeStorage", 0).getString("AppState", ""));

            String heartbeat = monitor.await(",H01,", 5000);
            System.out.println("Heartbeat received by the monitoring server: " + heartbeat);
            if (heartbeat != null) {
                System.out.println("Acked with: " + heartbeat.split(",")[0]);
            }
            app.pause().stop().destroy();
            System.out.println("Closed: AppState " + activity.getSharedPreferences("NativeStorage", 0).getString("AppState", "")
                    + ", event asked for: " + shadowOf(activity.getApplication()).getNextStartedService().getExtras());
        } finally {
            monitor.close();
        }
    }
}
