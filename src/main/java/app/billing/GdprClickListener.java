/*
 * Handles taps on the consent screen by moving on to the intro, ignoring taps that the screen's
 * debouncer flags as too rapid.
 */
package app.billing;

import android.view.View;

import com.zentevik.edgewise.GDPRActivity;

public class GdprClickListener implements View.OnClickListener {
    public final GDPRActivity gdprActivity;
    public GdprClickListener(GDPRActivity gdprActivity) {
        this.gdprActivity = gdprActivity;
    }

    @Override
    public void onClick(View v) {
        // A rapid repeat tap returns early, so the intro is not started twice.
        if (GDPRActivity.getDebouncer(gdprActivity).isRapidClick()) {
            return;
        }
        GDPRActivity.callStartIntro(gdprActivity);
    }
}
