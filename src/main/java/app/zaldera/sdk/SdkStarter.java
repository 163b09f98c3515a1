/*
 * Brings up the native SDK for a Websocket. It creates the SDK on a chosen address, marks the
 * socket ready and drains its queued messages, then calls onReady and the app's onOpen callback
 * before starting the event thread.
 */
package app.zaldera.sdk;

import com.zaldera.speedifysdk.NativeCalls;
import com.zaldera.speedifysdk.Websocket;

public class SdkStarter implements Runnable {
    public final Websocket socket;
    public final int port;

    public SdkStarter(Websocket socket, int port) {
        this.socket = socket;
        this.port = port;
    }

    @Override
    public void run() {
        if (this.port <= 0) {
            NativeCalls.createSDK(Websocket.getLoopbackAddress(), Websocket.getUserPort());
        } else {
            NativeCalls.createSDK("127.0.0.1", this.port);
        }

        // Ready is set and the queue drained under the socket lock; a queued message with a null
        // value is sent as null.
        synchronized (this.socket) {
            this.socket.ready = true;
            while (this.socket.pendingMessages.size() > 0) {
                Websocket.PendingMessage m = this.socket.pendingMessages.remove();
                NativeCalls.sendRawMessage(m.name, m.value != null ? m.value.toString() : null);
            }
        }

        this.socket.onReady();

        VpnSdk sdk = VpnSdk.getInstance();
        if(sdk != null) {
            sdk.callback.onOpen();
        }

        // The event loop gets its own thread; when it ends, SdkEventThreadRunner clears ready and
        // destroys the SDK.
        new Thread(new SdkEventThreadRunner(this)).start();

        if (this.socket.useBroadcast) {
            DisconnectEventQueue.reportQueuedDisconnectEvents();
        }
    }
}
