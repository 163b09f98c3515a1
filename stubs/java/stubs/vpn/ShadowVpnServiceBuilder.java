/*
 * Stand-in for the operating system's side of VpnService (not a real VPN interface): a Robolectric
 * shadow of VpnService.Builder, registered in robolectric.properties. It records what
 * VPNService.openTunnel puts on the builder (addresses, routes, DNS servers, MTU, excluded apps,
 * underlying networks) and establish() returns one end of a ParcelFileDescriptor pipe,
 * keeping the other end open. The builder that established last is in ShadowVpnServiceBuilder.last.
 */
package stubs.vpn;

import android.content.pm.PackageManager;
import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    public static volatile ShadowVpnServiceBuilder last;

    @RealObject
    public VpnService.Builder realBuilder;

    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public int mtu;
    public Network[] underlyingNetworks;
    public ParcelFileDescriptor tunnel;
    public ParcelFileDescriptor peer;

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    /** Like the system, refuses a package that is not installed. */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        VpnService service = ReflectionHelpers.getField(realBuilder, "this$0");
        service.getPackageManager().getApplicationInfo(packageName, 0);
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setUnderlyingNetworks(Network[] networks) {
        underlyingNetworks = networks;
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
            tunnel = pipe[0];
            peer = pipe[1];
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        last = this;
        return tunnel;
    }

    @Resetter
    public static void reset() {
        last = null;
    }
}
