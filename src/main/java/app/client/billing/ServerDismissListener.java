/*
 * When the server dialog closes, compares the stored server_method with the value given at
 * construction. Only if it changed while the VPN is connected does it call connectToChosenServer,
 * so closing without a change, or while disconnected, leaves the connection as it is.
 */
package app.client.billing;

import android.content.DialogInterface;

import com.app.main.ConnectButtonListener;
import app.zaldera.sdk.ConnectionState;
import app.zaldera.sdk.PreferencesStore;

import com.zentevik.edgewise.MenuActivity;
import com.zentevik.edgewise.VPN;

/**
 * When the server choice changed while connected, connects again to the new choice.
 */
public class ServerDismissListener implements DialogInterface.OnDismissListener {
    public final MenuActivity menuActivity;
    public final int preferredServer;

    public ServerDismissListener(MenuActivity menuActivity, int preferredServer) {
        this.menuActivity = menuActivity;
        this.preferredServer = preferredServer;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (PreferencesStore.getInt("server_method", 0) != preferredServer && VPN.status == ConnectionState.CONNECTED) {
            ConnectButtonListener.connectToChosenServer();
        }
    }
}
