package host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's Activity shadow, where finishAffinity() only notes the call: Host then finishes the
 * activity and those below it in the task on the main thread, as Android does (Robolectric finishes
 * only the caller). Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowTaskActivity extends ShadowActivity {
    public volatile boolean finishedAffinity;

    @Implementation
    @Override
    protected void finishAffinity() {
        finishedAffinity = true;
    }
}
