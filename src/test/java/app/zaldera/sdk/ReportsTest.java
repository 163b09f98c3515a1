/*
 * Feeds raw report messages straight into the SDK's WebsocketReportHandler and checks, through
 * RecordingCallbacks, what each report turns into. The checks cover enum codes, labels, preference
 * flags, and which malformed payloads produce no callback at all. Before each test the recorder
 * becomes the singleton's callback, and the handler is taken from its websocket field. report()
 * wraps a payload in the JSON array form the handler parses.
 */
package app.zaldera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import host.HostedApp;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class ReportsTest extends HostedApp {
    public final RecordingCallbacks rec = new RecordingCallbacks();
    public WebsocketReportHandler handler;

    @Before
    public void handlerWithRecorder() {
        // The recorder must be installed before any report is fed, or the callbacks go to whatever
        // presenter the singleton already holds.
        VpnSdk.getInstance().setCallback(rec);
        handler = (WebsocketReportHandler) VpnSdk.getInstance().websocket;
    }

    public void report(String name, String data) {
        // For example, report("report_directory", "[]") passes the message ["report_directory",[]]
        // under that name.
        handler.handleMessage(name, "[\"" + name + "\"," + data + "]");
    }

    @Test
    public void accountingMapsPlanUsageAndDevFlag() {
        // payTier 1 maps to MONTHLY, and isDev given as the number 1 is stored as true.
        report("report_accounting_data", "{\"payTier\":1,\"minutesAvail\":60,\"minutesUsed\":12,\"isDev\":1}");
        assertTrue(PreferencesStore.getBoolean("isDevUser", false));
        // payTier 3 maps to YEARLY, and missing minute fields default to 0. isDev false clears the
        // stored flag.
        report("report_accounting_data", "{\"payTier\":3,\"isDev\":false}");
        assertFalse(PreferencesStore.getBoolean("isDevUser", true));
        report("report_accounting_data", "{\"payTier\":2,\"minutesUsed\":5,\"isDev\":true}");
        // The previous report set the flag true, and the assertion after this one sees false, so
        // the string "yes" does not count as true. A missing payTier gives FREE, as payTier 2
        // does.
        report("report_accounting_data", "{\"isDev\":\"yes\"}");
        assertFalse(PreferencesStore.getBoolean("isDevUser", true));
        // A null payload still produces a callback with FREE and zeroes rather than being dropped.
        report("report_accounting_data", "null");
        assertEquals(Arrays.asList("account MONTHLY used 60 limit 12", "account YEARLY used 0 limit 0",
                "account FREE used 0 limit 5", "account FREE used 0 limit 0", "account FREE used 0 limit 0"), rec.seen);
    }

    @Test
    public void errorTypesMapToCodesAndUnknownOnesToOk() {
        // The array index is the type number, so types 0 to 8 map in order, while type 9 and the
        // -1 below fall back to OK.
        ErrorCode[] codes = {ErrorCode.OK, ErrorCode.NETWORK, ErrorCode.SERVER, ErrorCode.CREDENTIAL, ErrorCode.DIRECTORY,
                ErrorCode.ACCOUNT, ErrorCode.RATELIMITED, ErrorCode.TOKEN_EXPIRED, ErrorCode.VPN_ADAPTER, ErrorCode.OK};
        for (int type = 0; type < codes.length; type++) {
            assertEquals("type " + type, codes[type], handler.toErrorType(type));
        }
        assertEquals(ErrorCode.OK, handler.toErrorType(-1));
        // A login error without a type reports OK, and a plain message passes through unchanged.
        report("report_login_error", "{\"msg\":\"Locked out\"}");
        // The {{...}} resource name in msg is translated before the callback sees it.
        report("report_connect_error", "{\"type\":8,\"msg\":\"{{ZALDERA_VPN_INTERFACE_ERROR}}\"}");
        assertEquals(Arrays.asList("login error OK Locked out", "connect error VPN_ADAPTER Could not create the VPN interface"), rec.seen);
    }

    @Test
    public void translateReadsResourceNamesAndDropsTheReplacementPart() {
        // A {{NAME}} is looked up as a string resource, and anything after "|" is dropped whether
        // or not it is JSON. Unknown names and unclosed braces come back unchanged,
        // {zalderaProductName} becomes the product name, and null stays null.
        assertEquals("OK", handler.translate("{{ZALDERA_OK}}"));
        assertEquals("Connected", handler.translate("{{ZALDERA_NOTIFICATION_STATE_CONNECTED}}|{\"server\":\"nyc\"}"));
        assertEquals("Connected", handler.translate("{{ZALDERA_NOTIFICATION_STATE_CONNECTED}}|not json"));
        assertEquals("{{no_such_text}}|{}", handler.translate("{{no_such_text}}|{}"));
        assertEquals("{{ZALDERA_OK", handler.translate("{{ZALDERA_OK"));
        assertEquals("Restart EdgeWise", handler.translate("Restart {zalderaProductName}"));
        assertNull(handler.translate(null));
        VpnSdk sdk = VpnSdk.instance;
        // With no SDK instance, translation falls back to the bare name inside the braces. The
        // finally block restores the singleton for the tests that follow.
        VpnSdk.instance = null;
        try {
            assertEquals("ZALDERA_OK", handler.translate("{{ZALDERA_OK}}"));
        } finally {
            VpnSdk.instance = sdk;
        }
    }

    @Test
    public void networksMapTypesAndABadEntryDropsTheList() {
        // Known type strings map to their enum values, and an unrecognised spelling such as "wifi"
        // becomes UNKNOWN. connectionState and priority may be absent.
        report("report_networks", "[{\"guid\":\"a\",\"type\":\"Wi-Fi\",\"connectionState\":2},{\"guid\":\"b\",\"type\":\"Cellular\",\"priority\":2},"
                + "{\"guid\":\"c\",\"type\":\"Ethernet\"},{\"guid\":\"d\",\"type\":\"Bluetooth\"},{\"guid\":\"e\",\"type\":\"VPN\"},"
                + "{\"guid\":\"f\",\"type\":\"Loopback\"},{\"guid\":\"g\",\"type\":\"wifi\"}]");
        // Neither this list nor the next produces a line: entry b's connectionState 3, and the
        // next report's entry without a type, each drop the whole report.
        report("report_networks", "[{\"guid\":\"a\",\"type\":\"Wi-Fi\"},{\"guid\":\"b\",\"type\":\"Cellular\",\"connectionState\":3}]");
        report("report_networks", "[{\"guid\":\"a\"}]");
        assertEquals(Arrays.asList("networks a=WIFI b=CELLULAR c=ETHERNET d=BLUETOOTH e=VPN f=LOOPBACK g=UNKNOWN"), rec.seen);
    }

    @Test
    public void connectedServerStripsThePrivatePrefixOnlyOfPrivateServers() {
        // The "private" prefix is stripped only when "private" is "yes", and the country is
        // upper-cased. A non-numeric num gives no callback at all, while a null payload gives
        // "server null".
        report("report_connected_server", "{\"country\":\"privateus\",\"city\":\"nyc\",\"num\":\"3\",\"private\":\"yes\"}");
        report("report_connected_server", "{\"country\":\"privateus\",\"city\":\"nyc\",\"num\":\"3\",\"private\":\"no\"}");
        report("report_connected_server", "{\"country\":\"sg\",\"city\":\"singapore\",\"num\":\"1\"}");
        report("report_connected_server", "{\"country\":\"de\",\"city\":\"frankfurt\",\"num\":\"four\"}");
        report("report_connected_server", "null");
        assertEquals(Arrays.asList("server US - nyc", "server PRIVATEUS - nyc", "server SG", "server null"), rec.seen);
    }

    @Test
    public void directoryStripsThePrivatePrefixAndNeedsNumericNums() {
        // Directory entries lose the "private" prefix without any flag and keep their order. A
        // single non-numeric num drops the whole report.
        report("report_directory", "[{\"country\":\"privatede\",\"city\":\"frankfurt\",\"num\":\"4\"},{\"country\":\"us\",\"city\":\"nyc\",\"num\":\"3\"}]");
        report("report_directory", "[{\"country\":\"us\",\"city\":\"nyc\",\"num\":\"three\"}]");
        assertEquals(Arrays.asList("directory [DE - frankfurt] [US - nyc]"), rec.seen);
    }

    @Test
    public void statsKeepEveryWindowAndNeedTheirKeys() {
        // Window keys are kept as written, including 4294967295, which exceeds the int range, and
        // extra keys like "tun" are ignored. A non-numeric key such as "day" drops the report.
        report("report_session_stats", "{\"3600\":{\"num_failovers\":2},\"4294967295\":{\"num_failovers\":7,\"tun\":{}}}");
        report("report_session_stats", "{\"day\":{\"num_failovers\":1}}");
        // cnnct false renders as down, and a missing totBps as 0. The reports that follow, lacking
        // "time" or carrying a non-numeric totBps, produce no line.
        report("report_connection_stats", "{\"connections\":[{\"guid\":\"n1\",\"cnnct\":true,\"totBps\":1000},{\"guid\":\"n2\",\"cnnct\":false}],\"time\":5}");
        report("report_connection_stats", "{\"connections\":[{\"guid\":\"n1\"}]}");
        report("report_connection_stats", "{\"connections\":[{\"guid\":\"n1\",\"totBps\":\"fast\"}],\"time\":5}");
        assertEquals(Arrays.asList("session 3600 failovers 2 4294967295 failovers 7", "connections n1 up 1000 n2 down 0"), rec.seen);
    }

    @Test
    public void accountResultsAskForCredentialsOnlyWhenOkOrToLogIn() {
        // For type 0 the message is dropped to ''. needsCredentials is true for OK or for
        // createType "login", and false for other errors such as type 5.
        report("report_account_check_result", "{\"type\":0,\"msg\":\"ignored\"}");
        report("report_account_check_result", "{\"type\":3,\"createType\":\"login\"}");
        report("report_account_check_result", "{\"type\":5,\"msg\":\"Suspended\"}");
        report("report_account_create_result", "{\"type\":0,\"msg\":\"ignored\"}");
        report("report_account_create_result", "{\"type\":6,\"msg\":\"Slow down\"}");
        assertEquals(Arrays.asList("check OK '' true", "check OK '' true", "check ACCOUNT 'Suspended' false",
                "create OK ''", "create RATELIMITED 'Slow down'"), rec.seen);
    }

    @Test
    public void stateCodesAndSmallReports() {
        // State 7 maps to OVERLIMIT and an unknown number to UNKNOWN, while a report with no state
        // produces no callback.
        report("report_current_state", "{\"state\":7}");
        report("report_current_state", "{\"state\":42}");
        report("report_current_state", "{}");
        report("report_privacy_settings", "{\"dns_addresses\":[\"10.202.0.1\"],\"killswitch\":true}");
        report("report_setting_locked", "{\"setting\":\"killswitch\"}");
        assertEquals(Arrays.asList("state OVERLIMIT", "state UNKNOWN", "privacy [10.202.0.1]", "locked killswitch"), rec.seen);
    }

    @Test
    public void connectionSettingsCarryTheForwardedPorts() {
        // Lower-case proto names map to upper-case protocol values, and the list order is kept.
        report("report_connection_settings", "{\"forward_ports\":[{\"port\":8080,\"proto\":\"tcp\"},{\"port\":53,\"proto\":\"udp\"}]}");
        assertEquals(Arrays.asList("ports 8080/TCP 53/UDP"), rec.seen);
    }
}
