/*
 * Robolectric tests of the menu screen opened from the main screen, once for a free account and
 * once for an account made yearly by a purchase fed to the billing listener. Helpers open the
 * menu, read its rows from the list adapter, and click rows with the clock moved a second ahead.
 * Others pick a server through the server dialog and wait for the daemon's status message to start
 * with a country code. The free menu has an Upgrade row that the paid one lacks, so the link
 * checks take the Feedback row's position and expect the three link rows right after it.
 */
package com.zentevik.edgewise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.zaldera.sdk.ConnectionState;
import app.zaldera.sdk.PreferencesStore;
import app.zaldera.sdk.SubscriptionType;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.zaldera.speedifysdk.DaemonService;

import host.HostedApp;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

public class MenuTest extends HostedApp {

    MenuActivity openMenu(MainActivity main) {
        host.tap(main.menuButton);
        // The tap launches MenuActivity, which the host then reports as the top activity.
        return (MenuActivity) host.top();
    }

    List<String> rows(MenuActivity menu) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = menu.menuList.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            rows.add((String) adapter.getItem(i));
        }
        return rows;
    }

    void click(MenuActivity menu, int position) {
        // Spaces successive clicks a second apart on the shadow clock, as disconnect does before
        // its tap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        shadowOf(menu.menuList).performItemClick(position);
        host.settle();
    }

    void pickServer(MenuActivity menu, int choice) {
        // Row 0 is "VPN server". Its dialog lists the methods, and confirming with the positive
        // button stores the chosen index as "server_method".
        click(menu, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(choice);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(choice, PreferencesStore.getInt("server_method", 0));
    }

    boolean onServer(String country) {
        // Polls for up to 20 seconds until the running DaemonService's status message starts with
        // the code, such as "GB" or "US".
        return host.await(() -> ((DaemonService) host.services.get(DaemonService.class).get()).statusMessage.startsWith(country), 20000);
    }

    void assertLinksAndFeedback(MenuActivity menu, int feedback) {
        int before = host.external.size();
        click(menu, feedback);
        // The Feedback intent can arrive later, so the test waits up to 10 seconds and reads the
        // first intent added after the click.
        assertTrue(host.await(() -> host.external.size() > before, 10000));
        Intent chooser = host.external.get(before);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        int[] urls = {R.string.faq_url, R.string.credits_url, R.string.privacy_policy_url};
        // The three rows after Feedback open the FAQ, credits and privacy policy URLs in that
        // order, each as an ACTION_VIEW intent.
        for (int i = 0; i < 3; i++) {
            click(menu, feedback + 1 + i);
            Intent view = host.external.get(host.external.size() - 1);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(menu.getString(urls[i]), view.getDataString());
        }
    }

    @Test
    public void freeMenuShowsVersionAndOpensEachEntry() {
        MainActivity main = signIn();
        connect();
        // With the default server method the tunnel lands on a GB server.
        assertTrue(onServer("GB"));
        MenuActivity menu = openMenu(main);
        assertEquals("v " + VPN.zalderaClient.getVersion(), ((TextView) menu.findViewById(R.id.edgewise_version)).getText().toString());
        assertEquals(Arrays.asList("VPN server", "Upgrade", "Feedback", "Frequently asked questions", "Credits", "Privacy policy"), rows(menu));

        // Choosing method 1 while connected moves the tunnel to a US server, and the state returns
        // to CONNECTED.
        pickServer(menu, 1);
        assertTrue(onServer("US"));
        awaitState(ConnectionState.CONNECTED);

        // On a free account row 1 is Upgrade; backing out of that screen returns to the menu.
        click(menu, 1);
        assertTrue(host.top() instanceof UpgradeActivity);
        host.top().onBackPressed();
        host.settle();
        assertLinksAndFeedback(menu, 2);

        // Tapping the logo finishes the menu and leaves the main screen on top.
        host.tap(menu, R.id.logo);
        assertTrue(menu.isDestroyed());
        assertTrue(host.top() == main);
    }

    @Test
    public void paidMenuDropsUpgradeAndStoresTheServerForTheNextConnect() throws Exception {
        MainActivity main = signIn();
        // A purchased yearly product fed through the billing listener makes the account yearly,
        // which removes the Upgrade row and moves Feedback to row 1.
        MainActivity.purchaseManager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Collections.singletonList(new Purchase(
                "{\"productId\":\"edgewise.yearly.unlimited.1\",\"purchaseTime\":1700049600000,\"purchaseState\":0,\"purchaseToken\":\"tok\"}", "sig")));
        assertTrue(host.await(() -> MainActivity.accountData.plan == SubscriptionType.YEARLY, 10000));
        MenuActivity menu = openMenu(main);
        assertEquals(Arrays.asList("VPN server", "Feedback", "Frequently asked questions", "Credits", "Privacy policy"), rows(menu));

        pickServer(menu, 1);
        // Picking a server while disconnected does not start a connection; the choice is only
        // stored.
        assertEquals(ConnectionState.LOGGED_IN, VPN.status);
        assertLinksAndFeedback(menu, 1);

        Toolbar toolbar = menu.findViewById(R.id.toolbar);
        // Tapping the toolbar's image button leaves the menu and returns to the main screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                host.tap(toolbar.getChildAt(i));
            }
        }
        assertTrue(host.top() == main);
        connect();
        // The next connect uses the stored method and lands on a US server.
        assertTrue(onServer("US"));
    }
}
