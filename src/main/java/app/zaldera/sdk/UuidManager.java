/*
 * Keeps the SDK's device identifier in a lazily created singleton. The constructor reuses the
 * value saved under the "uuid" preference and passes it to the native layer. When no value is
 * saved, it starts an AdvertisingIdTask, which later sets the uuid, saves it and clears
 * lookupStarted.
 */
package app.zaldera.sdk;

import com.zaldera.speedifysdk.NativeCalls;

import org.slf4j.Logger;

public class UuidManager {
    public static final AppLogger LOG = new AppLogger(UuidManager.class);
    public static UuidManager instance = null;
    public String uuid = null;
    public boolean lookupStarted = false;

    public UuidManager() {
        this.uuid = PreferencesStore.getString("uuid", null);
        if (this.uuid == null) {
            this.fetchUuid();
        } else {
            NativeCalls.setUuid(this.uuid);
        }

    }

    public static String getUuid() {
        if (instance == null) {
            instance = new UuidManager();
        }

        // Read before fetchUuid runs, so a lookup started here sets the uuid only for later calls;
        // this call returns null or empty.
        String cachedUuid = instance.uuid;
        if (cachedUuid == null || cachedUuid.length() == 0) {
            if (instance == null) {
                instance = new UuidManager();
            }

            instance.fetchUuid();
        }

        return cachedUuid;
    }

    public final void fetchUuid() {
        // Prevents a second AdvertisingIdTask from starting while one is still pending.
        if (this.lookupStarted) {
            return;
        }

        try {
            this.lookupStarted = true;
            AdvertisingIdTask retrieveTask = new AdvertisingIdTask(this);
            ExecutorHolder.executor.execute(retrieveTask);
        } catch (Exception e) {
            Logger logger = LOG.logger;
            if (logger != null) {
                logger.error("Could not initialization uuid lookup", e);
            }
            // Reset when scheduling fails, so a later call can retry the lookup.
            this.lookupStarted = false;
        }
    }

    public static String getUuidOf(UuidManager manager) {
        return manager.uuid;
    }

    public static String setUuid(UuidManager manager, String uuid) {
        manager.uuid = uuid;
        return uuid;
    }

    public static boolean setLookupStarted(UuidManager manager, boolean lookupStarted) {
        manager.lookupStarted = lookupStarted;
        return lookupStarted;
    }
}
