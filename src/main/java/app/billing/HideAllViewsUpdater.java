/*
 * Hides the main screen's content in one pass. It sets the fragment container, the connect button,
 * the status, connected, connecting and disconnected texts, the tap arrow, the connections brag
 * views and both the upgrade and unlimited groups to GONE. Using GONE instead of INVISIBLE also
 * frees their layout space. Other updaters, such as ResetUiUpdater, make their own views visible
 * again.
 */
package app.billing;

import android.view.View;

import com.zentevik.edgewise.MainActivity;

public class HideAllViewsUpdater implements Runnable {
    public final MainActivity activity;

    public HideAllViewsUpdater(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.fragmentContainer.setVisibility(View.GONE);
        activity.connectButton.setVisibility(View.GONE);
        activity.statusText.setVisibility(View.GONE);
        activity.connectedBrag.setVisibility(View.GONE);
        activity.connectedText.setVisibility(View.GONE);
        activity.connectingText.setVisibility(View.GONE);
        activity.disconnectedText.setVisibility(View.GONE);
        activity.tapArrow.setVisibility(View.GONE);
        activity.connectionsBragBlock.setVisibility(View.GONE);
        activity.connectionsBragContent.setVisibility(View.GONE);
        activity.upgradeGroup.setVisibility(View.GONE);
        activity.unlimitedGroup.setVisibility(View.GONE);
    }
}
