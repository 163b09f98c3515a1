/*
 * Builds a menu screen whose entries depend on the plan in MainActivity's shared account data, and
 * opens follow-up screens and a server chooser from it. onCreate styles the system bars, sets up
 * the toolbar, version label and logo, then fills the list through one of two populate methods,
 * each pairing its item order with its own click listener. Click listeners live in other classes
 * and reach back through the public static accessors and public methods, sharing the debouncer
 * created here.
 */
package com.zentevik.edgewise;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.client.billing.LogoClickListener;
import app.client.billing.MenuItemClickListener;
import app.client.billing.NavigationClickListener;
import app.client.billing.PaidMenuItemClickListener;
import app.client.billing.ServerDismissListener;
import app.client.billing.ServerOkListener;
import app.client.billing.ServerSelectListener;
import app.ui.style.ClickDebouncer;
import app.ui.style.SystemBarStyler;
import app.zaldera.sdk.AccountStatus;
import app.zaldera.sdk.PreferencesStore;
import app.zaldera.sdk.SubscriptionType;

import java.util.ArrayList;

/**
 * MenuActivity displays the menu; its entries depend on the account's plan.
 */
public class MenuActivity extends AppCompatActivity {
    /**
     * Backing list for the adapter; onCreate must create it before either populate method runs,
     * because both return early when it is null.
     */
    public ArrayList<String> menuItems;

    public ListView menuList;

    public ClickDebouncer debouncer;

    // Accessors used by the listener classes
    public static ClickDebouncer getDebouncer(MenuActivity activity) {
        return activity.debouncer;
    }

    public static void openServerDialog(MenuActivity activity) {
        activity.showServerDialog();
    }

    public void setupLogo() {
        ImageView logo = findViewById(R.id.logo);
        logo.setOnClickListener(new LogoClickListener(this));
    }

    public void populateFreeMenu() {
        if (this.menuItems == null) {
            return;
        }
        // Free order is server, upgrade, feedback, questions, credits, privacy; the paid list
        // drops upgrade, so every later entry sits one position earlier there, and each list is
        // paired with its own click listener.
        this.menuItems.add(getString(R.string.vpn_server));
        this.menuItems.add(getString(R.string.upgrade));
        this.menuItems.add(getString(R.string.feedback));
        this.menuItems.add(getString(R.string.frequently_asked_questions));
        this.menuItems.add(getString(R.string.credits));
        this.menuItems.add(getString(R.string.privacy_policy));

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, menuItems);
        menuList.setAdapter(arrayAdapter);
        menuList.setOnItemClickListener(new MenuItemClickListener(this));
    }

    @Override
    public void onBackPressed() {
        // overridePendingTransition only takes effect when called right after finish or
        // startActivity, so keep the two calls together.
        this.finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);

        (new SystemBarStyler(this)).applySystemBarColors();
        this.debouncer = new ClickDebouncer();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.title_activity_menu));
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new NavigationClickListener(this));
        showVersion();
        setupLogo();

        // Created after the toolbar setup and before the plan check; if the account data or its
        // plan is null, neither populate method runs and the list stays empty with no adapter or
        // click listener.
        menuItems = new ArrayList<>();
        menuList = findViewById(R.id.menu_list);

        // Read once from MainActivity's static field, so a plan change made while this screen is
        // open shows only after the activity is recreated.
        AccountStatus accountData = MainActivity.accountData;
        if (accountData != null) {
            SubscriptionType plan = accountData.plan;
            if (plan != null) {
                if (plan == SubscriptionType.FREE) {
                    this.populateFreeMenu();
                } else {
                    this.populatePaidMenu();
                }
            }
        }
    }

    public void populatePaidMenu() {
        if (this.menuItems == null) {
            return;
        }
        this.menuItems.add(getString(R.string.vpn_server));
        this.menuItems.add(getString(R.string.feedback));
        this.menuItems.add(getString(R.string.frequently_asked_questions));
        this.menuItems.add(getString(R.string.credits));
        this.menuItems.add(getString(R.string.privacy_policy));

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, this.menuItems);
        this.menuList.setAdapter(arrayAdapter);
        this.menuList.setOnItemClickListener(new PaidMenuItemClickListener(this));
    }

    public void openUpgrade() {
        Intent upgrade = new Intent(this, UpgradeActivity.class);
        startActivity(upgrade);
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public void showVersion() {
        TextView version = findViewById(R.id.edgewise_version);
        // Shown as "v " followed by the client's version string; the static client is created in
        // VPN.onCreate, which the platform runs before any activity.
        StringBuilder visibleVersion = new StringBuilder("v ").append(VPN.zalderaClient.getVersion());


        version.setText(visibleVersion.toString());
    }

    public final void showServerDialog() {
        // Stored choice index, 0 when unset, used as the checked item of the two-entry list, so 0
        // checks the fastest-server entry.
        int preferredServer = PreferencesStore.getInt("server_method", 0);

        final CharSequence[] items = {
                getString(R.string.fastest_server),
                getString(R.string.united_states)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.vpn_server);
        builder.setSingleChoiceItems(items, preferredServer, new ServerSelectListener(this));

        builder.setPositiveButton(R.string.ok, new ServerOkListener(this));
        // The dismiss listener receives the index as it was when the dialog opened, while the
        // selection and OK listeners get only the activity.
        ServerDismissListener dismiss = new ServerDismissListener(this, preferredServer);
        builder.setOnDismissListener(dismiss);
        builder.show();

    }

}
