/*
 * Robolectric tests of the offline screen, InfoConnActivity: how FullscreenActivity hands over to
 * it when there is no network at launch or a page fails to load, and what its retry, Wi-Fi and
 * back buttons do. network() sets the shadow ConnectivityManager's default-network-active flag,
 * and it must be called before an activity is built or a button is clicked for that step to see
 * the new state.
 */
package com.jalvanix.contactito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InfoConnActivityTest {

    Application app;
    ShadowApplication shadowApp;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
    }

    void network(boolean on) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(on);
    }

    /** Lanza la app sin red y abre la pantalla offline a la que lleva. */
    InfoConnActivity launchOffline() {
        // The network is off before setup, so FullscreenActivity finishes during launch and starts
        // InfoConnActivity instead of showing the page.
        network(false);
        FullscreenActivity main = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        assertTrue(main.isFinishing());
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(InfoConnActivity.class.getName(), info.getComponent().getClassName());
        // Robolectric only records started activities, so the recorded intent is built into a new
        // controller to get the offline screen.
        return Robolectric.buildActivity(InfoConnActivity.class, info).setup().get();
    }

    @Test
    public void offlineLaunchShowsTheOfflineScreenAndRetryGoesBackOnline() {
        InfoConnActivity info = launchOffline();
        TextView text = info.findViewById(R.id.textViewConn);
        assertEquals(info.getString(R.string.info_conn), text.getText().toString());

        // With the network back before the click, retry finishes the offline screen and starts
        // FullscreenActivity again.
        network(true);
        ((Button) info.findViewById(R.id.botonReintentar)).performClick();
        assertTrue(info.isFinishing());
        assertEquals(FullscreenActivity.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void retryWhileOfflineShowsAToast() {
        InfoConnActivity info = launchOffline();
        ((Button) info.findViewById(R.id.botonReintentar)).performClick();
        // Still offline, retry shows the no_connect string as a toast and the screen stays, with
        // nothing started.
        assertEquals(app.getString(R.string.no_connect), ShadowToast.getTextOfLatestToast());
        assertFalse(info.isFinishing());
        assertNull(shadowOf(info).getNextStartedActivity());
    }

    @Test
    public void pageLoadErrorOpensTheOfflineScreen() {
        FullscreenActivity main = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; reporting it through the four-argument
        // onReceivedError for the loaded URL is enough for the activity to finish and open the
        // offline screen.
        shadowOf(main.myWebView).getWebViewClient()
                .onReceivedError(main.myWebView, -2, "net::ERR_NAME_NOT_RESOLVED", "https://app.example?VA=203&EM=1");
        assertTrue(main.isFinishing());
        assertEquals(InfoConnActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wifiAndBackButtons() {
        InfoConnActivity info = Robolectric.buildActivity(InfoConnActivity.class).setup().get();
        // The Wi-Fi button is reached as the third child (index 2) of the layout holding the text
        // view, so reordering that layout breaks this test.
        LinearLayout layout = (LinearLayout) info.findViewById(R.id.textViewConn).getParent();
        layout.getChildAt(2).performClick();
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(info).getNextStartedActivity().getAction());

        // Back on the offline screen also starts a home intent.
        info.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(info).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
