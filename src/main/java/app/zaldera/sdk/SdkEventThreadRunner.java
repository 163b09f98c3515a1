/*
 * Runs the native SDK event loop for a starter's socket; when the loop returns, it clears the
 * socket's ready flag under the socket lock, then destroys the SDK.
 */
package app.zaldera.sdk;

import com.zaldera.speedifysdk.NativeCalls;

public class SdkEventThreadRunner implements Runnable {
    public final SdkStarter owner;

    public SdkEventThreadRunner(SdkStarter owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        NativeCalls.startSDKEventThread(owner.socket);
        synchronized (owner.socket) {
            owner.socket.ready = false;
        }
        NativeCalls.destroySDK();
    }
}
