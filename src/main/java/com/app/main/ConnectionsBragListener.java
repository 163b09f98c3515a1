package com.app.main;

import android.view.View;

import app.zaldera.sdk.PreferencesStore;

import com.zentevik.edgewise.MainActivity;
import com.zentevik.edgewise.R;

/**
 * Shares the brag block's line (the stored failover count and its label) with the share text.
 */
public class ConnectionsBragListener implements View.OnClickListener {
    public final MainActivity activity;

    public ConnectionsBragListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        String failovers = PreferencesStore.getString("failovers", "0");
        ShareButtonListener.share(activity, failovers + " " + activity.getString(R.string.connections_brag_text)
                + ". " + activity.getString(R.string.share_text));
    }
}
