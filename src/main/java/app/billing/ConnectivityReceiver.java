/*
 * Listens for connectivity broadcasts on behalf of the connection error screen and finishes that
 * screen as soon as the system reports an active network.
 */
package app.billing;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zentevik.edgewise.BroadcastReceiver;
import com.zentevik.edgewise.ConnectErrorActivity;

public class ConnectivityReceiver extends BroadcastReceiver {
    public final ConnectErrorActivity activity;

    public ConnectivityReceiver(ConnectErrorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only dismiss this activity once network connectivity is available again
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager is treated like no active network, so the screen stays
        // open.
        NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
        // Any non-null active network counts here; its connected flag is not read.
        if (networkInfo != null) {
            activity.finish();
        }
    }
}
