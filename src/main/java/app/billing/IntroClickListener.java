/*
 * Ends the intro on a tap: it records that the intro was shown, then opens the main screen, unless
 * the debouncer flags the tap as rapid.
 */
package app.billing;

import android.view.View;

import com.zentevik.edgewise.IntroActivity;

public class IntroClickListener implements View.OnClickListener {
    public final IntroActivity introActivity;

    public IntroClickListener(IntroActivity introActivity) {
        this.introActivity = introActivity;
    }

    @Override
    public void onClick(View v) {
        // Returning here skips both steps, so a double tap neither records nor navigates twice.
        if (IntroActivity.getDebouncer(introActivity).isRapidClick()) {
            return;
        }
        IntroActivity.callMarkIntroShown(introActivity);
        IntroActivity.callOpenMain(introActivity);
    }
}
