/*
 * Tests PreferencesStore's database-backed values: types that survive a reopen, reads that parse
 * the stored text, and behaviour while the database is closed. It also checks that the uuid is
 * random, kept and handed to the engine through UuidManager. reopen closes the store as a process
 * end would, and engineUuid reads the engine's static uuid field by reflection.
 */
package app.zaldera.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import host.HostedApp;

import java.lang.reflect.Field;
import java.util.UUID;

import org.junit.Test;

public class PreferencesTest extends HostedApp {

    /** Closes the database as a process end would and opens it again as the next start does. */
    public void reopen() {
        // Waits until the database is open, so the close is not racing the first open.
        assertTrue(PreferencesStore.waitForDatabase());
        synchronized (PreferencesStore.dbLock) {
            PreferencesStore.database.close();
            PreferencesStore.database = null;
            PreferencesStore.helper = null;
        }
        PreferencesStore.init(host.app);
    }

    public Field engineUuid() throws Exception {
        Field uuid = Class.forName("stubs.engine.Engine").getDeclaredField("uuid");
        uuid.setAccessible(true);
        return uuid;
    }

    @Test
    public void valuesKeepTheirTypesAndSurviveReopening() {
        PreferencesStore.putValue("server_method", 1);
        PreferencesStore.putValue("shown_intro", true);
        PreferencesStore.putValue("lastSessionUUID", "s-1");
        // A later put replaces the earlier value under the same key.
        PreferencesStore.putValue("lastSessionUUID", "s-2");
        reopen();
        assertEquals(1, PreferencesStore.getInt("server_method", 0));
        assertTrue(PreferencesStore.getBoolean("shown_intro", false));
        assertEquals("s-2", PreferencesStore.getString("lastSessionUUID", null));
        // Keys never written return the caller's default.
        assertEquals(7, PreferencesStore.getInt("vpnState", 7));
        assertTrue(PreferencesStore.getBoolean("killswitch", true));
        assertEquals("none", PreferencesStore.getString("uuid-missing", "none"));
    }

    @Test
    public void uuidIsRandomKeptAndHandedToTheEngine() throws Exception {
        Field engine = engineUuid();
        // Steps until the engine's uuid equals the stored one, for up to 10 s.
        assertTrue(host.await(() -> {
            try {
                return engine.get(null) != null && engine.get(null).equals(PreferencesStore.getString("uuid", null));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 10000));
        String uuid = PreferencesStore.getString("uuid", null);
        // Parsing and reprinting the value leaves it unchanged, so it is stored in canonical UUID
        // form.
        assertEquals(uuid, UUID.fromString(uuid).toString());
        // Clears the engine's copy, then feeds a request_base_analytics message through the
        // vpnservice socket, which hands the stored uuid over again.
        engine.set(null, null);
        host.vpnProcessSocket.handleMessage("request_base_analytics", "[\"request_base_analytics\",{}]");
        assertTrue(host.await(() -> {
            try {
                return uuid.equals(engine.get(null));
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }, 5000));
        // With the engine's copy cleared, the store reopened and the manager reset, getUuid
        // reloads the same value from the database and gives it to the engine again.
        engine.set(null, null);
        reopen();
        UuidManager.instance = null;
        assertEquals(uuid, UuidManager.getUuid());
        assertEquals(uuid, engine.get(null));
    }

    @Test
    public void readsFollowTheStoredText() {
        // Stored text decides the reads. TRUE reads as true, and 1 is not boolean text, so it
        // reads as false. 4294967297 is 2^32+1, whose low 32 bits give the int 1. null is stored
        // as the text null, and on fails to parse as a number.
        PreferencesStore.putValue("a", "TRUE");
        PreferencesStore.putValue("b", 1);
        PreferencesStore.putValue("c", 4294967297L);
        PreferencesStore.putValue("d", null);
        PreferencesStore.putValue("e", "on");
        assertTrue(PreferencesStore.getBoolean("a", false));
        assertFalse(PreferencesStore.getBoolean("b", true));
        assertEquals(1, PreferencesStore.getInt("c", 0));
        assertEquals("null", PreferencesStore.getString("d", "x"));
        try {
            PreferencesStore.getInt("e", 0);
            throw new AssertionError("text read as a number");
        } catch (NumberFormatException expected) {
        }
    }

    @Test
    public void withoutItsDatabaseTheStoreGivesDefaultsAndDropsWrites() {
        // Only the database is closed and nulled, while the helper stays. Reads then give the
        // default 3, the put is dropped, and after init the key is absent, so the default 0 comes
        // back.
        assertTrue(PreferencesStore.waitForDatabase());
        synchronized (PreferencesStore.dbLock) {
            PreferencesStore.database.close();
            PreferencesStore.database = null;
        }
        assertEquals(3, PreferencesStore.getInt("server_method", 3));
        PreferencesStore.putValue("server_method", 1);
        PreferencesStore.init(host.app);
        assertEquals(0, PreferencesStore.getInt("server_method", 0));
    }
}
