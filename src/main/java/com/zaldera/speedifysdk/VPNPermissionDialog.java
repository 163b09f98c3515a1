/*
 * Starts the VPN service, asking the user for VPN consent first when the system requires it.
 * prepareVpn sets the SDK's running flag so overlapping requests are dropped. It then either calls
 * startVpnService at once or launches this activity with the tunnel settings and the consent
 * intent as extras, and on Android Q and later also posts a notification for that intent. onResume
 * copies the extras into fields and opens the consent screen, and onActivityResult starts the
 * service on approval or reports a tun fd of -1 on denial.
 */
package com.zaldera.speedifysdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;

import app.zaldera.sdk.AppLogger;
import app.zaldera.sdk.AppResourceIds;
import app.zaldera.sdk.NotificationHelper;
import app.zaldera.sdk.NotificationPresenter;
import app.zaldera.sdk.NotificationResourceIds;
import app.zaldera.sdk.VpnPermissionClickListener;
import app.zaldera.sdk.VpnPermissionDismissListener;
import app.zaldera.sdk.VpnSdk;

import org.json.JSONObject;
import org.slf4j.Logger;

public class VPNPermissionDialog extends Activity {

    public static final AppLogger log = new AppLogger(VPNPermissionDialog.class);
    /**
     * Set once the start-error dialog has been shown and never cleared here, so
     * showServiceStartError displays that dialog at most once while this class stays loaded.
     */
    public static boolean permissionDialogShown = false;
    /**
     * Tunnel settings copied from the launching intent in onResume and passed to startVpnService
     * when the consent result arrives in onActivityResult.
     */
    public String ipv4Address;
    public String ipv6Address;
    public String[] excludedAddresses;
    public int ipv4Subnet;
    public int mtu;
    public String[] dnsAddresses;

