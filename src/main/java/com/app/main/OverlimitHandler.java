package com.app.main;

import com.zentevik.edgewise.MainActivity;
import com.zentevik.edgewise.R;
import com.zentevik.edgewise.VPN;

import app.zaldera.sdk.NotificationHelper;

/**
 * Posts the notice that the free minutes are used up. The notification tap opens MainActivity
 * (NotificationHelper's target).
 */
public class OverlimitHandler {
    // Used raw as a notification id, like NotificationResourceIds' ids; differs from all of them.
    public static final int OVERLIMIT_NOTIFICATION_ID = 2131296259;
    public final MainActivity activity;

    public OverlimitHandler(MainActivity activity) {
        this.activity = activity;
    }

    public void notifyOverlimit() {
        NotificationHelper.showNotification(activity, false, VPN.zalderaClient.productName + " Alerts", OVERLIMIT_NOTIFICATION_ID,
                activity.getString(R.string.overlimit_title), activity.getString(R.string.overlimit_text), null, null);
    }
}
