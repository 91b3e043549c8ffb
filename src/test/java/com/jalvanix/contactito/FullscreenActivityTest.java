/*
 * Robolectric tests that launch the app's launcher activity, a FullscreenActivity, and check what
 * it does: the URL its WebView loads, the two JavaScript bridges it registers, how its
 * WebViewClient routes links and SSL errors, the commands the page sends through the "Android"
 * bridge, the back key, and the restart that follows its destruction. Each test starts from the
 * activity built in launch(), and web() and page() reach its WebView shadow and drive the bridge
 * as the page would. Intents the activity starts are read back in order from the application
 * shadow, so each read consumes the next started activity or service.
 */
package com.jalvanix.contactito;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

    Application app;
    ShadowApplication shadowApp;
    ActivityController<FullscreenActivity> controller;
    FullscreenActivity activity;

    @Before
    public void launch() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowApp = shadowOf(app);
        // The class comes from the manifest's launcher intent rather than being named, so
        // asSubclass throws ClassCastException and every test fails if the launcher stops being a
        // FullscreenActivity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(FullscreenActivity.class), launcher);
        // setup() runs create, start, postCreate, resume and visible, so the page is already
        // loaded and the service start already recorded when each test begins.
        activity = controller.setup().get();
    }

    ShadowWebView web() {
        return shadowOf(activity.myWebView);
    }

    /**
     * Calls showToast on the object registered as "Android", the same entry the page's JavaScript
     * uses; commands are a letter, a "|" and arguments, as in "a|123".
     */
    void page(String command) {
        ((FullscreenActivity.WebAppInterface) web().getJavascriptInterface("Android")).showToast(command);
    }

    @Test
    public void launchShowsTheWebAppAndStartsTheService() {
        assertEquals("https://app.example?VA=203&EM=1", web().getLastLoadedUrl());
        assertTrue(activity.myWebView.getSettings().getJavaScriptEnabled());
        assertNotNull(web().getJavascriptInterface("AndroidFunction"));
        assertNotNull(activity.pb);
        // Service is the app's own class in this package, not android.app.Service.
        assertEquals(new ComponentName(app, Service.class), shadowApp.getNextStartedService().getComponent());
        assertFalse(activity.isFinishing());
        // A plain launch keeps the task in front; only the "restart" extra sends it back, as
        // destroyRestartsTheAppInTheBack checks.
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void linksOnTheOwnHostStayAndOthersOpenOutside() {
        WebViewClient client = web().getWebViewClient();
        // https on the app's own host returns false, so the WebView keeps the load itself and no
        // intent is started.
        assertFalse(client.shouldOverrideUrlLoading(activity.myWebView, "https://app.example/panel"));
        assertNull(shadowApp.getNextStartedActivity());

        // The same host over plain http counts as outside: true is returned and an ACTION_VIEW
        // intent carries the URL out.
        assertTrue(client.shouldOverrideUrlLoading(activity.myWebView, "http://app.example/panel"));
        Intent view = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://app.example/panel"), view.getData());

        // Nada puede abrirlo: se registra y no falla
        shadowApp.checkActivities(true);
        // With checkActivities on, Robolectric throws when no activity resolves an intent, so
        // returning true with nothing started shows the activity catches that failure.
        assertTrue(client.shouldOverrideUrlLoading(activity.myWebView, "mailto:a@otro.example"));
        assertNull(shadowApp.getNextStartedActivity());
    }

    @Test
    public void badSslCertificateIsRefused() {
        // SslErrorHandler has no public constructor, so Shadow builds one; the test passes null
        // for the SslError itself.
        android.webkit.SslErrorHandler handler = org.robolectric.shadow.api.Shadow.newInstanceOf(android.webkit.SslErrorHandler.class);
        web().getWebViewClient().onReceivedSslError(activity.myWebView, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
    }

    @Test
    public void pageBridgeCommands() {
        // "a|id" stores the id under key "id" in the private preferences file "MisPreferencias",
        // the same key ServiceTest sets for the service.
        page("a|123");
        assertEquals("123", app.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).getString("id", ""));

        // "c|number" uses ACTION_CALL with a tel: URI, not ACTION_DIAL.
        page("c|5551234");
        Intent call = shadowApp.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:5551234"), call.getData());

        // "p|E" leaves mFlagStateURL as "e", so the value is stored in lower case.
        page("p|E");
        assertEquals("e", activity.mFlagStateURL);
    }

    @Test
    public void openUrlTriesChromeThenAnotherBrowser() {
        // "u|url|message" opens the URL in one named browser package and shows the third field as
        // a toast.
        page("u|https://otro.example/x|Abriendo");
        Intent chrome = shadowApp.getNextStartedActivity();
        assertEquals("com.android.chrome", chrome.getPackage());
        assertEquals(Uri.parse("https://otro.example/x"), chrome.getData());
        assertEquals("Abriendo", ShadowToast.getTextOfLatestToast());

        // Sin Chrome: cualquier otro navegador
        shadowApp.checkActivities(true);
        // A second https VIEW handler is registered so that, with the named package unresolvable
        // under checkActivities, the fallback intent has somewhere to go.
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addDataScheme("https");
        ComponentName other = new ComponentName("org.otro.navegador", "org.otro.navegador.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(other, browser);
        page("u|www.otro.example");
        Intent any = shadowApp.getNextStartedActivity();
        assertNull(any.getPackage());
        assertEquals(Uri.parse("https://app.example/android"), any.getData());
    }

    @Test
    public void commandWithoutSeparatorDoesNothing() {
        // Without a "|" the command is ignored entirely: no activity, no stored id, no toast.
        page("a123");
        assertNull(shadowApp.getNextStartedActivity());
        assertFalse(app.getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE).contains("id"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void androidFunctionShowsAToast() throws Exception {
        // La página solo ve los métodos anotados
        assertTrue(FullscreenActivity.MyJavaScriptInterface.class.getMethod("showToast", String.class)
                .isAnnotationPresent(JavascriptInterface.class));
        ((FullscreenActivity.MyJavaScriptInterface) web().getJavascriptInterface("AndroidFunction")).showToast("Hola");
        // AndroidFunction's showToast shows its argument unchanged as a toast.
        assertEquals("Hola", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backKeyGoesHomeOrClosesThePageWindow() {
        // In the default page state, back starts a CATEGORY_HOME intent instead of finishing the
        // activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent home = shadowApp.getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));

        // After "p|e" back instead loads javascript:cerrar_ventana() into the WebView and starts
        // nothing, leaving the page to close its own window.
        page("p|e");
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:cerrar_ventana()", web().getLastLoadedUrl());
        assertNull(shadowApp.getNextStartedActivity());

        // Calling onBackPressed directly does not finish the activity either.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void destroyRestartsTheAppInTheBack() {
        // Driving the lifecycle to destroy schedules an alarm that must fire within 100 ms of now.
        controller.pause().stop().destroy();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() <= 100);
        // Firing the alarm sends its PendingIntent, which is recorded as a start of
        // RestartActivity.
        alarms.fireAlarm(alarm);

        Intent restart = shadowApp.getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        // RestartActivity finishes itself in onCreate after starting FullscreenActivity with the
        // restart extra.
        RestartActivity restartActivity = Robolectric.buildActivity(RestartActivity.class, restart).create().get();
        assertTrue(restartActivity.isFinishing());

        Intent back = shadowOf(restartActivity).getNextStartedActivity();
        FullscreenActivity again = Robolectric.buildActivity(FullscreenActivity.class, back).setup().get();
        // That extra makes the new FullscreenActivity move its task to the back, so the app runs
        // again without coming to the front.
        assertTrue(shadowOf(again).isTaskMovedToBack());
    }
}
