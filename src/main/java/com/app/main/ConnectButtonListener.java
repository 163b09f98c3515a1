package com.app.main;

import android.view.View;

import app.zaldera.sdk.ConnectMode;
import app.zaldera.sdk.ConnectionState;
import app.zaldera.sdk.PreferencesStore;

import com.zentevik.edgewise.MainActivity;
import com.zentevik.edgewise.VPN;

/**
 * The big button: over the limit it opens the upgrade screen; while connecting or connected it
 * disconnects; when logged in it connects to the server picked in the menu.
 */
public class ConnectButtonListener implements View.OnClickListener {
    public final MainActivity activity;

    public ConnectButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * server_method 0 is the fastest server, 1 the United States (MenuActivity's dialog order).
     */
    public static void connectToChosenServer() {
        if (PreferencesStore.getInt("server_method", 0) == 1) {
            VPN.zalderaClient.connectByCountry("us");
        } else {
            VPN.zalderaClient.connectAuto(ConnectMode.CLOSEST);
        }
    }

    @Override
    public void onClick(View v) {
        if (activity.debouncer.isRapidClick()) {
            return;
        }
        MainActivity.getVibrator(activity).vibrate(50);
        if (MainActivity.isOverlimitStatic(activity)) {
            MainActivity.callOpenUpgrade(activity);
        } else if (VPN.status == ConnectionState.AUTO_CONNECTING || VPN.status == ConnectionState.CONNECTING
                || VPN.status == ConnectionState.CONNECTED) {
            VPN.zalderaClient.disconnect();
        } else if (VPN.status == ConnectionState.LOGGED_IN) {
            connectToChosenServer();
        }
    }
}
