/*
 * Shows the onboarding panel over the host activity on a blurred copy of the current screen.
 * onCreateView snapshots and blurs the screen into the window background, inflates the onboarding
 * layout into a field, and returns a separately inflated main layout as the fragment's own view.
 * onViewCreated then moves the onboarding panel into the activity's fragment container, wires its
 * ready button and sets the shown_onboarding preference. Static getters expose the fragment's
 * fields to other classes, so onCreateView must run before they return anything useful.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.zentevik.edgewise.R;

import java.util.Objects;

import app.ui.style.ClickDebouncer;
import app.zaldera.sdk.PreferencesStore;

public class OnboardingFragment extends Fragment {
    /**
     * Holds this fragment so that other classes can reach it through getSelf.
     */
    public Fragment self = this;
    public View contentView;
    public Activity activity;
    public View onboardingView;
    public FrameLayout fragmentContainer;
    public ClickDebouncer debouncer;

    public static ClickDebouncer getDebouncer(OnboardingFragment fragment) {
        return fragment.debouncer;
    }

    public static FrameLayout getFragmentContainer(OnboardingFragment fragment) {
        return fragment.fragmentContainer;
    }

    public static Fragment getSelf(OnboardingFragment fragment) {
        return fragment.self;
    }

    public static Activity getHostActivity(OnboardingFragment fragment) {
        return fragment.activity;
    }

    public static View getContentView(OnboardingFragment fragment) {
        return fragment.contentView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireNonNull fails fast when the fragment is not attached; the flag lets the window
        // extend beyond the screen's normal layout limits.
        Objects.requireNonNull(getActivity()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        debouncer = new ClickDebouncer();
        activity = getActivity();
        // Root view of the whole activity window, used as the source of the snapshot.
        contentView = activity.findViewById(android.R.id.content).getRootView();

        // blur a downscaled snapshot of the current screen and use it as the window background
        if(contentView.getWidth() > 0)
        {
            // Reached only once the root has a laid-out width; otherwise the window background is
            // left as it was.
            View v = contentView;
            Context ctx = v.getContext();
            Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
            v.draw(new Canvas(bmp));
            // Shrinks to a tenth before blurring, so 1080x2340 becomes 108x234. This cuts blur
            // work and spreads the blur wider when the result is stretched back over the window.
            bmp = Bitmap.createScaledBitmap(bmp, Math.round(bmp.getWidth() * 0.1f), Math.round(bmp.getHeight() * 0.1f), false);
            // A same-size copy gives the output Allocation a matching shape.
            Bitmap outputBitmap = Bitmap.createBitmap(bmp);
            final RenderScript rs = RenderScript.create(ctx);
            // U8_4 matches the four 8-bit channels of ARGB_8888.
            final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            final Allocation tmpIn = Allocation.createFromBitmap(rs, bmp);
            final Allocation tmpOut = Allocation.createFromBitmap(rs, outputBitmap);
            // The intrinsic accepts radii above 0 and up to 25.
            theIntrinsic.setRadius(15f);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);
            tmpOut.copyTo(outputBitmap);
            // Each RenderScript object holds native resources, so all are released right after the
            // single blur pass.
            tmpIn.destroy();
            tmpOut.destroy();
            theIntrinsic.destroy();
            rs.destroy();
            // The small blurred bitmap is stretched to fill the window behind the fragment.
            activity.getWindow().setBackgroundDrawable(new BitmapDrawable(activity.getResources(), outputBitmap));
        }
        // Kept unattached in a field for onViewCreated; it is not the view this method returns.
        onboardingView = inflater.inflate(R.layout.fragment_onboarding, container, false);
        fragmentContainer = activity.findViewById(R.id.fragment_container);

        // Any locale whose string contains "es" gets a 14sp ready button.
        if (getResources().getConfiguration().locale.toString().contains("es")) {
            ((Button) onboardingView.findViewById(R.id.ready_button)).setTextSize(14f);
        }
        // The returned view is a separate inflation of the main layout, not onboardingView.
        return inflater.inflate(R.layout.activity_main, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Recorded when the view is created, before the user taps ready.
        PreferencesStore.putValue("shown_onboarding", true);
        LinearLayout view = onboardingView.findViewById(R.id.onboarding);
        // A view can have only one parent, so it is detached first; without this, addView would
        // throw IllegalStateException.
        if (view.getParent() != null) {
            ((ViewGroup)view.getParent()).removeView(view);
        }
        // The panel lives in the activity's container, not inside this fragment's own view.
        fragmentContainer.addView(view);

        Button startBtn = view.findViewById(R.id.ready_button);
        startBtn.setOnClickListener(new ReadyClickListener(this));
    }
}
