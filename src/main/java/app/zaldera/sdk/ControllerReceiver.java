/*
 * Broadcast receiver that, in its handleReceive override of AsyncBroadcastReceiver, forwards each
 * received intent to its MobileController's handleTaskRemoved with true as the second argument.
 */
package app.zaldera.sdk;

import android.content.Context;
import android.content.Intent;

import com.zaldera.speedifysdk.MobileController;

public class ControllerReceiver extends AsyncBroadcastReceiver {
    public final MobileController controller;

    public ControllerReceiver(MobileController controller) {
        this.controller = controller;
    }

    @Override
    public void handleReceive(Context context, Intent intent) {
        controller.handleTaskRemoved(intent, true);
    }
}
