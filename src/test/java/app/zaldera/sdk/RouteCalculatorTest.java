/*
 * Checks RouteCalculator.aggregateRoutes by comparing the addresses its routes cover with the
 * whole IPv4 and IPv6 spaces minus the excluded networks. Both sides are reduced to sorted, merged
 * "first-last" integer ranges, so equivalent but differently split CIDR sets compare equal.
 * Overlapping routes or set host bits become a message that fails the assertion.
 */
package app.zaldera.sdk;

import static org.junit.Assert.assertEquals;

import host.HostedApp;

import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

public class RouteCalculatorTest extends HostedApp {

    /** What the routes of one address family cover, as merged ranges "first-last", or why they cannot be routes. */
    public static String coverage(Collection<String> routes, boolean v6) throws Exception {
        List<BigInteger[]> ranges = new ArrayList<>();
        for (String route : routes) {
            String[] parts = route.split("/");
            byte[] bytes = InetAddress.getByName(parts[0]).getAddress();
            // Only routes of the requested family count: 4 address bytes for IPv4, 16 for IPv6.
            if ((bytes.length == 16) != v6) {
                continue;
            }
            BigInteger hosts = BigInteger.ONE.shiftLeft(bytes.length * 8 - Integer.parseInt(parts[1]));
            BigInteger first = new BigInteger(1, bytes);
            if (!first.mod(hosts).equals(BigInteger.ZERO)) {
                return "host bits set in " + route;
            }
            ranges.add(new BigInteger[]{first, first.add(hosts).subtract(BigInteger.ONE)});
        }
        ranges.sort((a, b) -> a[0].compareTo(b[0]));
        StringBuilder out = new StringBuilder();
        BigInteger[] open = null;
        for (BigInteger[] r : ranges) {
            // Once ranges are sorted by start, a start at or below the open range's end means two
            // routes share an address.
            if (open != null && r[0].compareTo(open[1]) <= 0) {
                return "overlap at " + r[0];
            }
            // Touching ranges are merged; for example, 0-127 followed by 128-255 becomes 0-255.
            if (open != null && r[0].equals(open[1].add(BigInteger.ONE))) {
                open[1] = r[1];
            } else {
                if (open != null) {
                    out.append(open[0]).append('-').append(open[1]).append(' ');
                }
                open = r.clone();
            }
        }
        if (open != null) {
            out.append(open[0]).append('-').append(open[1]).append(' ');
        }
        return out.toString().trim();
    }

    /** The ranges left of a family's whole space once the given networks are taken out. */
    public static String allBut(boolean v6, String... excluded) throws Exception {
        List<String> whole = new ArrayList<>();
        whole.add(v6 ? "::/0" : "0.0.0.0/0");
        String all = coverage(whole, v6);
        // For IPv4 the whole space prints as "0-4294967295", so the part after the dash is the
        // highest address.
        BigInteger last = new BigInteger(all.substring(all.indexOf('-') + 1));
        List<BigInteger[]> holes = new ArrayList<>();
        for (String e : excluded) {
            // Each exclusion goes through the calculator's own Cidr parser and printer, so bare
            // addresses are read the same way the calculator reads them. Exclusions of the other
            // family give empty coverage and are skipped.
            String cover = coverage(List.of(RouteCalculator.Cidr.parse(e).toString()), v6);
            if (!cover.isEmpty()) {
                holes.add(new BigInteger[]{new BigInteger(cover.substring(0, cover.indexOf('-'))), new BigInteger(cover.substring(cover.indexOf('-') + 1))});
            }
        }
        holes.sort((a, b) -> a[0].compareTo(b[0]));
        StringBuilder out = new StringBuilder();
        // next is the first address not yet known to be excluded. Taking the max keeps a nested
        // hole, such as a /24 inside a /16, from moving it backwards.
        BigInteger next = BigInteger.ZERO;
        for (BigInteger[] h : holes) {
            if (h[0].compareTo(next) > 0) {
                out.append(next).append('-').append(h[0].subtract(BigInteger.ONE)).append(' ');
            }
            next = next.max(h[1].add(BigInteger.ONE));
        }
        if (next.compareTo(last) <= 0) {
            out.append(next).append('-').append(last);
        }
        return out.toString().trim();
    }

    private static List<String> routesAround(String... excluded) {
        Vector<RouteCalculator.Cidr> networks = new Vector<>();
        for (String e : excluded) {
            networks.add(RouteCalculator.Cidr.parse(e));
        }
        List<String> routes = new ArrayList<>();
        for (RouteCalculator.Cidr route : new RouteCalculator().aggregateRoutes(networks)) {
            routes.add(route.toString());
        }
        return routes;
    }

    private static void assertRoutesAvoid(String... excluded) throws Exception {
        List<String> routes = routesAround(excluded);
        // The route list is the failure message, so a mismatch shows which routes were produced.
        assertEquals(routes.toString(), allBut(false, excluded), coverage(routes, false));
        assertEquals(routes.toString(), allBut(true, excluded), coverage(routes, true));
    }

    @Test
    public void addressesInBothHalves() throws Exception {
        assertRoutesAvoid("198.51.100.10", "10.1.2.3", "203.0.113.5/32");
    }

    @Test
    public void subnetsAndAddresses() throws Exception {
        assertRoutesAvoid("192.168.0.0/16", "198.51.100.10", "172.16.0.0/12");
    }

    @Test
    public void networkInsideAnExcludedOne() throws Exception {
        // Covers a duplicated exclusion and one nested inside another.
        assertRoutesAvoid("192.168.0.0/16", "192.168.1.0/24", "192.168.1.0/24");
    }

    @Test
    public void networkAroundAnExcludedOne() throws Exception {
        assertRoutesAvoid("192.168.1.5", "192.168.0.0/16");
    }

    @Test
    public void ipv6Addresses() throws Exception {
        assertRoutesAvoid("2001:db8::1", "198.51.100.10", "2001:db8:1::/48");
    }

    @Test
    public void unknownFamilyIsDropped() throws Exception {
        // An exclusion that does not parse as an address excludes nothing, leaving both default
        // routes.
        assertEquals(List.of("0.0.0.0/0", "::/0"), routesAround("server"));
    }
}
