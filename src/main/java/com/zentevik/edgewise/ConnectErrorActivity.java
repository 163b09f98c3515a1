/*
 * Shows the connection-error layout with a toolbar and white system bars, and listens for
 * connectivity broadcasts only between onResume and onPause. The receiver is built once per
 * activity instance in the constructor and is given this activity.
 */
package com.zentevik.edgewise;

import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.billing.ConnectivityReceiver;
import app.ui.style.SystemBarStyler;

/**
 * Screen shown when a connection error occurs; listens for connectivity changes
 * while it is in the foreground.
 */
public class ConnectErrorActivity extends AppCompatActivity {
    public BroadcastReceiver receiver;

    public ConnectErrorActivity() {
        this.receiver = new ConnectivityReceiver(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_error);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(Color.WHITE);
            getWindow().setNavigationBarColor(Color.WHITE);
        }

        // Runs after the white colors above, so on API 23 and later any colors the styler sets
        // take precedence.
        new SystemBarStyler(this).applySystemBarColors();
    }

    @Override
    public void onPause(){
        // Must stay paired with the registration in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(receiver, filter);
    }
}
