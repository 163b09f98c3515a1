/*
 * Click handler that opens the system share chooser with the app's share text, titled with the
 * share_title string. The static share method can also be called with any text.
 */
package com.app.main;

import android.content.Intent;
import android.view.View;

import com.zentevik.edgewise.MainActivity;
import com.zentevik.edgewise.R;

/**
 * Opens the share chooser with the app's share text.
 */
public class ShareButtonListener implements View.OnClickListener {
    /**
     * The activity whose strings supply the share text and title, and which starts the chooser.
     */
    public final MainActivity activity;

    public ShareButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Wraps an ACTION_SEND text/plain intent in a chooser, so the user picks the target app each
     * time instead of a default.
     */
    public static void share(MainActivity activity, String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share_title)));
    }

    @Override
    public void onClick(View v) {
        share(activity, activity.getString(R.string.share_text));
    }
}
