/*
 * Two callbacks for a service owner: removal, and hiding a service's foreground notification.
 */
package app.zaldera.sdk;

import android.app.Service;

public interface ServiceCallbacks {
    void onServiceRemoved();

    void hideForegroundNotification(Service service);
}
