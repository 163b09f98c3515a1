package app.client.billing;

import android.view.View;

import com.zentevik.edgewise.MenuActivity;

/**
 * The logo leads back to the main screen, as back does.
 */
public class LogoClickListener implements View.OnClickListener {
    public final MenuActivity menuActivity;

    public LogoClickListener(MenuActivity menuActivity) {
        this.menuActivity = menuActivity;
    }

    @Override
    public void onClick(View v) {
        menuActivity.onBackPressed();
    }
}
