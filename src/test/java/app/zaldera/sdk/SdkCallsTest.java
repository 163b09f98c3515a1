/*
 * Drives the public VpnSdk calls end to end against the host's simulated engine and waits for the
 * matching reports at the recorder. It also checks the exact command each call queues. engineUp
 * installs the recorder and waits until the daemon runs and the VPN process socket exists. see()
 * polls up to 20 seconds because reports arrive asynchronously. eachCallSendsItsCommand swaps in a
 * detached Websocket whose pending queue captures the commands, then puts the live one back.
 */
package app.zaldera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zaldera.speedifysdk.NativeCalls;
import com.zaldera.speedifysdk.Websocket;
import com.zentevik.edgewise.VPN;

import host.HostedApp;

import java.util.Arrays;
import java.util.concurrent.ScheduledFuture;

import org.junit.Test;

public class SdkCallsTest extends HostedApp {
    public final RecordingCallbacks rec = new RecordingCallbacks();

    public VpnSdk engineUp() {
        VpnSdk sdk = VpnSdk.getInstance();
        sdk.setCallback(rec);
        // Both conditions are needed: the daemon must be running and the VPN process socket must
        // exist before commands can reach the engine.
        assertTrue(host.await(() -> !NativeCalls.daemonStopped() && host.vpnProcessSocket != null, 10000));
        return sdk;
    }

    public void see(String line) {
        assertTrue(line + " not in " + rec.seen, host.await(() -> rec.saw(line), 20000));
    }

    @Test
    public void publicCallsDriveTheEngineAndItsReportsReachTheCallback() {
        VpnSdk sdk = engineUp();
        sdk.checkAccount("sdk@accounts.example");
        see("check OK '' false");
        sdk.createAccount("sdk@accounts.example", "pw");
        see("create OK ''");
        sdk.login("sdk@accounts.example", "wrong");
        see("login error CREDENTIAL Wrong username or password");
        sdk.login("sdk@accounts.example", "pw");
        see("account FREE used 60 limit 0");
        see("state LOGGED_IN");
        sdk.subscribeStats(true, null);
        see("session 4294967295 failovers 0");
        sdk.requestStates();
        see("directory [GB - london] [DE - frankfurt] [US - nyc] [US - chicago] [SG]");
        see("privacy []");
        sdk.connectByCountry("fr");
        see("connect error DIRECTORY No servers in fr");
        sdk.connectByCountry("us");
        see("server US - nyc");
        see("state CONNECTED");
        // The engine names networks "network-" plus the Android network handle, so the expected
        // lines are built from it.
        long wifi = network("Wi-Fi", "wlan0").getNetworkHandle();
        see("networks network-" + wifi + "=WIFI");
        see("connections network-" + wifi + " up 1000");
        sdk.disconnect();
        see("state DISCONNECTING");
        // The last LOGGED_IN must come after the first DISCONNECTING, which proves the session
        // returned to logged-in after the disconnect.
        assertTrue(host.await(() -> rec.seen.lastIndexOf("state LOGGED_IN") > rec.seen.indexOf("state DISCONNECTING"), 20000));
        assertEquals("10.7.1.10263", sdk.getVersion());
    }

    @Test
    public void eachCallSendsItsCommand() throws Exception {
        VpnSdk sdk = VpnSdk.getInstance();
        Websocket live = sdk.websocket;
        Websocket early = new Websocket();
        // A fresh Websocket is never started, so everything sent stays in its pendingMessages in
        // call order.
        sdk.websocket = early;
        // Modes are sent in declaration order, producing the server values user, userprivate,
        // userpublic, last, p2p, auto.
        for (ConnectMode mode : ConnectMode.values()) {
            sdk.connectAuto(mode);
        }
        sdk.subscribeStats(true, Arrays.asList(60L, 3600L));
        // Blocks until a no-op task submitted to the scheduler has completed before the next calls
        // are made.
        sdk.scheduler.submit(() -> { }).get();
        sdk.subscribeStats(false, Arrays.asList(86400L));
        // Null periods omit the "periods" key entirely.
        sdk.subscribeStats(false, null);
        sdk.setNetworkLimit("network-1");
        sdk.setNetworkDailyLimit("network-1");
        sdk.setSecondarySpeedActivation(2.5);
        sdk.websocket = live;
        StringBuilder sent = new StringBuilder();
        for (Websocket.PendingMessage m : early.pendingMessages) {
            sent.append(m.name).append(' ').append(m.value).append('\n');
        }
        assertEquals("server_auto_connect {\"server\":\"user\"}\n"
                + "server_auto_connect {\"server\":\"userprivate\"}\n"
                + "server_auto_connect {\"server\":\"userpublic\"}\n"
                + "server_auto_connect {\"server\":\"last\"}\n"
                + "server_auto_connect {\"server\":\"p2p\"}\n"
                + "server_auto_connect {\"server\":\"auto\"}\n"
                + "stat_subscribe {\"enable\":true,\"periods\":[60,3600]}\n"
                + "stat_subscribe {\"enable\":false,\"periods\":[86400]}\n"
                + "stat_subscribe {\"enable\":false}\n"
                + "set_network_limit {\"network\":\"network-1\",\"max\":0,\"resetDay\":0}\n"
                + "set_network_daily_limit {\"network\":\"network-1\",\"max\":0}\n"
                + "set_connection_secondary_speed_activation {\"speed\":2.5}\n", sent.toString());
    }

    @Test
    public void commandsQueuedBeforeTheSdkIsReadyAreSentOnceItIs() {
        VpnSdk sdk = engineUp();
        Websocket early = new Websocket();
        // Commands sent before the socket is ready wait in pendingMessages. Running SdkStarter on
        // the SDK's port flushes them, after which the engine's replies reach the recorder.
        early.send("request_directory", null);
        early.send("request_privacy_settings", null);
        new SdkStarter(early, sdk.port).run();
        assertTrue(early.pendingMessages.isEmpty());
        see("directory [GB - london] [DE - frankfurt] [US - nyc] [US - chicago] [SG]");
        see("privacy []");
    }

    @Test
    public void destroyReleasesTheSdkAndGetInstanceMakesADefaultOne() {
        VpnSdk app = VpnSdk.getInstance();
        assertSame(app, VpnSdk.getInstance(host.app));
        app.subscribeStats(true, null);
        ScheduledFuture<?> stats = app.statFuture;
        // destroy cancels the stats subscription, drops the websocket and clears the singleton,
        // and getInstance(null) does not create a new one.
        app.destroy();
        assertTrue(stats.isCancelled());
        assertNull(app.websocket);
        assertNull(VpnSdk.getInstance());
        assertNull(VpnSdk.getInstance(null));
        VpnSdk made = VpnSdk.getInstance(host.app);
        VPN.zalderaClient = made;
        assertSame(made, VpnSdk.getInstance());
        assertEquals("EdgeWise", made.productName);
        // A default instance has port 0 and a plain NotificationPresenter as its callback.
        assertEquals(0, made.port);
        assertSame(NotificationPresenter.class, made.callback.getClass());
        assertTrue(made.websocket instanceof WebsocketReportHandler);
        // Waiting for the new websocket to become ready and then settling keeps its startup from
        // running into later tests.
        assertTrue(host.await(() -> made.websocket.ready, 5000));
        host.settle();
    }
}
