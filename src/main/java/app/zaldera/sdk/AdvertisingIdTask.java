/*
 * Picks the device identifier for a UuidManager on the shared executor. It asks Google Play
 * services for the advertising ID of the sdk's context, and uses that ID only when ad tracking is
 * not limited; otherwise it uses a random UUID. The chosen value is written into the manager,
 * stored in preferences and passed to the native layer. Last, the manager's lookup flag is
 * cleared.
 */
package app.zaldera.sdk;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.zaldera.speedifysdk.NativeCalls;

import java.io.IOException;
import java.util.UUID;

import org.slf4j.Logger;

public class AdvertisingIdTask implements Runnable {
    /**
     * The manager whose uuid and lookup flag this task fills in and then resets.
     */
    public final UuidManager owner;

    public AdvertisingIdTask(UuidManager owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        String id = null;
        try {
            VpnSdk sdk = VpnSdk.getInstance();
            // With no sdk instance no ID is read, and the random UUID below is used.
            if (sdk != null) {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(sdk.getContext());
                try {
                    boolean isLAT = adInfo.isLimitAdTrackingEnabled();
                    if (!isLAT) {
                        id = adInfo.getId();
                    }
                } catch (NullPointerException e) {
                    Logger logger = UuidManager.LOG.logger;
                    if (logger != null) {
                        logger.error("UUID NullPointerException", e);
                    }
                }
            }
        } catch (GooglePlayServicesNotAvailableException e) {
        } catch (GooglePlayServicesRepairableException e) {
            Logger logger = UuidManager.LOG.logger;
            if (logger != null) {
                logger.error("UUID GooglePlayServicesRepairableException", e);
            }
        } catch (IOException e) {
            Logger logger = UuidManager.LOG.logger;
            if (logger != null) {
                logger.error("UUID IOException", e);
            }
        } catch (IllegalStateException e) {
            Logger logger = UuidManager.LOG.logger;
            if (logger != null) {
                logger.error("UUID IllegalStateException", e);
            }
        } catch (Exception e) {
            Logger logger = UuidManager.LOG.logger;
            if (logger != null) {
                logger.error("Exception getting advert id", e);
            }
        }
        // Any exception above leaves id null, so the fallback becomes a fresh random UUID.
        if (id != null) {
            UuidManager.setUuid(this.owner, id);
        } else {
            UuidManager.setUuid(this.owner, UUID.randomUUID().toString());
        }

        // store the id for later
        PreferencesStore.putValue("uuid", UuidManager.getUuidOf(this.owner));

        NativeCalls.setUuid(UuidManager.getUuidOf(this.owner));
        // Cleared after the value is stored, so fetchUuid returns early until the uuid is set.
        UuidManager.setLookupStarted(this.owner, false);
    }
}
