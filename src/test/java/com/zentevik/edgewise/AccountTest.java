/*
 * Tests the device account. The app derives the account name from the device UUID, checks or
 * creates it with the engine, logs in, and finds the same account in engine.json after a restart.
 * Sent replaces the client's websocket so outgoing commands are collected as "name value" strings
 * rather than sent. Tests feed engine events to the real report handler and compare the commands
 * it produces.
 */
package com.zentevik.edgewise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import app.zaldera.sdk.ConnectionState;
import app.zaldera.sdk.PreferencesStore;
import app.zaldera.sdk.UuidManager;
import app.zaldera.sdk.WebsocketReportHandler;

import com.zaldera.speedifysdk.NativeCalls;
import com.zaldera.speedifysdk.Websocket;

import host.Host;
import host.HostedApp;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class AccountTest extends HostedApp {

    /** Commands the app sends, kept instead of sent. */
    static class Sent extends Websocket {
        final List<String> commands = new ArrayList<>();

        Sent() {
            useBroadcast = false;
        }

        @Override
        public void send(String name, Object value) {
            // The value is joined through string concatenation, so JSON objects appear as their
            // text.
            commands.add(name + " " + value);
        }
    }

    /**
     * Built from the current UUID the same way the expected login and engine store are compared,
     * so a UUID change would change the name.
     */
    String account() {
        return "android." + UuidManager.getUuid() + ".app@accounts.example";
    }

    JSONObject engineStore() throws Exception {
        // Reads the engine's store in the app's files directory. The tests check its lastUser and
        // accounts entries.
        return new JSONObject(new String(Files.readAllBytes(new File(host.app.getFilesDir(), "zaldera/engine.json").toPath())));
    }

    @Test
    public void deviceAccountIsCreatedLoggedInAndUsedAgainOnTheNextLaunch() throws Exception {
        host.launch();
        // Agree and then next move from the consent screen through the intro to the main screen.
        host.tap(host.top(), R.id.agree_button);
        host.tap(host.top(), R.id.next);
        MainActivity main = (MainActivity) host.top();
        awaitState(ConnectionState.LOGGED_IN);
        host.settle();
        assertEquals(View.GONE, main.loadingSpinner.getVisibility());
        assertEquals(View.VISIBLE, main.connectButton.getVisibility());
        assertTrue(Host.texts(main).contains(main.getString(R.string.status_loggedin)));
        String account = account();
        assertEquals(account, engineStore().getString("lastUser"));

        // Shutting down, dropping the VPN-process socket and rerunning onCreate stand in for a
        // process restart in which files and preferences survive.
        host.shutdown();
        host.vpnProcessSocket = null;
        host.app.onCreate();
        host.launch();
        assertTrue(host.top() instanceof MainActivity);
        // On relaunch, consent and intro are skipped, so the main screen is the only one on the
        // stack.
        assertEquals(1, host.stack.size());
        awaitState(ConnectionState.LOGGED_IN);
        assertEquals(account, account());
        // Exactly one account: the restart reused the account instead of creating a second.
        assertEquals(1, engineStore().getJSONObject("accounts").length());
        assertEquals(account, engineStore().getString("lastUser"));
    }

    @Test
    public void loginRefusedByTheEngineOpensTheErrorScreen() throws Exception {
        host.settle();
        // The account name depends on the UUID, so the UUID must exist before it is built.
        assertTrue(host.await(() -> UuidManager.getUuid() != null, 5000));
        // Creating the account beforehand with a different password makes the app's own login,
        // which uses the UUID as its password, fail.
        NativeCalls.sendRawMessage("account_create", new JSONObject().put("username", account()).put("password", "set elsewhere").toString());
        host.launch();
        host.tap(host.top(), R.id.agree_button);
        host.tap(host.top(), R.id.next);
        MainActivity main = host.find(MainActivity.class);
        assertTrue(host.await(() -> host.top() instanceof ConnectErrorActivity, 20000));
        assertTrue(Host.texts(host.top()).contains("No connection"));
        assertEquals(ConnectionState.LOGGED_OUT, VPN.status);
        // The spinner stays and the connect button stays hidden because the app never reached
        // LOGGED_IN.
        assertEquals(View.VISIBLE, main.loadingSpinner.getVisibility());
        assertEquals(View.GONE, main.connectButton.getVisibility());
    }

    @Test
    public void accountCheckAndCreateResultsChooseTheNextStep() throws Exception {
        signIn();
        // Keeps the real report handler to feed it events, while the replacement websocket
        // captures what it sends.
        WebsocketReportHandler reports = (WebsocketReportHandler) VPN.zalderaClient.websocket;
        Sent sent = new Sent();
        VPN.zalderaClient.websocket = sent;
        String login = "login {\"username\":\"" + account() + "\",\"password\":\"" + UuidManager.getUuid() + "\"}";
        // Each row gives an event name, its result JSON and the expected commands joined by
        // newlines, where empty means nothing is sent. A check of type 0 logs in. Type 3 creates
        // the account or logs in by createType. A check of type 2 or a create of type 5 sends
        // nothing.
        String[][] cases = {
                {"report_account_check_result", "{type:0}", login},
                {"report_account_check_result", "{type:3,createType:'create'}", login.replace("login", "account_create")},
                {"report_account_check_result", "{type:3,createType:'login'}", login},
                {"report_account_check_result", "{type:2,msg:'Server unreachable'}", ""},
                {"report_account_create_result", "{type:0}", login},
                {"report_account_create_result", "{type:5,msg:'This account already exists'}", ""},
        };
        for (String[] c : cases) {
            // Cleared for each case so every row sees only the commands its own event produced.
            sent.commands.clear();
            reports.onEvent(c[0], new JSONObject(c[1]), null);
            assertEquals(c[0] + " " + c[1], c[2], String.join("\n", sent.commands));
        }
    }

    @Test
    public void accountCheckWaitsForTheUuid() {
        host.settle();
        Sent sent = new Sent();
        VPN.zalderaClient.websocket = sent;
        UuidManager.getUuid();
        // getUuid first makes sure the instance exists. Then a null uuid with lookupStarted set
        // simulates a lookup still in progress.
        UuidManager.instance.uuid = null;
        UuidManager.instance.lookupStarted = true;
        ((VPN) host.app).checkAccount();
        // During 400 ms of main-looper time without a UUID, no account_check may be sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertTrue(sent.commands.isEmpty());
        UuidManager.instance.uuid = "abc";
        // Once the UUID appears, the next 100 ms must bring one account_check, whose name is built
        // from "abc".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("account_check {\"username\":\"android.abc.app@accounts.example\"}", String.join("\n", sent.commands));
    }
}
