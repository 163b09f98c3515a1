package host;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;

import app.zaldera.sdk.ConnectionState;
import app.zaldera.sdk.VpnSdk;

import com.zaldera.speedifysdk.Websocket;

import com.zaldera.speedifysdk.MobileController;
import com.zentevik.edgewise.MainActivity;
import com.zentevik.edgewise.R;
import com.zentevik.edgewise.VPN;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowSystemClock;

/** Base of the tests: the app under its host, torn down after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedApp {
    public final Host host = new Host();
    public int nextNetId = 100;

    @After
    public void shutdownApp() {
        host.shutdown();
    }

    /** A first run as a new user: consent, intro, then the main screen until logged in. */
    public MainActivity signIn() {
        host.launch();
        host.tap(host.top(), R.id.agree_button);
        host.tap(host.top(), R.id.next);
        awaitState(ConnectionState.LOGGED_IN);
        host.settle();
        return (MainActivity) host.top();
    }

    public void awaitState(ConnectionState state) {
        assertTrue("state " + state + ", was " + VPN.status, host.await(() -> VPN.status == state, 20000));
    }

    /** Taps the big button and waits until the tunnel is up. */
    public MainActivity connect() {
        MainActivity main = host.find(MainActivity.class);
        host.tap(main.connectButton);
        awaitState(ConnectionState.CONNECTED);
        host.settle();
        return main;
    }

    /** Taps the big button again, past its double-tap guard, and waits until the tunnel is down. */
    public void disconnect(MainActivity main) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        host.tap(main.connectButton);
        awaitState(ConnectionState.LOGGED_IN);
        host.settle();
    }

    /** Brings up a network on the callback MobileController holds for a transport ("Wi-Fi", "Cellular", ...). */
    public Network network(String transport, String interfaceName) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = ShadowNetwork.newInstance(nextNetId++);
        LinkProperties links = new LinkProperties();
        links.setInterfaceName(interfaceName);
        shadowOf(cm).setLinkProperties(network, links);
        callback(transport).onAvailable(network);
        host.settle();
        return network;
    }

    public MobileController.TransportNetworkCallback callback(String transport) {
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            if (callback instanceof MobileController.TransportNetworkCallback
                    && transport.equals(((MobileController.TransportNetworkCallback) callback).transport)) {
                return (MobileController.TransportNetworkCallback) callback;
            }
        }
        throw new AssertionError("no network request for " + transport);
    }

    /** Records from now on the commands the SDK sends to the engine, as "name payload". */
    public List<String> recordCommands() {
        List<String> sent = Collections.synchronizedList(new ArrayList<>());
        VpnSdk sdk = VpnSdk.getInstance();
        synchronized (sdk.websocketLock) {
            Websocket engine = sdk.websocket;
            sdk.websocket = new Websocket() {
                @Override
                public void send(String name, Object value) {
                    sent.add(name + " " + value);
                    engine.send(name, value);
                }

                @Override
                public void shutdown() {
                    engine.shutdown();
                }
            };
        }
        return sent;
    }
}
