/*
 * Runs the app inside Robolectric as a device would and prints each screen with its texts and
 * WebView URL, toasts, started services, intents that leave the app, and the final notifications.
 * Robolectric records started activities and services without running them, so run() plays the
 * host: it idles the main looper, opens each recorded activity of this package with open(), and
 * creates and starts each recorded service. start() launches the launcher activity, optionally
 * sends one page command from -Dpage, then calls run() every 100 ms for -Dseconds seconds (12 by
 * default) so the service's polls can show.
 */
package com.jalvanix.contactito;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app in its host here, Robolectric, and prints what a user would see. Not a test: it asserts nothing.
 * mvn -q test -Dtest=StartApp [-Dpage='a|77'] [-Dseconds=12]
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    Application app;
    ShadowApplication host;
    Activity screen;
    /**
     * Toasts already printed: run() prints only when the shown count grows past this, and then
     * only the latest, so several toasts between two calls print as one.
     */
    int toasts;

    @Test
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        host = shadowOf(app);
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        run();
        String page = System.getProperty("page");
        // The command reaches the bridge only when the current screen is the web page; on the
        // offline screen the property is ignored.
        if (page != null && screen instanceof FullscreenActivity) {
            System.out.println("Página -> Android.showToast(\"" + page + "\")");
            ((FullscreenActivity.WebAppInterface) shadowOf(((FullscreenActivity) screen).myWebView)
                    .getJavascriptInterface("Android")).showToast(page);
        }
        // Long.getLong reads the system property and falls back to 12 when it is unset or not a
        // number.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 12);
        while (System.currentTimeMillis() < end) {
            run();
            Thread.sleep(100);
        }
        // A last run() handles what the final sleep left pending before notifications are listed.
        run();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Big-text notifications print that text; others fall back to EXTRA_TEXT.
            CharSequence text = n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT);
            System.out.println("Notificación: " + n.extras.getCharSequence(Notification.EXTRA_TITLE_BIG) + " | "
                    + (text != null ? text : n.extras.getCharSequence(Notification.EXTRA_TEXT)));
        }
    }

    /** Does the host's part: shows activities started in the app, creates the services it starts. */
    void run() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = host.getNextStartedActivity()) != null) {
            // Only intents naming a component in this package open as screens; the rest, implicit
            // intents included, are just printed.
            if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) {
                open(intent);
            } else {
                System.out.println("Fuera de la app: " + intent);
            }
        }
        while ((intent = host.getNextStartedService()) != null) {
            // The service class is found through the package manager, so intents given by action
            // also resolve.
            Class<? extends android.app.Service> type = Class.forName(app.getPackageManager()
                    .resolveService(intent, 0).serviceInfo.name).asSubclass(android.app.Service.class);
            // startCommand passes flags 0 and start id 1.
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
            System.out.println("Servicio iniciado: " + type.getSimpleName());
        }
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    void open(Intent intent) throws Exception {
        // Each opened activity replaces screen; the earlier one is left in whatever state it
        // reached.
        screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        System.out.println("Pantalla: " + screen.getClass().getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first; WebView is tested before ViewGroup because a WebView is
     * itself a ViewGroup, and buttons print as TextViews.
     */
    void print(View view) {
        if (view instanceof WebView) {
            System.out.println("  URL: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView) {
            System.out.println("  Texto: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
