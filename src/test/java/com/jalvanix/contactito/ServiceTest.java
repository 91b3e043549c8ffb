package com.jalvanix.contactito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import stubs.AlertServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    Application app;
    ShadowApplication shadowApp;
    NotificationManager notifications;
    Path alerts;
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A new file per test, so alerts queued by one test never reach another test's server.
        alerts = folder.newFile("alertas.txt").toPath();
        // The server binds fixed port 8080, so tearDown must stop it or the next test's start
        // fails with the port in use.
        server = AlertServer.start(alerts);
    }

    @After
    public void tearDown() {
        // stop(0) closes at once without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Lines follow the server's format id|alert id|message; the file is overwritten, not appended
     * to.
     */
    void queue(String... lines) throws Exception {
        Files.write(alerts, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads the notification under the service's single id, so a newer alert replaces the previous
     * one rather than adding another.
     */
    Notification posted() {
        return shadowOf(notifications).getNotification(Service.NOTIFICATION_ID);
    }

    @Test
    public void bootStartsTheSyncService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The broadcast is delivered on the main looper, so it must be idled before the service
        // start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowApp.getNextStartedService();
        // resolveService maps the started intent to its service class whether it was started by
        // class or by action.
        assertEquals(Service.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
    }

    @Test
    public void theServiceThreadPostsThePageIdAndRaisesItsAlerts() throws Exception {
        // El hilo del servicio sigue sondeando tras esta prueba con el id 77: ninguna otra prueba encola alertas para él
        queue("77|u1|$1URGENTE$0 Ruta=Norte=*Km 5", "77|u2|Carga lista", "8|x1|De otro usuario");
        // The page's "a|77" stores id 77, which the service then posts as M_ID.
        FullscreenActivity main = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        ((FullscreenActivity.WebAppInterface) shadowOf(main.myWebView).getJavascriptInterface("Android")).showToast("a|77");
        // The activity's service start is only recorded, so the service is built from that intent;
        // startCommand starts its polling.
        Robolectric.buildService(Service.class, shadowApp.getNextStartedService()).create().startCommand(0, 1);

        // La alerta suena y vibra al final: se espera la vibración del primer sondeo (cada 10 s)
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // Waits up to 250 × 100 ms = 25 s, which covers more than two 10-second polls.
        for (int i = 0; i < 250 && shadowOf(vibrator).getMilliseconds() == 0; i++) Thread.sleep(100);
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
        Notification n = posted();
        // Three queued lines, one notification: the server drops the alert for id 8 and the two
        // for 77 are joined.
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("default", n.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("default").getImportance());
        assertEquals(app.getString(R.string.charge_title), n.extras.getString(Notification.EXTRA_TITLE_BIG));
        // Trace: "$1" and "$0" are dropped, "=" becomes ":", "=*" becomes a line break, and alerts
        // are joined with "\n", so "$1URGENTE$0 Ruta=Norte=*Km 5" plus "Carga lista" gives this
        // text.
        assertEquals("URGENTE Ruta:Norte\nKm 5\nCarga lista", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Code $1 marks the alert urgent: the summary is "URGENTE!" and the color is colorAccent.
        assertEquals("URGENTE!", n.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        assertEquals(app.getColor(R.color.colorAccent), n.color);
        assertEquals(FullscreenActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Raising an alert also sets the notification stream to its maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION), audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }

    @Test
    public void onlyNewAlertsRaiseANotificationWithTheirFormattedText() throws Exception {
        // commit() writes synchronously, so the id is stored before the service reads it.
        app.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).edit().putString("id", "5").commit();
        Service service = Robolectric.buildService(Service.class).create().get();
        // Here $3 gives green text and the colorVerde color, b1 and b0 open and close bold, and
        // "=*" breaks the line, so "Carga " is bold and the text is "Carga lista en\nmuelle 2".
        queue("5|a1|$3b1Carga b0lista$0 en=*muelle 2");
        service.postDataSync();
        Notification first = posted();
        Spanned text = (Spanned) first.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
        assertEquals("Carga lista en\nmuelle 2", text.toString());
        ForegroundColorSpan green = text.getSpans(0, text.length(), ForegroundColorSpan.class)[0];
        assertEquals(0xFF008000, green.getForegroundColor());
        StyleSpan bold = text.getSpans(0, text.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("Carga ", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString());
        assertEquals("Alerta de carga", first.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        assertEquals(app.getColor(R.color.colorVerde), first.color);

        service.postDataSync();
        // Polling again with the same alert queued posts nothing new: the same Notification object
        // is still returned, so a1 is remembered as raised.
        assertSame(first, posted());

        queue("5|a1|$3b1Carga b0lista$0 en=*muelle 2", "5|a2|Descarga");
        // Only a2 is new, so the next notification holds just "Descarga", not both alerts.
        service.postDataSync();
        assertNotSame(first, posted());
        assertEquals("Descarga", posted().extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void noNetworkOrNoServerRaisesNothing() throws Exception {
        Service service = Robolectric.buildService(Service.class).create().get();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With both Wi-Fi and mobile network info cleared, getInternetEnabled reports false.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        assertFalse(service.getInternetEnabled(app));

        // With the server stopped, postDataSync returns false and posts nothing.
        server.stop(0);
        assertFalse(service.postDataSync());
        assertEquals(0, shadowOf(notifications).size());
    }
}
