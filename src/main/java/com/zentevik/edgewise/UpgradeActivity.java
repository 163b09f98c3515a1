/*
 * Shows the subscription upgrade screen: buttons start monthly or yearly purchases or a restore
 * through the PurchaseManager taken from MainActivity, and results come back as broadcast actions.
 * onCreate sets up the buttons and toolbar, shows an over-limit banner when a stored flag is set,
 * registers a receiver for five actions with this activity as its listener, and fills price labels
 * from already loaded product details. accept turns each action into a dialog built on the single
 * dialogBuilder field, and onDestroy unregisters the receiver. Listener classes in another package
 * call back through the public static helpers.
 */
package com.zentevik.edgewise;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import app.billing.CloseClickListener;
import app.billing.MonthlyClickListener;
import app.billing.PurchaseCallback;
import app.billing.PurchaseManager;
import app.billing.RestoreClickListener;
import app.billing.UpgradeCancelDismissListener;
import app.billing.UpgradeDismissHandler;
import app.billing.UpgradeDismissListener;
import app.billing.UpgradeCompleteDismissListener;
import app.billing.UpgradePurchaseDismissListener;
import app.billing.UpgradeRestoreDismissListener;
import app.billing.UpgradeUnavailableDismissListener;
import app.billing.YearlyClickListener;
import app.ui.style.ClickDebouncer;
import app.ui.style.SystemBarStyler;
import app.zaldera.sdk.AppLogger;
import app.zaldera.sdk.PreferencesStore;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

public class UpgradeActivity extends AppCompatActivity implements PurchaseCallback {
    /**
     * Constructed with MainActivity's class rather than this one.
     */
    public static AppLogger log = new AppLogger(MainActivity.class);

    public LinearLayout overlimitBanner;
    /**
     * Captured when the activity instance is constructed, so it is null if MainActivity has not
     * set its static manager by then; every use below checks for null.
     */
    public PurchaseManager billingManager = MainActivity.purchaseManager;

    public BroadcastReceiver receiver;
    public ClickDebouncer debouncer;
    public AlertDialog.Builder dialogBuilder;

    // Accessors used by the listener classes
    public static void goToMain(UpgradeActivity activity) {
        activity.returnToMain();
    }

    public static ClickDebouncer getDebouncer(UpgradeActivity activity) {
        return activity.debouncer;
    }

    public static void connectBilling(UpgradeActivity activity) {
        // With no manager nothing happens. Otherwise, when state is not 3, both restore flags are
        // set before startConnection is called; when it is 3, a debug line is logged and
        // onPurchaseError(3) is called instead of connecting.
        if (activity.billingManager != null) {
            if (activity.billingManager.state != 3) {
                activity.billingManager.restoreRequested = true;
                activity.billingManager.restoreCompleted = true;
                activity.billingManager.startConnection();
            } else {
                if (PurchaseManager.LOG.logger != null) {
                    PurchaseManager.LOG.logger.debug("Could not set up billing");
                }
                activity.billingManager.onPurchaseError(3);
            }
        }
    }

    public final void returnToMain() {
        Intent main = new Intent(this, MainActivity.class);
        // Starts MainActivity with FLAG_ACTIVITY_CLEAR_TASK set; this activity does not call
        // finish here.
        main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(main);
    }

    @Override
    public void onBackPressed() {
        // overridePendingTransition applies only when called right after finish, so the two calls
        // stay together.
        this.finish();
        this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);
        // Built once per activity and reused for every result dialog in accept, so settings from
        // an earlier dialog carry over to later ones.
        dialogBuilder = new AlertDialog.Builder(UpgradeActivity.this);

