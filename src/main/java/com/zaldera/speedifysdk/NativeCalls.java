/*
 * Loads the native library in a static initializer the first time the class is used, and declares
 * the JNI entry points. These cover SDK creation and teardown, sending and subscribing to raw
 * messages, the event thread, daemon status, settings and the daemon's main function.
 */
package com.zaldera.speedifysdk;

public class NativeCalls {

    public interface Listener {

    }

    static {
        System.loadLibrary("speedifysdk");
    }

    public static native void createSDK(String tmpDir, int sdkPlatform);

    public static native void destroySDK();

    public static native void setUuid(String uuid);

    public static native void subscribeRawMessage(String params);

    public static native void sendRawMessage(String command, String params);

    public static native void startSDKEventThread(Object listener);

    public static native void stopSDKEventThread();

    public static native boolean daemonStopped();

    public static native String getAppBlockerSettings();

    public static native int zalderaMain(String configDir, String tempDir, String appVersion, String commitID, int bLogParsing);
}
