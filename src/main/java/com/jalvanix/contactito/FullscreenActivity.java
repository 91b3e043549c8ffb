/*
 * Hosts a full-screen WebView that loads a fixed https page on every resume and routes the page's
 * messages back into the app. onResume starts the Service class and checks connectivity, then
 * either loads URL or hands off to InfoConnActivity; MyWebViewClient sends load errors down that
 * same path. Pages talk back through two JavaScript bridges: "Android" feeds parse_message_toast,
 * whose commands save an id, place a call, set the back-key state or open a browser, while
 * "AndroidFunction" only shows toasts. The back key and onDestroy keep the app from simply
 * closing: back goes home or calls into the page, and destruction schedules RestartActivity about
 * 100 ms later.
 */
package com.jalvanix.contactito;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

public class FullscreenActivity extends Activity implements DialogInterface.OnKeyListener {


    JSInterface myJSInterface;
    Context ctx;
    Handler mHandler;
    SharedPreferences.Editor editor;
    SharedPreferences prefs;
    WebView myWebView;
    Resources res;
    ProgressBar pb;
    final String TAG = "TAG_CTITO";
    /**
     * Start page loaded on each resume; its host is also the only one MyWebViewClient keeps inside
     * the WebView.
     */
    final String URL = "https://app.example?VA=203&EM=1";
    final int NOTIF_ALERTA_ID = 13511;
    /**
     * Back-key state set by the page through the "p" command; only the value "e" changes back
     * behavior, and the starting "l" falls into the go-home branch.
     */
    String mFlagStateURL = "l";


    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView.setWebContentsDebuggingEnabled(false);
        // Must run before setContentView, because window features can't be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_fullscreen);

        myWebView = findViewById(R.id.webView1);
        pb = findViewById(R.id.pb);
        ctx = this;

        res = getResources();

        // Private store holding the "id" value saved by the "a" command.
        prefs = getSharedPreferences("MisPreferencias", MODE_PRIVATE);

        WebSettings webSettings = myWebView.getSettings();


        webSettings.setAllowContentAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setNeedInitialFocus(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);

        // Bridge named "Android": page calls to Android.showToast reach parse_message_toast.
        myWebView.addJavascriptInterface(new WebAppInterface(this), "Android");

        webSettings.setJavaScriptEnabled(true);

        myWebView.setWebViewClient(new MyWebViewClient());

        final Activity activity = this;
        myWebView.setWebChromeClient(new WebChromeClient() {
            // Resets the bar to zero and then adds the new progress, so the bar shows the reported
            // value itself, e.g. 40 shows 40; at 100 the bar is hidden.
            public void onProgressChanged(WebView view, int progress) {
                pb.setProgress(0);
                myWebView.setBackgroundColor(Color.TRANSPARENT);
                pb.setVisibility(View.VISIBLE);
                activity.setProgress(progress * 1000);
                pb.incrementProgressBy(progress);

                if (progress == 100) {
                    pb.setVisibility(View.GONE);
                }
            }
        });

        // JavaScript Interface in modo Sincrónico
        final MyJavaScriptInterface myJavaScriptInterface = new MyJavaScriptInterface(this);
        // Second bridge, "AndroidFunction", whose showToast only displays the text.
        myWebView.addJavascriptInterface(myJavaScriptInterface, "AndroidFunction");

        // Must be created here, before onResume and onPause call getInstance.
        CookieSyncManager.createInstance(this);


