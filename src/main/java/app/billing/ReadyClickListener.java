/*
 * Closes the onboarding panel on tap. Taps that the fragment's debouncer marks as rapid are
 * ignored, so a double tap does not run the teardown twice.
 */
package app.billing;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import com.zentevik.edgewise.R;

/**
 * Closes the onboarding panel: empties and hides the container, removes the fragment and
 * replaces the blurred window background.
 */
public class ReadyClickListener implements View.OnClickListener {
    public final OnboardingFragment fragment;

    public ReadyClickListener(OnboardingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (OnboardingFragment.getDebouncer(fragment).isRapidClick()) {
            return;
        }
        FrameLayout container = OnboardingFragment.getFragmentContainer(fragment);
        container.removeAllViews();
        container.setVisibility(View.GONE);
        // The host must be a FragmentActivity for its support fragment manager, or the cast throws
        // ClassCastException.
        Activity activity = OnboardingFragment.getHostActivity(fragment);
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .remove(OnboardingFragment.getSelf(fragment)).commit();
        // Clearing FLAG_LAYOUT_NO_LIMITS stops the window drawing behind the system bars; the
        // content view then gets a solid colour.
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        OnboardingFragment.getContentView(fragment).setBackgroundResource(R.color.colorPrimary);
    }
}