    /**
     * Tells the SDK callback that starting failed and clears the running flag so a later
     * prepareVpn is not ignored. The callback is cast to NotificationPresenter; a failing cast or
     * callback is caught and logged, and the dialog below is still attempted.
     */
    public static void showServiceStartError(Context context) {
        VpnSdk sdk = VpnSdk.getInstance();
        try {
            if (sdk != null) {
                ((NotificationPresenter) sdk.callback).onServiceStartError();
                sdk.setRunning(false);
            }
        } catch (Exception ex) {
            Logger logger = log.logger;
            if (logger != null) {
                logger.error("failed in OnServiceStartError", ex);
            }
        }
        //show an error to the user; a dialog needs an activity's window
        if (!VPNPermissionDialog.permissionDialogShown && context instanceof Activity) {
            AlertDialog dlgAlert = new AlertDialog.Builder(context).create();
            dlgAlert.setTitle(context.getString(AppResourceIds.ZALDERA_ERROR_VPN_START_TITLE));
            dlgAlert.setMessage(context.getString(AppResourceIds.ZALDERA_ERROR_VPN_START_TEXT));
            dlgAlert.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(AppResourceIds.ZALDERA_OK), new VpnPermissionClickListener());
            dlgAlert.setOnDismissListener(new VpnPermissionDismissListener());
            dlgAlert.show();
            VPNPermissionDialog.permissionDialogShown = true;
        }
    }

    public static void startVpnService(Context context, String ipv4Addr, int ipv4SubnetBits, String ipv6,
                                        String[] excludedAddresses, int mtu, String[] dnsAddresses) {
        // VpnService: looks like it creates if needed and then sends command
        Intent vpnServiceIntent = new Intent(context, VPNService.class);
        if (excludedAddresses != null) {
            vpnServiceIntent.putExtra("excludeAddr", excludedAddresses);
        }
        if (ipv4Addr != null) {
            vpnServiceIntent.putExtra("ipv4", ipv4Addr);
        }
        if (ipv6 != null) {
            vpnServiceIntent.putExtra("ipv6", ipv6);
        }
        vpnServiceIntent.putExtra("ipv4_subnet", ipv4SubnetBits);
        if (mtu > 0) {
            vpnServiceIntent.putExtra("mtu", mtu);
        }
        if (dnsAddresses != null) {
            vpnServiceIntent.putExtra("dnsAddrs", dnsAddresses);
        }
        context.startService(vpnServiceIntent);

        //make sure we reset the service will be starting
        VpnSdk sdk = VpnSdk.getInstance();
        // The start request has been handed off, so the running flag set by prepareVpn is released
        // and the next prepareVpn call goes through.
        if (sdk != null) {
            sdk.setRunning(false);
        }
    }

    /**
     * The SDK's running flag guards this entry point: the first call sets it, and any call made
     * before it is cleared returns at once, such as a second request while the consent screen is
     * still open. Without an SDK instance the guard is skipped.
     */
    public static void prepareVpn(Context context, String ipv4Addr, int ipv4SubnetBits,
                                  String ipv6, String[] excludedAddresses,
                                  int mtu, String[] dnsAddresses) {
        Intent vpnPermissionIntent = null;
        // prepare might prompt the user about VPN permissions
        // make sure other calls to prepare don't, too
        VpnSdk sdk = VpnSdk.getInstance();
        if (sdk != null) {
            if (sdk.isRunning()) {
                Logger logger = log.logger;
                if (logger != null) {
                    logger.debug("Already starting VPN, ignoring prepare VPN request");
                }
                return;
            } else {
                sdk.setRunning(true);
            }
        }
        try {
            Logger logger = log.logger;
            if (logger != null) {
                logger.debug("Preparing VPN Service");
            }

            //always dismiss it first
            final NotificationManager notificationManager = (NotificationManager) context.getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(NotificationResourceIds.VPN_REVOKED_NOTIFICATION_ID);

            // prepare returns null when this app already holds VPN consent; otherwise it returns
            // the intent for the system consent screen.
            //if we dont have a prompt then intent is null
            vpnPermissionIntent = VpnService.prepare(context);
        } catch (Exception ex) {
            Logger logger = log.logger;
            if (logger != null) {
                logger.error("Exception starting VPN", ex);
            }
            VPNPermissionDialog.showServiceStartError(context);
        }
        if (vpnPermissionIntent == null) {
            //No permssion prompt, can go directly and start the service
            Logger logger = log.logger;
            if (logger != null) {
                logger.debug("permission already granted, proceeding...");
            }
            VPNPermissionDialog.startVpnService(context, ipv4Addr, ipv4SubnetBits, ipv6, excludedAddresses, mtu, dnsAddresses);
        } else {  //received the permission prompt, launch dialog to get permissions
            Logger logger = log.logger;
            if (logger != null) {
                logger.debug("permission required, prompting...");
            }
            // Every setting is passed unconditionally, nulls included, plus the consent intent
            // under EXTRA_INTENT, which onResume treats as the signal to prompt. Because subnet
            // and mtu are always present here, the defaults in onResume apply only when an intent
            // lacks those extras.
            Intent vpnPermissionDialog = new Intent(context, VPNPermissionDialog.class);
            vpnPermissionDialog.putExtra("excludeAddr", excludedAddresses);
            vpnPermissionDialog.putExtra("ipv4", ipv4Addr);
            vpnPermissionDialog.putExtra("ipv4_subnet", ipv4SubnetBits);
            vpnPermissionDialog.putExtra("ipv6", ipv6);
            vpnPermissionDialog.putExtra("mtu", mtu);
            vpnPermissionDialog.putExtra("dnsAddrs", dnsAddresses);
            vpnPermissionDialog.putExtra(Intent.EXTRA_INTENT, vpnPermissionIntent);
            // Needed because context may be a non-activity context such as a service or the
            // application, from which Android cannot start an activity without a new task.
            vpnPermissionDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


            try {
                // On Android Q and later, also show a notification for the permission prompt
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    sdk = VpnSdk.getInstance();
                    if (sdk != null) {

                        final PendingIntent pendingPermissionIntent;
                        // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent
                        // with request code 0, so the notification opens the activity with the
                        // latest settings; FLAG_IMMUTABLE supplies the mutability flag newer
                        // Android releases demand.
                        pendingPermissionIntent = PendingIntent.getActivity(context, 0, vpnPermissionDialog,
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                        NotificationHelper.showNotification(
                                context,
                                true,
                                sdk.productName + " Permissions",
                                NotificationResourceIds.VPN_PERMISSION_NOTIFICATION_ID,
                                context.getString(AppResourceIds.ZALDERA_Q_VPN_BACKGROUND_TITLE),
                                context.getString(AppResourceIds.ZALDERA_Q_VPN_BACKGROUND_TEXT),
                                null,
                                pendingPermissionIntent);
                    }

                    logger = log.logger;
                    if (logger != null) {
                        logger.debug("showed vpn permission notification");
                    }
                }
                context.startActivity(vpnPermissionDialog);
            } catch (Exception ex) {
                logger = log.logger;
                if (logger != null) {
                    logger.error("failed to start our VPNPermissionDialog", ex);
                }
                //allow it to try again without showing the dialog
                sdk = VpnSdk.getInstance();
                if (sdk != null) {
                    sdk.setRunning(false);
                }
            }
        }


    }

    /**
     * Called by the system after the consent screen, or directly from onResume when consent is
     * already held. The permission notification is cancelled first because the prompt it pointed
     * to has now been answered either way.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log.logDebug("onActivityResult." + resultCode);

        final NotificationManager notificationManager = (NotificationManager) VPNPermissionDialog.this.getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(NotificationResourceIds.VPN_PERMISSION_NOTIFICATION_ID);

        // On approval the settings loaded in onResume are sent to VPNService, whose start also
        // clears the running flag; the request code is not checked.
        if (resultCode == RESULT_OK) {
            startVpnService(VPNPermissionDialog.this, ipv4Address, ipv4Subnet, ipv6Address, excludedAddresses, mtu, dnsAddresses);
            Logger logger = log.logger;
            if (logger != null) {
                logger.debug("finishing activity");
            }
            finish();
        } else {
            //reset the service
            VpnSdk sdk = VpnSdk.getInstance();
            if (sdk != null) {
                sdk.setRunning(false);
            }

            Logger logger = log.logger;
            if (logger != null) {
                logger.debug("VPN Permission denied");
            }
            try {
                if (sdk != null) {
                    // The SDK gets a tun fd of "-1" as a string with an error text, so it learns
                    // that no tunnel will be provided; an exception building or sending this is
                    // logged and the activity still finishes.
                    JSONObject tunFdData = new JSONObject();
                    tunFdData.put("tunfd", "-1");
                    tunFdData.put("error", "Permission denied");
                    sdk.sendCommand("report_tun_fd", tunFdData);
                }
            } catch (Exception ex) {
                logger = log.logger;
                if (logger != null) {
                    logger.error("Exception calling SignalTunError callback: ", ex);
                }
            }

            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        Logger logger = log.logger;
        if (logger != null) {
            logger.debug("onPause.");
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger logger = log.logger;
        if (logger != null) {
            logger.debug("onResume.");
        }

        // Once onActivityResult has finished the activity, a later resume asks nothing again.
        final Intent intent = getIntent();
        if (intent != null && !isFinishing()) {
            excludedAddresses = intent.getStringArrayExtra("excludeAddr");
            dnsAddresses = intent.getStringArrayExtra("dnsAddrs");
            ipv4Address = intent.getStringExtra("ipv4");
            ipv6Address = intent.getStringExtra("ipv6");
            ipv4Subnet = intent.getIntExtra("ipv4_subnet", 24);
            mtu = intent.getIntExtra("mtu", 0);

            try {
                // The stored consent intent only marks that a prompt is needed; prepare is called
                // again so the current consent state decides, and when no prompt remains the
                // approval path runs directly.
                Intent vpnPermissionIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                if (vpnPermissionIntent != null) {
                    Intent prepareIntent = VpnService.prepare(this);
                    if (prepareIntent != null) {
                        startActivityForResult(prepareIntent, 1002);
                    } else {
                        onActivityResult(1002, RESULT_OK, null);
                    }
                }
            } catch (Exception ex) {
                logger = log.logger;
                if (logger != null) {
                    logger.error("Exception starting VPN intent", ex);
                }
                // A failure goes through the shared error path, which notifies the SDK, clears the
                // running flag and may show the error dialog, since this context is an Activity.
                VPNPermissionDialog.showServiceStartError(this);
            }
        }


    }

}
