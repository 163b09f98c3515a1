/*
 * Opens the menu through MainActivity.callOpenMenu on every tap; unlike the connect button, it has
 * no debounce check.
 */
package com.app.main;

import android.view.View;

import com.zentevik.edgewise.MainActivity;

public class MenuButtonListener implements View.OnClickListener {
    public final MainActivity activity;

    public MenuButtonListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MainActivity.callOpenMenu(activity);
    }
}
