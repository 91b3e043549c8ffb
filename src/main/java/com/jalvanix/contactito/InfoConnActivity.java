/*
 * Shows a connection-problem screen and returns to FullscreenActivity once a network is connected.
 * The is_connected extra, true when absent, picks the message: only false swaps in the info_conn
 * text. The retry button repeats the connectivity check and either relaunches FullscreenActivity
 * and finishes itself, or shows a short no_connect toast.
 */
package com.jalvanix.contactito;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class InfoConnActivity extends Activity {
    boolean is_connected;
    Context ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.info_connections);

        /* Mostrar error o advertencia por falla conexion*/
        ctx = this;
        is_connected = getIntent().getBooleanExtra("is_connected",true);
        final TextView txtv = findViewById(R.id.textViewConn);
        Button btnIntentar = findViewById(R.id.botonReintentar);

        btnIntentar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(isConnectingToInternet(getApplicationContext()))
                {
                    Intent a = new Intent(ctx,FullscreenActivity.class);
                    // CLEAR_TOP with SINGLE_TOP brings an existing FullscreenActivity to the top
                    // instead of adding a second one.
                    a.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    ctx.startActivity(a);
                    InfoConnActivity.this.finish();
                }
                else
                {
                    Toast.makeText(getApplicationContext(),getResources().getString(R.string.no_connect),Toast.LENGTH_SHORT).show();
                }
            }
        });
        if(!is_connected)
            txtv.setText(getString(R.string.info_conn));
    }
    /**
     * Same scan as in FullscreenActivity: true on the first network in the CONNECTED state, false
     * if the service or list is missing.
     */
    private boolean isConnectingToInternet(Context _context){
        ConnectivityManager connectivity = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null)
        {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null)
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                    {
                        return true;
                    }

        }
        return false;
    }
    /**
     * Public with a single View parameter, the signature a layout click handler needs; opens the
     * system Wi-Fi picker.
     */
    public void intent_wifi(View v){

        Intent wifiIntent = new Intent(android.net.wifi.WifiManager.ACTION_PICK_WIFI_NETWORK);
        startActivity(wifiIntent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the home screen instead of closing this screen; returning false leaves the
        // key unconsumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            Intent startMain = new Intent();
            startMain.setAction(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);

            startActivity(startMain);
        }
        return false;
    }

}
