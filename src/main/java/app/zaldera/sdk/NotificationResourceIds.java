/*
 * Holds integer resource ids. Three notification ids are set in the static block to 2131296256
 * through 2131296258 and are not compile-time constants; the two inline ids are.
 */
package app.zaldera.sdk;

// Integer resource ids.
public final class NotificationResourceIds {

    public static final int FOREGROUND_NOTIFICATION_ID;
    public static final int VPN_PERMISSION_NOTIFICATION_ID;
    public static final int VPN_REVOKED_NOTIFICATION_ID;

    public static final int google_play_services_version = 2131296267;
    public static final int status_bar_notification_info_maxnum = 2131296280;

    static {
        FOREGROUND_NOTIFICATION_ID = 2131296256;
        VPN_PERMISSION_NOTIFICATION_ID = 2131296257;
        VPN_REVOKED_NOTIFICATION_ID = 2131296258;
    }
}
