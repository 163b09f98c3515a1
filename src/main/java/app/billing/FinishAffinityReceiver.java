/*
 * Broadcast receiver that ignores the intent's content and, on each handleReceive, calls
 * finishAffinity, which finishes the held activity and the activities below it in the same task.
 */
package app.billing;

import android.content.Context;
import android.content.Intent;

import app.zaldera.sdk.AsyncBroadcastReceiver;

import com.zentevik.edgewise.MainActivity;

public class FinishAffinityReceiver extends AsyncBroadcastReceiver {

    public final MainActivity activity;

    public FinishAffinityReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleReceive(Context context, Intent intent) {
        activity.finishAffinity();
    }
}
