/*
 * Sends the stored UUID to the native layer, skipping it when it is null or empty.
 */
package app.zaldera.sdk;

import com.zaldera.speedifysdk.NativeCalls;

public class UuidSetter implements Runnable {

    public UuidSetter(MobileWebsocket mobileWebsocket) {

    }

    @Override
    public void run() {
        String uuid = UuidManager.getUuid();
        if(uuid != null && !"".equals(uuid)) {
            NativeCalls.setUuid(uuid);
        }
    }
}
