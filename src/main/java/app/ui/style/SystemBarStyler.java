/*
 * Colours the activity's status and navigation bars to match the day or night mode. In day mode it
 * uses colorPrimary with dark icons where the API level allows. In night mode the status bar uses
 * colorPrimary, and the navigation bar turns a fixed dark colour only for a connected or
 * over-limit MainActivity. Any other night-mode value leaves the bars untouched.
 */
package app.ui.style;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;

import app.zaldera.sdk.ConnectionState;
import app.zaldera.sdk.PreferencesStore;

import com.zentevik.edgewise.R;
import com.zentevik.edgewise.VPN;

public class SystemBarStyler {
    public Activity activity;

    public SystemBarStyler(Activity activity) {
        this.activity = activity;
    }

    public void applySystemBarColors() {
        View decor = activity.getWindow().getDecorView();
        Window window = activity.getWindow();
        // Matches by simple class name, and is true only when the VPN is connected or the stored
        // is_overlimit flag is set; all other activities get the colorPrimary navigation bar in
        // night mode.
        boolean connected = activity.getClass().getSimpleName().equals("MainActivity") &&
                (VPN.status == ConnectionState.CONNECTED || PreferencesStore.getBoolean("is_overlimit", false));
        int nightMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch (nightMode) {
            case Configuration.UI_MODE_NIGHT_NO:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    window.setStatusBarColor(activity.getColor(R.color.colorPrimary));
                } else {
                    window.setStatusBarColor(Color.TRANSPARENT);
                }
                // On API 26 and above this call replaces the flags set above with both light
                // flags, because setSystemUiVisibility overwrites the flags instead of adding to
                // them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                    window.setNavigationBarColor(activity.getColor(R.color.colorPrimary));
                }
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                window.setStatusBarColor(activity.getResources().getColor(R.color.colorPrimary));
                if (connected) {
                    window.setNavigationBarColor(Color.parseColor("#1C1C1D"));
                } else {
                    window.setNavigationBarColor(activity.getResources().getColor(R.color.colorPrimary));
                }
                break;
        }
    }
}