        (new SystemBarStyler(this)).applySystemBarColors();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.upgrade);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new CloseClickListener(this));
        debouncer = new ClickDebouncer();
        Button monthly = findViewById(R.id.upgrade_monthly);
        monthly.setOnClickListener(new MonthlyClickListener(this));
        Button yearly = findViewById(R.id.upgrade_yearly);
        yearly.setOnClickListener(new YearlyClickListener(this));
        TextView restore = findViewById(R.id.restore_purchases);
        restore.setOnClickListener(new RestoreClickListener(this));
        // Hidden by default and shown only when the stored is_overlimit flag is true, in which
        // case the main content's top margin is set to 220 pixels to make room for the banner.
        overlimitBanner = findViewById(R.id.upgrade_overlimit);
        overlimitBanner.setVisibility(View.GONE);
        if (PreferencesStore.getBoolean("is_overlimit", false)) {
            overlimitBanner.setVisibility(View.VISIBLE);
            View main = findViewById(R.id.upgrade_main);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) main.getLayoutParams();
            params.setMargins(0, 220, 0, 0);
        }


        // The receiver is given this activity as its listener; the filter lists exactly the five
        // action strings that accept maps to dialogs.
        this.receiver = new BroadcastReceiver();
        this.receiver.setListener(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zentevik.edgewise.UPGRADE_COMPLETE");
        filter.addAction("com.zentevik.edgewise.RESTORE_COMPLETE");
        filter.addAction("com.zentevik.edgewise.RESTORE_FAILED");
        filter.addAction("com.zentevik.edgewise.PURCHASE_FAILED");
        filter.addAction("com.zentevik.edgewise.BILLING_UNAVAILABLE");

        if (this.receiver != null) {
            // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions; the filter is
            // copied into a new IntentFilter, and onDestroy undoes this registration.
            ContextCompat.registerReceiver(this, receiver, new IntentFilter(filter), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

        if (this.billingManager != null) {
            TextView monthPrice = findViewById(R.id.monthly_price);
            TextView yearPrice = findViewById(R.id.yearly_price);
            // Prices come from product details the manager already holds; if the list is null or
            // lacks an id, that label keeps its layout text. For example, a list holding only the
            // yearly id sets yearPrice and leaves monthPrice untouched.
            List<SkuDetails> details = this.billingManager.productDetails;
            if (details != null) {
                for (SkuDetails product : details) {
                    if (product.getSku().equals("edgewise.monthly.unlimited.1")) {
                        monthPrice.setText(product.getPrice());
                    }
                    if (product.getSku().equals("edgewise.yearly.unlimited.1")) {
                        yearPrice.setText(product.getPrice());
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws when the receiver is not registered, so the error is logged
        // and teardown continues; nulling the field makes a repeated call skip the unregister.
        try {
            if (this.receiver != null) {
                unregisterReceiver(this.receiver);
                this.receiver = null;
            }
        } catch (Exception exception) {
            if (log.logger != null) {
                log.logger.error("Exception unregistering receivers", exception);
            }
        }
    }


    @Override
    public void accept(String action) {
        // Works in two steps: the action string is mapped to a local code, then the code picks the
        // dialog content. An unknown action leaves the code at -1, so no case matches and the
        // builder is shown with whatever it held before.
        final int purchaseComplete = 0;
        final int restoreComplete = 1;
        final int purchaseFailed = 2;
        final int billingUnavailable = 3;
        final int restoreFailed = 4;
        int actionEnum = -1;
        switch (action) {
            case "com.zentevik.edgewise.UPGRADE_COMPLETE":
                actionEnum = purchaseComplete;
                break;
            case "com.zentevik.edgewise.RESTORE_COMPLETE":
                actionEnum = restoreComplete;
                break;
            case "com.zentevik.edgewise.RESTORE_FAILED":
                actionEnum = restoreFailed;
                break;
            case "com.zentevik.edgewise.PURCHASE_FAILED":
                actionEnum = purchaseFailed;
                break;
            case "com.zentevik.edgewise.BILLING_UNAVAILABLE":
                actionEnum = billingUnavailable;
                break;
        }

        switch (actionEnum) {

            // Only the two success cases set a dismiss listener; the three failure cases set
            // message, title and button only, so a dismiss listener from an earlier success dialog
            // stays on the shared builder.
            case purchaseComplete:
                dialogBuilder.setMessage(getString(R.string.purchase_complete_description));
                this.dialogBuilder.setTitle(R.string.purchase_complete_title);
                dialogBuilder.setPositiveButton(R.string.ok, new UpgradeCompleteDismissListener(this));
                dialogBuilder.setOnDismissListener(new UpgradeDismissListener(this));
                break;
            case restoreComplete:
                dialogBuilder.setMessage(getString(R.string.restore_complete));
                this.dialogBuilder.setTitle(R.string.restore_purchases);
                dialogBuilder.setPositiveButton(R.string.ok, new UpgradeRestoreDismissListener(this));
                dialogBuilder.setOnDismissListener(new UpgradeDismissHandler(this));
                break;
            case purchaseFailed:
                dialogBuilder.setMessage(getString(R.string.purchase_failed_description));
                this.dialogBuilder.setTitle(R.string.purchase_failed_title);
                this.dialogBuilder.setPositiveButton(R.string.ok, new UpgradePurchaseDismissListener(this));
                break;
            case billingUnavailable:
                dialogBuilder.setMessage(getString(R.string.billing_unavailable_description));
                this.dialogBuilder.setTitle(R.string.billing_unavailable_title);
                this.dialogBuilder.setPositiveButton(R.string.ok, new UpgradeUnavailableDismissListener(this));
                break;
            case restoreFailed:
                dialogBuilder.setMessage(getString(R.string.no_purchases));
                this.dialogBuilder.setTitle(R.string.restore_purchases);
                this.dialogBuilder.setPositiveButton(R.string.ok, new UpgradeCancelDismissListener(this));
                break;
        }
        this.dialogBuilder.create();
        this.dialogBuilder.show();


    }

    /**
     * Maps "monthly" and "yearly" to their product ids; any other value does nothing, and plan
     * must not be null because equals is called on it. Without a manager no purchase flow starts.
     */
    public static void purchaseProduct(UpgradeActivity activity, String plan) {
        if (activity.billingManager != null) {
            if (plan.equals("monthly")) {
                activity.billingManager.startPurchaseFlow("edgewise.monthly.unlimited.1");
            } else if (plan.equals("yearly")) {
                activity.billingManager.startPurchaseFlow("edgewise.yearly.unlimited.1");
            }
        }
    }
}
