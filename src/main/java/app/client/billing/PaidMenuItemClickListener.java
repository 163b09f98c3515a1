/*
 * Handles taps on the paid menu list, which has no Upgrade row, so Feedback sits at position 1
 * rather than 2 as in MenuItemClickListener. The actions themselves are that class's static
 * helpers and MenuActivity's server dialog.
 */
package app.client.billing;

import android.view.View;
import android.widget.AdapterView;

import com.zentevik.edgewise.MenuActivity;
import com.zentevik.edgewise.R;

/**
 * Positions of the paid menu: VPN server, Feedback, FAQ, Credits, Privacy policy.
 */
public class PaidMenuItemClickListener implements AdapterView.OnItemClickListener {
    public final MenuActivity menuActivity;

    public PaidMenuItemClickListener(MenuActivity menuActivity) {
        this.menuActivity = menuActivity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A rapid repeat tap returns before any action, so a double tap does not start an action
        // twice.
        if (MenuActivity.getDebouncer(menuActivity).isRapidClick()) {
            return;
        }
        // Positions above 4 do nothing.
        switch (position) {
            case 0:
                MenuActivity.openServerDialog(menuActivity);
                break;
            case 1:
                MenuItemClickListener.sendFeedback(menuActivity);
                break;
            case 2:
                MenuItemClickListener.openUrl(menuActivity, R.string.faq_url);
                break;
            case 3:
                MenuItemClickListener.openUrl(menuActivity, R.string.credits_url);
                break;
            case 4:
                MenuItemClickListener.openUrl(menuActivity, R.string.privacy_policy_url);
                break;
        }
    }
}
