/*
 * Polls a server every ten seconds for alert entries and raises a loud notification for any entry
 * not seen in the previous poll. onHandleIntent starts one background thread per process, and that
 * thread checks connectivity with getInternetEnabled and then calls postDataSync. postDataSync
 * posts the stored id, parses '|'-separated id/message pairs, and keeps the ids in ant_ids_panico
 * for comparison on the next round. New messages go to alarm, which turns the server's markup
 * codes into HTML, posts a high-priority notification, raises the notification volume to maximum,
 * plays the default sound and vibrates.
 */
package com.jalvanix.contactito;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

public class Service extends IntentService {
    String TAG = "TAG_SERVICE_CT";
    /**
     * Poll counter kept in the range 0 to 59 by the loop; it is only written to the log.
     */
    int count = 0;
    /**
     * Ids returned by the last successful poll. New ids are detected only by comparing against
     * this list, so an id that drops out of one poll and comes back in the next raises its alert
     * again.
     */
    ArrayList<String> ant_ids_panico;
    /**
     * Ids collected while parsing the current response. After parsing they replace ant_ids_panico,
     * and a fresh empty list takes their place.
     */
    ArrayList<String> current_ids_panico;
    /**
     * Static, so it outlives any single Service instance in the process; onHandleIntent checks it
     * for null so that only one polling loop runs.
     */
    static myThread main_tread;
    static final String FIRST_RUN_CLING_DISMISSED_KEY = "cling_gel.first_run.dismissed";
    private SharedPreferences mSharedPrefs;
    private static final String SHARED_PREFERENCES_KEY = "com.jalvanix.launcher4.prefs";
    public static final int NOTIFICATION_ID = 888;
    private NotificationManagerCompat mNotificationManagerCompat;

    public Service() {
        super("Service");
    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate so the notification manager is ready before any alert can
        // be posted.
        mNotificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());

        super.onCreate();

        Log.d(TAG, "==================================================");
        Log.d(TAG, "Servicio de sincronizaci\u00f3n iniciado correctamente");
        Log.d(TAG, "==================================================");
        mSharedPrefs = getSharedPreferences(SHARED_PREFERENCES_KEY, MODE_PRIVATE);
        // Both lists start empty, so on the first successful poll every id in the response counts
        // as new and its message is shown.
        ant_ids_panico = new ArrayList<String>();
        current_ids_panico= new ArrayList<String>();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: Service is destroyed :( ");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        super.onStartCommand(intent, flags, startId);
        // START_STICKY asks the system to recreate the service after it is killed. The super call
        // above still queues the intent for onHandleIntent, which restarts the loop only if the
        // static thread reference is null.
        return START_STICKY;
    }

    /**
     * Reports only the Wi-Fi network's state and returns false when the system has no Wi-Fi
     * network info; the polling loop uses getInternetEnabled instead.
     */
    public boolean wifi_is_connected() {
        ConnectivityManager conman = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ninf = conman.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if(ninf!=null)  {
            Log.d(TAG, "WiFi Connected="+(ninf.isConnected()?"True":"False"));
            return ninf.isConnected();
        }
        Log.d(TAG, "WiFi Connected=null");
        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");
        // onHandleIntent runs on the IntentService worker thread, which ends after each intent, so
        // the endless loop is given its own thread that keeps running after this method returns.
        if(main_tread==null) {
            main_tread= new myThread();
            main_tread.start();
        }
    }

    class myThread extends Thread {
        public void run() {
            Log.d(TAG, "Thread Sync service !!!");
            // Never exits. Each round waits 10 s and then polls, so alerts arrive at most about
            // ten seconds after the server has them.
            while(true) {
                try {
                sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "TASK Sync service !!! (C="+count+")");
                count++;
                count=count % 60;
                // With neither Wi-Fi nor mobile data connected, the round is skipped and the id
                // lists stay unchanged.
                if(!getInternetEnabled(getApplicationContext())) {
                    Log.d(TAG, "===========================================");
                    Log.d(TAG, "==== No WIFI and Internet enabled !!!! ====");
                    Log.d(TAG, "===========================================");
                } else {
                    postDataSync();
                    Log.d(TAG, "TASK Sync (END) !!!");
                }
            }
        }
    }

