/*
 * Shows the grey logged-out status and makes the connect button visible. It leaves the arrow and
 * the other status texts as they were.
 */
package app.billing;

import android.graphics.Color;
import android.view.View;

import com.zentevik.edgewise.MainActivity;
import com.zentevik.edgewise.R;

public class LoggedOutUiUpdater implements Runnable {
    public final MainActivity mainActivity;

    public LoggedOutUiUpdater(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        mainActivity.statusText.setText(R.string.status_loggedout);
        mainActivity.statusText.setTextColor(Color.parseColor("#CCCCCC"));
        mainActivity.connectButton.setVisibility(View.VISIBLE);
    }
}
