/*
 * Click handler that passes its activity to MainActivity.callOpenUpgrade.
 */
package com.app.main;

import android.view.View;

import com.zentevik.edgewise.MainActivity;

public class UpgradeButtonListener implements View.OnClickListener {
    public final MainActivity activity;

    public UpgradeButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.callOpenUpgrade(activity);
    }
}
