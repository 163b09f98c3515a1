/*
 * Switches the main screen into its connecting look as a Runnable. It starts or keeps the connect
 * button animation looping forever, hides the tap arrow and the connected and disconnected texts,
 * and shows the connecting text and a grey connecting status.
 */
package app.billing;

import android.graphics.Color;
import android.view.View;

import com.airbnb.lottie.LottieDrawable;
import com.zentevik.edgewise.MainActivity;
import com.zentevik.edgewise.R;

public class ConnectingStateUpdater implements Runnable {
    public final MainActivity mainActivity;

    public ConnectingStateUpdater(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        mainActivity.connectButton.setSpeed(1);
        // Restarts from the intro segment only when the button is idle, so an animation already
        // running is not jumped back to its start.
        if(!mainActivity.connectButton.isAnimating()) {
            mainActivity.connectButton.setMinAndMaxProgress(0f, 0.4f);
            mainActivity.connectButton.playAnimation();
        }
        // repeat forever
        mainActivity.connectButton.setRepeatCount(LottieDrawable.INFINITE);
        // A new listener is added on each run, and each one narrows later repeats to the looping
        // segment.
        mainActivity.connectButton.addAnimatorListener(new ConnectingAnimationListener(this));
        mainActivity.tapArrow.setVisibility(View.GONE);
        // Stops the bounce that LoggedInUiUpdater starts, since the arrow is now hidden.
        mainActivity.tapArrow.clearAnimation();
        mainActivity.connectedText.setVisibility(View.GONE);
        mainActivity.disconnectedText.setVisibility(View.GONE);
        mainActivity.connectingText.setVisibility(View.VISIBLE);
        mainActivity.statusText.setText(R.string.status_connecting);
        mainActivity.statusText.setTextColor(Color.parseColor("#CCCCCC"));
    }
}
