/*
 * Tests the foreground notification text, as DaemonServiceTest.shown renders it, for each
 * ConnectionState with the killswitch flag off and on. It checks NotificationPresenter and
 * NotificationUpdater against the same table, so both must give identical texts.
 */
package app.zaldera.sdk;

import static org.junit.Assert.assertEquals;

import android.app.Service;

import app.billing.NotificationUpdater;

import com.zaldera.speedifysdk.DaemonServiceTest;
import com.zaldera.speedifysdk.MobileController;

import host.HostedApp;

import org.junit.Test;
import org.robolectric.Robolectric;

public class NotificationTextTest extends HostedApp {
    private static final String KILLSWITCH = "Disconnected, kill switch is blocking traffic";

    /** Per state: the notification without and with the killswitch blocking connections. */
    private static final Object[][] SHOWN = {
        {ConnectionState.UNKNOWN, "Disconnected: Exit", KILLSWITCH + ": Turn off kill switch"},
        {ConnectionState.LOGGED_OUT, "Disconnected: Exit", KILLSWITCH + ": Turn off kill switch"},
        {ConnectionState.LOGGING_IN, "Disconnected: Exit", KILLSWITCH + ": Turn off kill switch"},
        {ConnectionState.LOGGED_IN, "Disconnected: Connect, Exit", KILLSWITCH + ": Connect, Turn off kill switch"},
        {ConnectionState.AUTO_CONNECTING, "Connecting…: Disconnect", "Connecting…: Disconnect"},
        {ConnectionState.CONNECTING, "Connecting…: Disconnect", "Connecting…: Disconnect"},
        {ConnectionState.DISCONNECTING, "Disconnected: ", KILLSWITCH + ": "},
        {ConnectionState.CONNECTED, "Connected: Disconnect, Exit", "Connected: Disconnect, Exit"},
        {ConnectionState.OVERLIMIT, "Free time used up for today: Disconnect, Exit", "Free time used up for today: Disconnect, Exit"},
    };

    private static void assertShownPerState(NotificationPresenter presenter, Service service) {
        for (Object[] row : SHOWN) {
            // killswitch 0 or 1 picks column 1 or 2, and the failure message names the state and
            // the flag.
            for (int killswitch = 0; killswitch < 2; killswitch++) {
                presenter.showForegroundNotification(service, (ConnectionState) row[0], "", killswitch == 1);
                assertEquals(row[0] + (killswitch == 1 ? " with killswitch" : ""), row[1 + killswitch], DaemonServiceTest.shown(service));
            }
        }
    }

    @Test
    public void presenterPerState() {
        // A MobileController service to post the notification on.
        Service service = Robolectric.setupService(MobileController.class);
        NotificationPresenter presenter = new NotificationPresenter();
        assertShownPerState(presenter, service);
        // A non-empty location appears in parentheses after Connected.
        presenter.showForegroundNotification(service, ConnectionState.CONNECTED, "GB - london", false);
        assertEquals("Connected (GB - london): Disconnect, Exit", DaemonServiceTest.shown(service));
    }

    @Test
    public void updaterPerState() {
        assertShownPerState(new NotificationUpdater(), Robolectric.setupService(MobileController.class));
    }
}