    /**
     * Always returns false, on success as on failure, so callers can't use the result. Any
     * exception before parsing returns early, which leaves ant_ids_panico as it was.
     */
    public boolean postDataSync() {
        URL url;
        int pos;
        InputStream inputStream=null;
        String the_string_response="";

        try {
                SharedPreferences prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                // The id defaults to an empty string, and it is then sent as an empty M_ID value.
                String Ide = prefs.getString("id","");
            Log.d(TAG,"id="+Ide);
            url = new URL("http://updates.example:8080/get");
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestProperty("User-Agent", "CDR");
            // The connect and read timeouts are each 12 s, so with the 10 s sleep a stalled server
            // stretches a round to about half a minute.
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(12000);
            conn.setUseCaches(false);
            conn.connect();

            OutputStream output;
            // A failure while writing the body is only logged; the code still goes on to read the
            // response.
            try {
                String query ="";
                query = query + "M_CMD=ZT";
                query = query + "&M_ID=" + Ide;
                output = conn.getOutputStream();
                output.write(query.getBytes("UTF-8"));
                output.flush();
                output.close();
            }
            catch (Exception ex) { ex.printStackTrace(); Log.d(TAG, "Exception(1)="+ex.getMessage());}

            inputStream = conn.getInputStream();
            // The "\\A" delimiter makes the Scanner return the whole stream as one token. An empty
            // body throws NoSuchElementException, which the general catch below turns into a false
            // return.
            the_string_response = new Scanner(inputStream).useDelimiter("\\A").next();
        }
        catch (SocketTimeoutException e) {
            e.printStackTrace(); Log.d(TAG, "SocketTimeoutException="+e.getMessage());
            if (inputStream != null) try { inputStream.close(); } catch (IOException ex) {}
            return false;
        }
        catch (Exception e) {
            e.printStackTrace(); Log.d(TAG, "doInBackground Exception(2)="+e.getMessage());
            if (inputStream != null) try { inputStream.close(); } catch (IOException ex) {}
            return false;
        }
        if (inputStream != null) try { inputStream.close(); } catch (IOException ex) { }

        String _tp_str="";
        String _r_str="";
        String msg="";
        // Responses of 14 characters or fewer are ignored entirely, and the id lists are not
        // rotated.
        if(the_string_response.length()>14) {
            if(the_string_response.contains("tp:")) {
                pos = the_string_response.indexOf("tp:");
                _tp_str = the_string_response.substring(pos + 5, the_string_response.length() - 2);
            }
            if(the_string_response.contains("r:")) {
                pos = the_string_response.indexOf("r:");
                _r_str = the_string_response;
                try {
                    // Skips "r:" plus the three characters after it and drops the final two
                    // characters. If the bounds are invalid, _r_str keeps the whole response.
                    _r_str = the_string_response.substring(pos + 5, the_string_response.length() - 2);
                }
                catch (Exception ex) { ex.printStackTrace(); }
                if(_r_str.length()>2) {
                    boolean encontrado=false;
                    // Entries come as '|'-separated pairs: id followed by its message
                    String [] vrem = _r_str.split("[|]");
                    String tx1="";

                    // Index 0 is skipped and pairs are read from index 1. Example:
                    // "x|17|Hola|18|Adios" splits into five parts, giving (17, Hola) at i=1 and
                    // (18, Adios) at i=3; at i=5 the loop stops because 6 is not less than 5. If
                    // 17 was in the previous poll, msg is "Adios".
                    for(int i=1; i+1<vrem.length; i+=2) {
                        // Every id in the response is recorded, old or new, so the next poll
                        // compares against the full current set.
                        current_ids_panico.add(vrem[i]);
                        encontrado = search_panic_id(vrem[i]);
                        if (!encontrado) {
                            if (tx1.length() > 0) tx1 += "<br>";
                            tx1 += vrem[i + 1];
                        }
                    }
                    msg = tx1;
                }
                // Rotation happens whenever "r:" is present, even when the entry string was too
                // short to parse, in which case the new previous-id list is empty.
                ant_ids_panico.clear();
                ant_ids_panico=null;
                ant_ids_panico=current_ids_panico;
                current_ids_panico = new ArrayList<String>();

                if(msg.length()>0) {
                    if(msg.contains("URGENTE"))
                        alarm(msg);
                    else
                        alarm(msg);
                }
            }
        }

        return false;
   }

    private boolean search_panic_id(String s) {
        for(String st: ant_ids_panico)
        {
            if(st.equals(s)) return true;
        }
        return false;
    }

