/*
 * Maps a connection, given as a protocol plus local and remote address and port, to the package
 * that owns it. ConnectivityManager.getConnectionOwnerUid finds the owning uid, and PackageManager
 * turns that uid into a package name or a display label. Both managers are fetched lazily from the
 * VpnSdk context and cached in static fields, so lookups that need them yield -1 or null until a
 * VpnSdk instance exists. Failures become those same values and are not thrown, and uid 0 is
 * reported as "root".
 */
package com.zaldera.speedifysdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.system.OsConstants;

import androidx.annotation.Nullable;

import app.zaldera.sdk.AppLogger;
import app.zaldera.sdk.VpnSdk;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ConnectionOwnerHelpers {
    public final static AppLogger log = new AppLogger(ConnectionOwnerHelpers.class);

    @Nullable
    public static ConnectivityManager getConnectivityManager() {
        // This is a lazy fill. While VpnSdk has no instance the field stays null and the next call
        // tries again, and nothing in this class clears it once it is set.
        if (_connectivityManager == null) {
            VpnSdk instance = VpnSdk.getInstance();
            if (instance != null)
                _connectivityManager = (ConnectivityManager) instance.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        return _connectivityManager;
    }

    @Nullable
    public static String getFriendlyNameFromPackageName(String pkgName) {
        try {
            // A null or empty name returns null before the package manager is touched.
            if (pkgName != null && pkgName.length() != 0) {
                PackageManager packageManager = getPackageManager();
                if (packageManager == null)
                    return null;
                ApplicationInfo appInfo = packageManager.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
                CharSequence appName = packageManager.getApplicationLabel(appInfo);
                return appName.toString();
            } else {
                return null;
            }
        } catch (PackageManager.NameNotFoundException ne) {
            return null;
        } catch (Exception e) {
            log.logException("failed to lookup friendly name for package " + pkgName, e);
            return null;
        }
    }

    @Nullable
    public static PackageManager getPackageManager() {
        if (_packageManager == null) {
            VpnSdk instance = VpnSdk.getInstance();
            if (instance != null)
                _packageManager = instance.getContext().getPackageManager();
        }
        return _packageManager;
    }

    @Nullable
    public static String getPackageNameFromUID(int uid) {
        // Uid 0 is answered without a lookup, so it works even before a PackageManager is
        // available.
        if (uid == 0)
            return "root";
        try {
            PackageManager packageManager = getPackageManager();
            if (packageManager == null)
                return null;
            // getNameForUid returns null for a uid with no package, and that null is passed on.
            // For a shared user id it returns name:uid, and the split below keeps only the text
            // before the first colon, so "android.uid.system:1000" becomes "android.uid.system".
            String name = packageManager.getNameForUid(uid);
            if (name == null)
                return name;
            // slice applied after the :
            if (name.contains(":"))
                return name.substring(0, name.indexOf(":"));
            return name;
        } catch (Exception e) {
            log.logException("failed to lookup package name for uid " + uid, e);
            return null;
        }
    }

    @Nullable
    public static String getUidTcp4(int laddr, int lport, int raddr, int rport) {
        // Despite the Uid prefix, this method and the three wrappers below return a package name.
        // An owner uid of -1 from a failed lookup is handed to getPackageNameFromUID like any
        // other uid.
        return getPackageNameFromUID(getUidV4(OsConstants.IPPROTO_TCP, laddr, lport, raddr, rport));
    }

    @Nullable
    public static String getUidTcp6(String laddr, int lport, String raddr, int rport) {
        return getPackageNameFromUID(getUidV6(OsConstants.IPPROTO_TCP, laddr, lport, raddr, rport));
    }

    @Nullable
    public static String getUidUdp4(int laddr, int lport, int raddr, int rport) {
        return getPackageNameFromUID(getUidV4(OsConstants.IPPROTO_UDP, laddr, lport, raddr, rport));
    }

    @Nullable
    public static String getUidUdp6(String laddr, int lport, String raddr, int rport) {
        return getPackageNameFromUID(getUidV6(OsConstants.IPPROTO_UDP, laddr, lport, raddr, rport));
    }

    /**
     * Returns -1, no owner, when the manager is missing or the lookup throws. SecurityException is
     * dropped without logging; anything else is logged.
     */
    @TargetApi(Build.VERSION_CODES.Q)
    public static int getUidV4(int protocol, int laddr, int lport, int raddr, int rport) {
        try {
            byte[] laByteAddr = getV4Bytes(laddr);
            byte[] raByteAddr = getV4Bytes(raddr);
            InetSocketAddress local = new InetSocketAddress(InetAddress.getByAddress(laByteAddr), lport);
            InetSocketAddress remote = new InetSocketAddress(InetAddress.getByAddress(raByteAddr), rport);
            // The addresses are built before the manager is fetched, so a malformed address ends
            // in the catch and returns -1 even when no manager exists.
            ConnectivityManager conService = getConnectivityManager();
            if (conService == null)
                return -1;
            // The platform itself returns -1 (Process.INVALID_UID) when it finds no matching
            // connection, so -1 means no owner whichever path produced it.
            return conService.getConnectionOwnerUid(protocol, local, remote);
        } catch (SecurityException ignored) {
        } catch (Exception e) {

            if (log.logger != null)
                log.logger.error("failed to get owner uid", e);
        }
        return -1;
    }

    @TargetApi(Build.VERSION_CODES.Q)
    public static int getUidV6(int protocol, String laddr, int lport, String raddr, int rport) {
        try {
            // getByName parses literal address strings without a DNS query. The same -1 results as
            // in getUidV4 apply.
            InetSocketAddress local = new InetSocketAddress(InetAddress.getByName(laddr), lport);
            InetSocketAddress remote = new InetSocketAddress(InetAddress.getByName(raddr), rport);
            ConnectivityManager conService = getConnectivityManager();
            if (conService == null)
                return -1;

            return conService.getConnectionOwnerUid(protocol, local, remote);
        } catch (SecurityException ignored) {
        } catch (Exception e) {
            if (log.logger != null)
                log.logger.error("failed to get owner uid", e);
        }
        return -1;
    }

    public static byte[] getV4Bytes(int addr) {
        byte[] addrBytes = new byte[4];

        // As a worked example, 0xC0A80001 fills indexes 3 down to 0 with 0x01, 0x00, 0xA8 and
        // 0xC0, giving the byte array for 192.168.0.1.
        addrBytes[3] = (byte) (addr & 0xFF);
        addrBytes[2] = (byte) ((addr >> 8) & 0xFF);
        addrBytes[1] = (byte) ((addr >> 16) & 0xFF);
        addrBytes[0] = (byte) ((addr >> 24) & 0xFF);
        return addrBytes;
    }

    /**
     * Static caches shared by all lookups; they are public, so other code can replace or clear
     * them.
     */
    @Nullable
    public static ConnectivityManager _connectivityManager = null;
    @Nullable
    public static PackageManager _packageManager = null;
}
