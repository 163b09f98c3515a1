/*
 * Switches the main screen into its connected look. It restyles the system bars, settles the
 * connect button animation at progress 0.8, shows the connected labels and hides the others, and
 * asks the client for accounting data. It then fades the background in once. The fade's
 * ConnectAnimationListener sets MainActivity.backgroundFadedIn, which this run checks, and
 * DisconnectingUiUpdater clears that flag again.
 */
package app.billing;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import app.zaldera.sdk.ConnectionState;

import com.zentevik.edgewise.MainActivity;
import com.zentevik.edgewise.R;
import com.zentevik.edgewise.VPN;

public class ConnectedStateUpdater implements Runnable {
    public final MainActivity activity;

    public ConnectedStateUpdater(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.systemBarStyler.applySystemBarColors();
        // When isAnimating() is true, progress jumps straight to 0.8. Otherwise playAnimation() runs
        // unless the frame is 71 or the status already reads CONNECTED.
        if (!activity.connectButton.isAnimating()) {
            if (activity.connectButton.getFrame() == 71) {
            } else if (VPN.status == ConnectionState.CONNECTED) {
            } else {
                activity.connectButton.playAnimation();
            }
        } else {
            activity.connectButton.setProgress(0.8f);
        }
        // The range runs from the current progress to 0.8, so the button stops at 0.8 whichever
        // branch ran; when progress is already 0.8 the range collapses to that single point.
        activity.connectButton.setMinAndMaxProgress(activity.connectButton.getProgress(), 0.8f);
        activity.connectButton.setRepeatCount(0);
        activity.statusText.setVisibility(View.VISIBLE);
        activity.connectedBrag.setVisibility(View.VISIBLE);
        activity.tapArrow.setVisibility(View.GONE);
        activity.disconnectedText.setVisibility(View.GONE);
        activity.disconnectedText.setVisibility(View.GONE);
        activity.connectingText.setVisibility(View.GONE);
        activity.connectedText.setVisibility(View.VISIBLE);
        MainActivity.callUpdateConnectionView(activity);
        VPN.zalderaClient.sendCommand("request_accounting_data", null);
        activity.background.setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary));
        activity.background.setBackground(activity.getDrawable(R.drawable.background));
        // Returns only after the colours and background are set, so repeated runs keep the styling
        // without restarting the fade.
        if (MainActivity.backgroundFadedIn) {
            return;
        }
        Animation fadeIn = AnimationUtils.loadAnimation(activity, R.anim.fade_in);
        activity.background.startAnimation(fadeIn);
        fadeIn.setRepeatCount(0);
        fadeIn.setAnimationListener(new ConnectAnimationListener(this));
    }
}
