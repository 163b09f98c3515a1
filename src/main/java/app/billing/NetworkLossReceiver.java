/*
 * Broadcast receiver that, for any received intent, checks for an active network and, if there is
 * none, hides the connected text and shows the connection error.
 */
package app.billing;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.zentevik.edgewise.BroadcastReceiver;
import com.zentevik.edgewise.MainActivity;

public class NetworkLossReceiver extends BroadcastReceiver {

    public final MainActivity activity;

    public NetworkLossReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null ConnectivityManager skips the check, so no error is shown in that case.
        if (cm != null && cm.getActiveNetworkInfo() == null) {
            activity.connectedText.setVisibility(View.GONE);
            MainActivity.callShowConnectError(activity);
        }
    }
}
