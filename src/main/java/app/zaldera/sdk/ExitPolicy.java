/*
 * Decides from stored preferences whether the controller should stop. Either the neverExitOnSwipe
 * flag or the killswitch flag keeps it running. Otherwise a stored state below AUTO_CONNECTING
 * means stop, and at or above it the disconnect_on_exit flag decides.
 */
package app.zaldera.sdk;

import android.content.Intent;
import android.os.Build;

public class ExitPolicy {
    public static final AppLogger log = new AppLogger(ExitPolicy.class);

    public static boolean shouldExit(Intent forIntent) {

        int state = PreferencesStore.getInt("vpnState", -1);
        // Before Android P (API 28) this flag defaults to true when unset.
        boolean disconnectOnExit = PreferencesStore.getBoolean("disconnect_on_exit", Build.VERSION.SDK_INT < Build.VERSION_CODES.P);  // default to false on P
        boolean killswitch = PreferencesStore.getBoolean("killswitch", false);
        boolean neverExitOnSwipe = PreferencesStore.getBoolean("neverExitOnSwipe", false);

            log.logDebug("shouldExit: neverExitOnSwipe(" + neverExitOnSwipe + ") state(" + state + ") disconnectOnExit(" + disconnectOnExit + ") isAtleastPie(" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) +")");

        if(neverExitOnSwipe) {
            return false;
        }

        if(killswitch) {
            return false;
        }

        // Example: with both blocking flags off, a state below AUTO_CONNECTING's code returns true
        // whatever disconnect_on_exit holds. At or above it, the result equals disconnectOnExit.
        if(state < ConnectionState.AUTO_CONNECTING.code) {
            return true;
        }
        else if (!disconnectOnExit) {
            return false;
        }

        return true;
    }
}
