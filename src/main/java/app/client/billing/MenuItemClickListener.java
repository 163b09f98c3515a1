/*
 * Handles taps on the free-tier menu list, mapping each row position to an action once the
 * activity's debouncer has filtered rapid repeat taps. PaidMenuItemClickListener shares the two
 * static helpers, which start the log-sharing activity and open a string-resource URL in a
 * browser. Its rows lack Upgrade, so from row 1 on its positions are shifted down by one.
 */
package app.client.billing;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import com.zaldera.speedifysdk.HeadlessLogGenerator;
import com.zentevik.edgewise.MenuActivity;
import com.zentevik.edgewise.R;

/**
 * Positions of the free menu: VPN server, Upgrade, Feedback, FAQ, Credits, Privacy policy.
 */
public class MenuItemClickListener implements AdapterView.OnItemClickListener {
    public final MenuActivity menuActivity;

    public MenuItemClickListener(MenuActivity menuActivity) {
        this.menuActivity = menuActivity;
    }

    /**
     * Feedback: the headless activity zips the logs and opens the share chooser.
     */
    public static void sendFeedback(MenuActivity activity) {
        activity.startActivity(new Intent(activity, HeadlessLogGenerator.class));
    }

    public static void openUrl(MenuActivity activity, int urlId) {
        // The URL comes from a string resource; if no app handles ACTION_VIEW, startActivity
        // throws ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(urlId))));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (MenuActivity.getDebouncer(menuActivity).isRapidClick()) {
            return;
        }
        // Positions outside 0 to 5 do nothing.
        switch (position) {
            case 0:
                MenuActivity.openServerDialog(menuActivity);
                break;
            case 1:
                menuActivity.openUpgrade();
                break;
            case 2:
                sendFeedback(menuActivity);
                break;
            case 3:
                openUrl(menuActivity, R.string.faq_url);
                break;
            case 4:
                openUrl(menuActivity, R.string.credits_url);
                break;
            case 5:
                openUrl(menuActivity, R.string.privacy_policy_url);
                break;
        }
    }
}
