/*
 * Puts the main screen into its logged-in, not connected state. It reapplies the system bar
 * colours, shows the connect button, the grey logged-in status and the disconnected text, and
 * starts the arrow bouncing with no end.
 */
package app.billing;

import android.graphics.Color;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.zentevik.edgewise.MainActivity;
import com.zentevik.edgewise.R;

public class LoggedInUiUpdater implements Runnable {
    public final MainActivity mainActivity;

    public LoggedInUiUpdater(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        mainActivity.systemBarStyler.applySystemBarColors();

        // loadAnimation returns a fresh Animation on each run, so the repeat setting below applies
        // only to this arrow's bounce.
        Animation bounce = AnimationUtils.loadAnimation(mainActivity.getApplicationContext(),
                R.anim.bounce);
        // INFINITE keeps the arrow bouncing until ConnectingStateUpdater calls clearAnimation on
        // it.
        bounce.setRepeatCount(Animation.INFINITE);

        mainActivity.connectButton.setVisibility(View.VISIBLE);
        mainActivity.statusText.setText(R.string.status_loggedin);
        mainActivity.statusText.setTextColor(Color.parseColor("#CCCCCC"));
        mainActivity.tapArrow.setVisibility(View.VISIBLE);
        mainActivity.tapArrow.startAnimation(bounce);
        mainActivity.connectButton.setVisibility(View.VISIBLE);
        mainActivity.disconnectedText.setVisibility(View.VISIBLE);
        mainActivity.statusText.setVisibility(View.VISIBLE);
    }
}
