package app.client.billing;

import android.content.DialogInterface;

import app.zaldera.sdk.PreferencesStore;

import com.zentevik.edgewise.MenuActivity;

/**
 * Stores the picked row of the VPN server dialog (0 fastest, 1 United States) as server_method.
 */
public class ServerSelectListener implements DialogInterface.OnClickListener {
    public final MenuActivity menuActivity;

    public ServerSelectListener(MenuActivity menuActivity) {
        this.menuActivity = menuActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        PreferencesStore.putValue("server_method", which);
    }
}
