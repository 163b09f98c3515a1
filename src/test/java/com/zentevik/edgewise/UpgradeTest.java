/*
 * Robolectric tests of upgrading and of PurchaseManager, the billing layer MainActivity holds
 * statically. The store is unavailable under test, so purchases are built from JSON and fed
 * straight into the billing listener methods. The tests then check the result dialog, the account
 * plan the engine reports back, the receipt file and the subscription status text. Other tests set
 * PurchaseManager's public flags and state by hand to reach each dialog branch, and to check how
 * requests are queued until store setup finishes.
 */
package com.zentevik.edgewise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.billing.PurchaseManager;
import app.zaldera.sdk.AccountStatus;
import app.zaldera.sdk.SubscriptionType;
import app.zaldera.sdk.TimeWindows;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import host.HostedApp;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

public class UpgradeTest extends HostedApp {
    /**
     * Response code 0 is the billing library's OK.
     */
    static final BillingResult OK = BillingResult.newBuilder().setResponseCode(0).build();

    /**
     * Builds a store purchase with product id "edgewise.<plan>.unlimited.1". The library reads
     * purchaseState 0 as purchased and 4 as pending, and the two flags set its auto-renew and
     * acknowledged values. The fixed purchaseTime is the date the status texts count from.
     */
    static Purchase purchase(String plan, int state, boolean renewing, boolean acknowledged) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.zentevik.edgewise\",\"productId\":\"edgewise." + plan
                + ".unlimited.1\",\"purchaseTime\":1700049600000,\"purchaseState\":" + state + ",\"purchaseToken\":\"tok\",\"autoRenewing\":"
                + renewing + ",\"acknowledged\":" + acknowledged + "}", "sig");
    }

    String dialog() {
        host.settle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns the message of the latest dialog only while it is showing, and an empty string
        // otherwise, so a dismissed dialog reads as none.
        return dialog != null && dialog.isShowing() ? ((TextView) dialog.findViewById(android.R.id.message)).getText().toString() : "";
    }

    UpgradeActivity openUpgrade(MainActivity main) {
        host.tap(main.upgradeButton);
        return (UpgradeActivity) host.top();
    }

    @Test
    public void upgradeScreenSellsPlansAndAFedPurchaseUnlocksUnlimited() throws Exception {
        MainActivity main = signIn();
        connect();
        UpgradeActivity upgrade = openUpgrade(main);
        String unavailable = upgrade.getString(R.string.billing_unavailable_description);
        // With no store connection, both plan prices show the unavailable placeholder.
        assertEquals(upgrade.getString(R.string.price_unavailable), ((TextView) upgrade.findViewById(R.id.monthly_price)).getText().toString());
        assertEquals(upgrade.getString(R.string.price_unavailable), ((TextView) upgrade.findViewById(R.id.yearly_price)).getText().toString());
        host.tap(upgrade, R.id.upgrade_monthly);
        assertEquals(unavailable, dialog());
        // Each further purchase or restore tap shows the same unavailable dialog; the previous
        // dialog is dismissed and the clock moved a second first.
        for (int button : new int[] {R.id.upgrade_yearly, R.id.restore_purchases}) {
            ShadowDialog.getLatestDialog().dismiss();
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            host.tap(upgrade, button);
            assertEquals(unavailable, dialog());
        }
        ShadowDialog.getLatestDialog().dismiss();

        // A purchased, renewing monthly plan fed to the listener reaches the engine, which reports
        // MONTHLY; the unlimited group then shows and the upgrade group hides.
        MainActivity.purchaseManager.onPurchasesUpdated(OK, Collections.singletonList(purchase("monthly", 0, true, true)));
        assertTrue(host.await(() -> main.unlimitedGroup.getVisibility() == View.VISIBLE, 20000));
        assertEquals(SubscriptionType.MONTHLY, MainActivity.accountData.plan);
        assertEquals(View.GONE, main.upgradeGroup.getVisibility());
        // The renewal date is one month after the purchaseTime in the JSON.
        assertEquals("Renews 12/15/23", ((TextView) main.findViewById(R.id.sub_status)).getText().toString());

        Toolbar toolbar = upgrade.findViewById(R.id.toolbar);
        // The toolbar's image button closes the upgrade screen and returns to the main screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                host.tap(toolbar.getChildAt(i));
            }
        }
        assertTrue(upgrade.isDestroyed());
        assertTrue(host.top() == main);
    }

    @Test
    public void resultDialogsFollowWhatTheStoreAnswers() throws Exception {
        MainActivity main = signIn();
        openUpgrade(main);
        PurchaseManager billing = MainActivity.purchaseManager;
        // Error code 6 shows the purchase-failed dialog.
        billing.onPurchaseError(6);
        assertEquals(main.getString(R.string.purchase_failed_description), dialog());
        // A restore that finds no purchases gives no_purchases, and one with a purchase and
        // restoreCompleted set gives restore_complete. A purchase update with restoreCompleted
        // false gives purchase_complete_description even though restoreRequested is set.
        billing.restoreRequested = true;
        billing.onQueryPurchasesResponse(OK, new ArrayList<>());
        assertEquals(main.getString(R.string.no_purchases), dialog());
        billing.restoreRequested = true;
        billing.restoreCompleted = true;
        billing.onQueryPurchasesResponse(OK, Collections.singletonList(purchase("yearly", 0, true, true)));
        assertEquals(main.getString(R.string.restore_complete), dialog());
        billing.restoreRequested = true;
        billing.restoreCompleted = false;
        billing.onPurchasesUpdated(OK, Collections.singletonList(purchase("monthly", 0, true, true)));
        assertEquals(main.getString(R.string.purchase_complete_description), dialog());
        ShadowDialog.getLatestDialog().dismiss();
        // Dismissing that dialog leaves MainActivity on top.
        host.settle();
        assertTrue(host.top() instanceof MainActivity);
    }

    @Test
    public void pendingPurchaseSendsNoReceiptAndUnacknowledgedOneIsSaved() throws Exception {
        MainActivity main = signIn();
        AccountStatus before = MainActivity.accountData;
        // Clearing the failover text lets the test wait for the stats reply requested below.
        main.failoversText.setText("");
        MainActivity.purchaseManager.onPurchasesUpdated(OK, Collections.singletonList(purchase("monthly", 4, true, true)));
        // Subscribing to the lifetime window makes the engine answer with stats. Once that answer
        // refills the text the pending purchase has had time to be handled, and the unchanged
        // accountData object shows it brought no account update.
        VPN.zalderaClient.subscribeStats(true, Collections.singletonList(TimeWindows.MAX_UINT32));
        assertTrue(host.await(() -> main.failoversText.length() > 0, 10000));
        assertSame(before, MainActivity.accountData);

        // An unacknowledged, non-renewing purchase still goes through: the plan becomes yearly and
        // its original JSON is written to store_receipt.txt under the SDK's data path.
        Purchase unacknowledged = purchase("yearly", 0, false, false);
        MainActivity.purchaseManager.onPurchasesUpdated(OK, Collections.singletonList(unacknowledged));
        assertTrue(host.await(() -> MainActivity.accountData.plan == SubscriptionType.YEARLY, 10000));
        File receipt = new File(main.getFilesDir(), main.getString(R.string.zaldera_data_path) + "/store_receipt.txt");
        assertEquals(unacknowledged.getOriginalJson(), new String(Files.readAllBytes(receipt.toPath())));
    }

    @Test
    public void billingRequestsWaitForTheStoreConnection() throws Exception {
        signIn();
        PurchaseManager billing = MainActivity.purchaseManager;
        assertEquals(3, billing.state);
        List<String> ran = new ArrayList<>();
        // With state 1 a request is held instead of run; a failed setup (code 3) discards it, so
        // "dropped" never runs.
        billing.state = 1;
        billing.executeServiceRequest(() -> ran.add("dropped"));
        billing.onBillingSetupFinished(BillingResult.newBuilder().setResponseCode(3).build());
        billing.state = 1;
        billing.executeServiceRequest(() -> ran.add("queued"));
        assertTrue(ran.isEmpty());
        // A successful setup runs only the request queued since the failure and marks the client
        // connected.
        billing.onBillingSetupFinished(OK);
        assertEquals(Collections.singletonList("queued"), ran);
        assertTrue(billing.connected);
        // Once connected, a request runs at once.
        billing.executeServiceRequest(() -> ran.add("direct"));
        assertEquals(2, ran.size());
    }

    @Test
    public void subscriptionStatusRenewsOrExpiresPerPlan() throws Exception {
        MainActivity main = signIn();
        TextView status = main.findViewById(R.id.sub_status);
        // A non-renewing yearly purchase shows an expiry one year after its purchaseTime.
        MainActivity.purchaseManager.purchases = Collections.singletonList(purchase("yearly", 0, false, true));
        main.showSubscriptionStatus();
        assertEquals("Expires 11/15/24", status.getText().toString());
        // With no purchases the status text is cleared.
        MainActivity.purchaseManager.purchases = null;
        main.showSubscriptionStatus();
        assertEquals("", status.getText().toString());
    }
}
