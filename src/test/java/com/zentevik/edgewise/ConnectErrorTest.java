/*
 * Tests that losing the active network opens one ConnectErrorActivity saying "No connection", and
 * that a network coming back closes it and returns to MainActivity. connectivity() sets the active
 * NetworkInfo on the shadow ConnectivityManager, broadcasts CONNECTIVITY_ACTION and settles, so
 * each call is one complete network change.
 */
package com.zentevik.edgewise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import host.Host;
import host.HostedApp;

import org.junit.Test;

public class ConnectErrorTest extends HostedApp {

    /**
     * null stands for having no active network.
     */
    void connectivity(NetworkInfo active) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(active);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.settle();
    }

    @Test
    public void networkLossOpensTheErrorScreenAndANetworkClosesIt() {
        signIn();
        MainActivity main = connect();
        assertEquals(View.VISIBLE, main.connectedText.getVisibility());
        // Saved before the loss so exactly this network can be restored later.
        NetworkInfo network = ((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        connectivity(null);
        assertTrue(host.top() instanceof ConnectErrorActivity);
        assertTrue(Host.texts(host.top()).contains("No connection"));
        // While offline, the main screen hides its connected text.
        assertEquals(View.GONE, main.connectedText.getVisibility());
        connectivity(network);
        assertSame(main, host.top());
    }

    @Test
    public void onlyALossOpensOneErrorScreenAndOnlyANetworkClosesIt() {
        MainActivity main = signIn();
        NetworkInfo network = ((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A broadcast while a network is present must not open the error screen.
        connectivity(network);
        assertSame(main, host.top());
        connectivity(null);
        // A second loss while the error screen is open must not stack another one.
        connectivity(null);
        assertTrue(host.top() instanceof ConnectErrorActivity);
        assertEquals(1, host.stack.stream().filter(c -> c.get() instanceof ConnectErrorActivity).count());
        connectivity(network);
        assertSame(main, host.top());
    }
}
