/*
 * Starts the native daemon for a DaemonService and reconciles the result with saved preferences.
 * It first kills the process on one device under Android M, resolves host and port, and reports a
 * boot or package-update restart to the app callback. It then calls the native main with the files
 * directory, data path, SDK level, host and port, and acts on the returned run state: a fresh
 * start enables the mobile controller and may report a crash, an already-running daemon is left
 * alone, and a crashed, exited or stopping daemon ends the process.
 */
package app.zaldera.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zaldera.speedifysdk.DaemonService;
import com.zaldera.speedifysdk.MobileController;
import com.zaldera.speedifysdk.NativeCalls;
import com.zaldera.speedifysdk.Websocket;

import java.io.File;

public class DaemonStartTask implements Runnable {
    /**
     * Supplies the files directory and resource strings, and starts the mobile controller service.
     */
    public final DaemonService service;
    /**
     * Context used for the MobileController intent and for queuing a crash disconnect event.
     */
    public final Context context;

    public DaemonStartTask(DaemonService service, Context context) {
        this.service = service;
        this.context = context;
    }

    @Override
    public void run() {
        // kill the process on p212 devices running Marshmallow
        try {
            // If this device check throws, the failure is only logged and startup continues.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                if ("p212".equals(Build.DEVICE) ||
                        "p212".equals(Build.MODEL) ||
                        "p212".equals(Build.PRODUCT)) {
                    if (DaemonService.LOG.logger != null) {
                        DaemonService.LOG.logger.error("p212 device running Marshmallow, killing process");
                    }
                    android.os.Process.killProcess(android.os.Process.myPid());
                    return;
                }
            }
        } catch (Exception ex) {
            if (DaemonService.LOG.logger != null) {
                DaemonService.LOG.logger.error("failed to check for compatible device", ex);
            }
        }

        int port = VpnSdk.defaultPort;
        VpnSdk sdk = VpnSdk.getInstance();
        if(sdk != null) {
            port = sdk.port;
        }

        String host;
        if (port <= 0) {
            host = Websocket.getLoopbackAddress();
            port = Websocket.getUserPort();
        } else {
            host = "127.0.0.1";
        }

        // set when the service restarted after a reboot or a package update
        boolean expectedRestart = false;
        // The state code saved before this start, or -1 if none was saved; it feeds every
        // onServiceRestart call and the crash check below.
        int vpnState = PreferencesStore.getInt("vpnState", -1);
        String lastServiceRestartReason = PreferencesStore.getString("lastServiceRestartReason", "");
        // A boot or package-replaced reason marks the restart as expected, reports REBOOT or
        // UPDATE to the callback, and clears the stored reason so the next start does not report
        // it again.
        if (Intent.ACTION_BOOT_COMPLETED.equals(lastServiceRestartReason)) {
            expectedRestart = true;
            // Exceptions from the app callback are caught so they cannot stop the daemon from
            // starting.
            try {
                if(sdk != null) {
                    sdk.callback.onServiceRestart(ConnectionState.fromCode(vpnState), ExitReason.REBOOT);
                }
            } catch (Exception ex) {
                if (DaemonService.LOG.logger != null) {
                    DaemonService.LOG.logger.error("failed in OnServiceRestart", ex);
                }
            }

            PreferencesStore.putValue("lastServiceRestartReason", "");
        } else if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(lastServiceRestartReason)) {
            expectedRestart = true;
            try {
                if(sdk != null) {
                    sdk.callback.onServiceRestart(ConnectionState.fromCode(vpnState),ExitReason.UPDATE);
                }
            } catch (Exception ex) {
                if (DaemonService.LOG.logger != null) {
                    DaemonService.LOG.logger.error("failed in OnServiceRestart", ex);
                }
            }

            PreferencesStore.putValue("lastServiceRestartReason", "");
        } else if (!"".equals(lastServiceRestartReason)) {
            PreferencesStore.putValue("lastServiceRestartReason", "");
        }

        File filesDir = this.service.getFilesDir();
        // Without a files directory, zalderaMain is never called.
        if (filesDir == null) {
            if (DaemonService.LOG.logger != null) {
                DaemonService.LOG.logger.error("Android returned null for files directory");
            }
        } else {
            // Debug text built from the same directory, data path, SDK level, host and port passed
            // to the native call below.
            String binaryInfo = "speedifyMain(\"" + filesDir.getAbsolutePath() + "\",\"" +
                    filesDir.getAbsolutePath() + "/" + this.service.getString(AppResourceIds.zaldera_data_path) + "\"," + Build.VERSION.SDK_INT +
                    "," + host + "," + port + ")";
            DaemonService.LOG.logDebug(binaryInfo);

            // The SDK level goes in as a string; the returned code is matched against
            // DaemonRunState codes by the branches below.
            int result = NativeCalls.zalderaMain(filesDir.getAbsolutePath(), filesDir.getAbsolutePath() + "/" + this.service.getString(AppResourceIds.zaldera_data_path), Integer.toString(Build.VERSION.SDK_INT), host, port);

            // NOTRUNNING means this call started a fresh daemon, so the state is reset to
            // LOGGED_OUT and the mobile controller is enabled with serverIp 0.0.0.0.
            if (result == DaemonService.DaemonRunState.NOTRUNNING.code) {
                // start the mobile controller in mobile mode
                DaemonService.setConnectionState(this.service, ConnectionState.LOGGED_OUT);
                DaemonService.updateForegroundNotificationFor(this.service);
                Intent enable = new Intent(this.context, MobileController.class);
                enable.putExtra("serverIp", "0.0.0.0");
                enable.setAction("enable");

                // A failed startService is only logged; the crash check and the dirty flag below
                // still run.
                try {
                    this.service.startService(enable);
                } catch (Exception ex) {
                    if (DaemonService.LOG.logger != null) {
                        DaemonService.LOG.logger.error("failed to startservice", ex);
                    }
                }

                // the daemon was not running and we had a crash
                if(!expectedRestart && PreferencesStore.getBoolean("serviceStateDirty", false)) {
                    // A serviceStateDirty flag left set by an earlier start, with no reboot or
                    // update reason, is reported as a crash.
                    // The crash disconnect is queued only when the saved state code is at least
                    // CONNECTED's code, and before the reconnect below starts a new session, so it
                    // keeps the crashed session's uuid.
                    if(vpnState >= ConnectionState.CONNECTED.code) {
                        // if we were previously connected, report a crash
                        DisconnectEventQueue.queueDisconnectEvent(context, ExitReason.CRASH);
                    }

                    try {
                        if(sdk != null) {
                            sdk.callback.onServiceRestart(ConnectionState.fromCode(vpnState), ExitReason.CRASH);
                        }
                    } catch (Exception ex) {
                        if (DaemonService.LOG.logger != null) {
                            DaemonService.LOG.logger.error("failed in OnServiceRestart", ex);
                        }
                    }
                }

                // Set on every fresh or already-running start; the crash check above reads it on
                // the next start.
                PreferencesStore.putValue("serviceStateDirty", true);
            } else if (result == DaemonService.DaemonRunState.PRESTART.code || result == DaemonService.DaemonRunState.STARTING.code || result == DaemonService.DaemonRunState.STARTED.code) {
                if (DaemonService.LOG.logger != null) {
                    DaemonService.LOG.logger.debug("Daemon already running");
                }

                PreferencesStore.putValue("serviceStateDirty", true);
            } else if (result == DaemonService.DaemonRunState.CRASHED.code || result == DaemonService.DaemonRunState.EXITED.code) {
                if (DaemonService.LOG.logger != null) {
                    DaemonService.LOG.logger.error("Daemon already exited, killing process");
                }

                android.os.Process.killProcess(android.os.Process.myPid());
            } else if (result == DaemonService.DaemonRunState.STOPPING.code) {
                if (DaemonService.LOG.logger != null) {
                    DaemonService.LOG.logger.error("Daemon is exiting but we tried to start again, something is likely hung in the old daemon, killing process");
                }

                android.os.Process.killProcess(android.os.Process.myPid());
            } else {
                // An unrecognised code is only logged; the process keeps running and
                // serviceStateDirty is not touched.
                DaemonService.LOG.logError("Unknown return code from daemon " + result);
            }
        }
    }
}
