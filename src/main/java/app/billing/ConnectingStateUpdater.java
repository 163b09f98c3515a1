package app.billing;

import android.graphics.Color;
import android.view.View;

import com.zentevik.edgewise.MainActivity;
import com.zentevik.edgewise.R;

/**
 * Switches the main screen to the connecting state. It changes views, so it must run on the UI
 * thread.
 */
public class ConnectingStateUpdater implements Runnable {
    public final MainActivity mainActivity;

    public ConnectingStateUpdater(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        mainActivity.animationView.setSpeed(1);
        if(!mainActivity.animationView.f()) {
            mainActivity.animationView.a(0f, 0.4f);
            mainActivity.animationView.h();
        }
        // repeat forever
        mainActivity.animationView.setRepeatCount(-1);
        mainActivity.animationView.a(new ConnectingAnimationListener(this));
        mainActivity.bounceView.setVisibility(View.GONE);
        // Hiding the view does not stop the endless bounce set up for the logged-in state;
        // clearAnimation does.
        mainActivity.bounceView.clearAnimation();
        mainActivity.infoView.setVisibility(View.GONE);
        mainActivity.footerView.setVisibility(View.GONE);
        mainActivity.cancelButton.setVisibility(View.VISIBLE);
        mainActivity.statusText.setText(R.string.status_connecting);
        mainActivity.statusText.setTextColor(Color.parseColor("#CCCCCC"));
    }
}
