package app.client.billing;

import android.view.View;

import com.zentevik.edgewise.MenuActivity;

/**
 * The toolbar's back arrow does what the back key does.
 */
public class NavigationClickListener implements View.OnClickListener {
    public final MenuActivity menuActivity;

    public NavigationClickListener(MenuActivity menuActivity) {
        this.menuActivity = menuActivity;
    }

    @Override
    public void onClick(View v) {
        menuActivity.onBackPressed();
    }
}