        // A true "restart" extra sends the task to the background at once, so a launch carrying it
        // recreates the activity without bringing it to the front.
        Bundle extras = getIntent().getExtras();
        if ( extras != null ){
            boolean restart = extras.getBoolean("restart");
            if ( restart ){
                moveTaskToBack(true);
            }
        }

    }


    @Override
    protected void onResume() {
        CookieSyncManager.getInstance().startSync();

        // Starts Service on every resume; if it is already running, the start is delivered to that
        // instance instead of creating a new one.
        Intent svc = new Intent(this, Service.class);
        startService(svc);

        // Verificación de conexión a internet ...
        if (isConnectingToInternet(this)) {
            myWebView.loadUrl(URL);
        } else {
            IntentErrorConn();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        CookieSyncManager.getInstance().stopSync();
        super.onPause();
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return false;
    }


    /**
     * Schedules RestartActivity about 100 ms after destruction, so the activity comes back
     * whenever it is destroyed, including after IntentErrorConn finishes it.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "=====================");
        Log.d(TAG, "==== onDestroy() ====");
        Log.d(TAG, "=====================");

        Intent mainActivity = new Intent(this, RestartActivity.class);
        mainActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Crear el PendingIntent
        PendingIntent intentBack = PendingIntent.getActivity(this, 123456, mainActivity,
                PendingIntent.FLAG_ONE_SHOT );

        AlarmManager alarmMgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

        // From API 26 the alarm is exact, may fire in idle mode and wakes the device; below that a
        // plain RTC alarm is used, which doesn't wake the device and may be delivered late.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            alarmMgr.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, intentBack);
        } else {
            alarmMgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, intentBack);
        }

        super.onDestroy();
    }


    /**
     * Handles commands sent as "action|argument|extra". split drops trailing empty strings, so
     * "c|" has one part and is ignored, and every branch can read part 1. Example: "A|42"
     * lowercases the action to "a" and saves "42" under "id".
     */
    private void parse_message_toast( String message ) {
        // splitea el mensaje y lo procesa
        String[] splitMessage = message.split("[|]");

        if (splitMessage.length > 1) {

            String action = splitMessage[0].toLowerCase();

            if ( action.equals("a") ) {
                // guarda el id en las preferencias
                SharedPreferences.Editor editor = prefs.edit();

                if(splitMessage.length >= 2)
                    editor.putString("id", splitMessage[1]);

                // commit writes synchronously before returning.
                editor.commit();
            }
            else if ( action.equals("c") ) {
                // Intent tipo call
                Uri callUri = Uri.parse("tel:" + splitMessage[1]   );
                Intent callIntent = new Intent(Intent.ACTION_CALL, callUri);
                callIntent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CALL)   );
                ctx.startActivity(callIntent);
            }
            else if ( action.equals("p") ) {

                // Prompt para actualizar el estado de la URL
                mFlagStateURL = splitMessage[1].toLowerCase();
            }
            else if(action.equals("u")){
                String uri = "https://app.example/android";
                if(splitMessage[1] != null && splitMessage[1].contains("http")){
                    uri = splitMessage[1];
                }
                // An optional third part is shown as a toast before the browser opens.
                if(splitMessage.length > 2 && splitMessage[2] != null) try{Toast.makeText(this, splitMessage[2], Toast.LENGTH_SHORT).show();}catch(Exception e){}
                // Abre navegador con url...
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(uri) );
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Tries the pinned browser package first; if that app isn't installed, the same
                // intent goes to any app that can view the URI.
                i.setPackage("com.android.chrome");
                try {
                    // Intenta chrome y si no está el otro navegador
                    startActivity(i);
                } catch (ActivityNotFoundException ex) {
                    i.setPackage(null);
                    startActivity(i);
                }
            }
        }

    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }


    /**
     * Back is handled in onKeyDown; leaving this empty keeps the default finish from running.
     */
    @Override
    public void onBackPressed(){
        // No hacer nada, evitar retorno con boton Nativo "BACK".
        return;
    }


    /**
     * On the back key, asks the page to close its own window through cerrar_ventana() when the
     * state is "e", or else opens the home screen so the activity stays alive underneath.
     * Returning false leaves every key unconsumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        myWebView.getUrl();
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {

            if ( mFlagStateURL.equals("e") ) {

                this.myWebView.loadUrl("javascript:cerrar_ventana()");
            }
            else {

                Intent startMain = new Intent();
                startMain.setAction(Intent.ACTION_MAIN);
                startMain.addCategory(Intent.CATEGORY_HOME);
                startActivity(startMain);
            }

        }
        return false;
    }


    /**
     * True as soon as any network reports CONNECTED; a missing service or network list gives
     * false.
     */
    public boolean isConnectingToInternet(Context _context) {
        ConnectivityManager connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
        }
        return false;
    }

    /**
     * Replaces this activity with InfoConnActivity, passing is_connected=false so it shows the
     * connection-error text; finishing here runs onDestroy, which schedules the restart alarm.
     */
    void IntentErrorConn() {
        Intent a = new Intent(this,InfoConnActivity.class);
        a.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        a.putExtra("is_connected",false);
        startActivity(a);
        FullscreenActivity.this.finish();
    }


    /**
     * Keeps only same-host https pages inside the WebView and turns load failures into the offline
     * screen.
     */
    private class MyWebViewClient extends WebViewClient {


        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri target = Uri.parse(url);
            Uri home = Uri.parse(URL);
            if ("https".equalsIgnoreCase(target.getScheme())
                    && home.getHost() != null
                    && home.getHost().equalsIgnoreCase(target.getHost())) {
                return false;
            }
            // Otros destinos se abren fuera del WebView
            Intent i = new Intent(Intent.ACTION_VIEW, target);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(i);
            } catch (ActivityNotFoundException ex) {
                Log.d(TAG, "No se pudo abrir: " + url);
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String _url) {
            // Persists cookies after every finished page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling ends that load instead of showing a page whose certificate failed.
            handler.cancel(); // Reject pages with invalid SSL certificates
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            view.setVisibility(View.GONE); // Ocultar Webview y mostrar offline...
            try { view.stopLoading(); } catch (Exception e) { }

            view.clearView(); //clears last

            view.loadData(" ", "text/html", "UTF-8");

            FullscreenActivity.this.IntentErrorConn();
        }
    }

    /**
     * Object behind the "Android" bridge; its method runs on a WebView background thread, not the
     * UI thread.
     */
    public class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }


        /**
         * Without this annotation the method is not exposed to page scripts on API 17 and later.
         */
        @JavascriptInterface
        public void showToast(String toast) {
            Log.d(TAG, "toast:" + toast);

            parse_message_toast( toast );
        }
    }




    /**
     * Shows the given text as a short toast using the context of the held WebView.
     */
    public class JSInterface {

        private WebView mAppView;

        public JSInterface( WebView appView ) {
            this.mAppView = appView;
        }

        public void doEchoTest( String echo ) {
            Toast toast = Toast.makeText( mAppView.getContext(), echo, Toast.LENGTH_SHORT );
            toast.show();

        }

    }

    final class DemoJavaScriptInterface {

        DemoJavaScriptInterface() {
        }

        /**
         * Posts an empty runnable to the UI thread through mHandler.
         */
        public void clickOnAndroid() {
            mHandler.post(new Runnable() {
                public void run() {
                }
            });
        }

    }


    /**
     * Object behind "AndroidFunction"; mContext is the activity passed in onCreate.
     */
    public class MyJavaScriptInterface {

        Context mContext;
        /** Instantiate the interface and set the context */
        MyJavaScriptInterface(Context c) {
            mContext = c;
        }

        /**
         * Show a toast from the web page
         */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

    }


}