    private void alarm(String s) {
        Log.d(TAG, "generateBigTextStyleNotification()");
        // The order matters. "=*" becomes '|' before '|' becomes a line break, so both turn into
        // <br>; and '=' becomes ':' before the color codes are expanded, so the '=' inside the
        // inserted color attributes is left intact.
        String msg=s.replace("=*", "|");
        msg=msg.replace("<font>", "</font>");
        msg=msg.replace("|", "<br>");
        msg=msg.replace("=", ":");
        msg=msg.replace("$1", "<font color='#FF0000'>");
        msg=msg.replace("$2", "<font color='#000080'>");
        msg=msg.replace("$3", "<font color='#008000'>");
        msg=msg.replace("$4", "<font color='#FFFF00'>");
        msg=msg.replace("$5", "<font color='#0000FF'>");
        msg=msg.replace("$6", "<font color='#86AD3F'>");
        msg=msg.replace("$7", "<font color='#800000'>");
        msg=msg.replace("$0", "</font>");

        // Any "b1" or "b0" in the text becomes a bold tag, even inside ordinary words.
        msg=msg.replace("b1", "<b>");
        msg=msg.replace("b0", "</b>");

        int importance=0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            importance = NotificationManager.IMPORTANCE_HIGH;

            // Creating a channel that already exists is accepted by the system, so repeating this
            // on every alert is harmless. The builder below uses the same "default" id, so the
            // notification goes to this channel on Android O and later.
            NotificationChannel mChannel = new NotificationChannel("default", "Canal", importance);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            // The urgency check uses the raw text s, since the markup codes have already been
            // rewritten in msg.
            if(s.contains("URGENTE"))
            {
                mChannel.setLightColor(ContextCompat.getColor(getApplicationContext(), R.color.colorAccent));
            } else {
                mChannel.setLightColor(ContextCompat.getColor(getApplicationContext(), R.color.colorVerde));
            }
            mChannel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000});
            NotificationManager mNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                .bigText(Html.fromHtml(msg))
                .setBigContentTitle(getString(R.string.charge_title))
                .setSummaryText(s.contains("URGENTE")?"URGENTE!":"Alerta de carga");
        Intent mainIntent = new Intent(this, FullscreenActivity.class);
        // Tapping the notification opens FullscreenActivity; FLAG_UPDATE_CURRENT reuses one
        // PendingIntent for request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "default");

        // The builder is handed to GlobalNotificationBuilder before the notification is built.
        GlobalNotificationBuilder.setNotificationCompatBuilderInstance(notificationBuilder);

        Notification notification =
                notificationBuilder
                        .setStyle(bigTextStyle)
                        .setContentTitle("Alerta de carga")
                        .setContentText(Html.fromHtml(msg))
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                        .setContentIntent(pendingIntent)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setColor(ContextCompat.getColor(getApplicationContext(), (s.contains("URGENTE")?R.color.colorAccent:R.color.colorVerde)))
                        .setCategory(Notification.CATEGORY_ALARM)
                        .setPriority(Notification.PRIORITY_HIGH)
                        .setVisibility(Notification.VISIBILITY_PUBLIC)
                        .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                        .setAutoCancel(true)
                        .build();

        // Show notification
        try {
            // The id is always NOTIFICATION_ID, so a new alert replaces the previous one instead
            // of stacking.
            mNotificationManagerCompat.notify(NOTIFICATION_ID, notification);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            // Raise the notification volume to the maximum, then play the default sound
            AudioManager mAudioFocusManager;
            mAudioFocusManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            mAudioFocusManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
            // Raises the notification stream to its maximum with flags 0, so no volume UI is
            // shown. The change is not undone after the sound plays.
            mAudioFocusManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                    mAudioFocusManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION),
                    0);
            Uri notification_ = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            android.media.Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification_);
            // Plays the default notification sound directly, in addition to whatever the
            // notification defaults play.
            r.play();
        } catch (Exception ex) { ex.printStackTrace(); }

        Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
// 1000 milliseconds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A single 1000 ms vibration at default strength; on versions before O the older
            // duration-only call is used.
            v.vibrate(VibrationEffect.createOneShot(1000, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            v.vibrate(1000);
        }
    }

    /**
     * True when either the Wi-Fi or the mobile network is connected. A null info for a network
     * type counts as not connected.
     */
    public boolean getInternetEnabled(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return (wifiInfo != null && wifiInfo.isConnected()) || (mobileInfo != null && mobileInfo.isConnected());
    }
}
