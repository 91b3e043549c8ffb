package com.jalvanix.contactito;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class RestartActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reabre la app; FullscreenActivity se pasa al fondo con "restart"
        Intent a = new Intent(this, FullscreenActivity.class);
        a.putExtra("restart", true);
        startActivity(a);
        finish();
    }
}
