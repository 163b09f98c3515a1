/*
 * Computes IP routes that cover every address outside a set of excluded networks by repeatedly
 * halving CIDR blocks. Addresses become most-significant-first bit arrays through toBits and
 * BitArray, and matchesPrefix compares those arrays bit by bit. splitCidr halves a block at one
 * bit and reports which half holds a given address. complementRoutes carves the first excluded
 * network out of a default route, then re-splits any route that holds a later network.
 * aggregateRoutes does this separately for IPv4 and IPv6 and joins the results.
 */
package app.zaldera.sdk;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;

public class RouteCalculator {
    public static final AppLogger LOG = new AppLogger(RouteCalculator.class);

    public RouteCalculator() {

    }


    /**
     * Result of splitCidr: lower is the half containing the reference address and upper is the
     * other half; both stay null when neither half matches.
     */
    class CIDRPair {
        public Cidr lower;
        public Cidr upper;
    }

    /**
     * Mutable address/prefix pair. The address stays as text and is converted to bytes again each
     * time it is turned into bits.
     */
    public static class Cidr {
        public String address;
        public int prefix;

        public Cidr(String addr, int p) {
            address = addr;
            prefix = p;
        }

        public static Cidr parse(final String cidr) {
            String[] parts = cidr.split("/");
            boolean isIpv6 = cidr.indexOf(":") > -1;
            if (parts.length == 2) {
                int defaultPrefix = isIpv6 ? 128 : 32;
                try {
                    defaultPrefix = Integer.parseInt(parts[1]);
                } catch (NumberFormatException ex) {
                    // do nothing
                }
                return new Cidr(parts[0], defaultPrefix);
            }
            if (isIpv6) {
                return new Cidr(parts[0], 128);
            }
            return new Cidr(parts[0], 32);
        }

        @Override
        public String toString() {
            return address + "/" + prefix;
        }
    }

    /**
     * Big-endian bit view of an address: 4 bytes give 32 bits, 16 bytes give 128, and an empty
     * array gives none.
     */
    public class BitArray {
        public boolean[] bits;
        public BitArray(byte[] ipAddressAsBytes) {
            // convert bytes to bits, most significant bit first
            bits = new boolean[ipAddressAsBytes.length * 8];
            int bitNum = 0;
            for (byte b : ipAddressAsBytes) {
                for (int i = 0; i < 8; i++) {
                    // Bit i, counted from the least significant end of the byte, lands at index
                    // 7-i within that byte. For example 192 (11000000) sets positions 0 and 1. The
                    // &1 discards the sign extension of the signed byte.
                    setBit(7-i+bitNum, ((b >> i) & 1) > 0);
                }
                bitNum += 8;
            }
        }

        public void setBit(int i, boolean value) {
            bits[i] = value;
        }

        @Override
        public String toString() {
            String s = "{";
            for (int i = 0; i < bits.length; i++) {
                if (bits[i]) s += "1,";
                else s += "0,";
            }
            s += "} (" + bits.length + ')';
            return s;
        }
    }

    /**
     * True when the first prefixLen bits agree, so a prefixLen of 0 always matches. A prefixLen
     * longer than either array throws ArrayIndexOutOfBoundsException, which is what an empty,
     * unresolved address leads to for any positive length.
     */
    public boolean matchesPrefix(BitArray a, BitArray b, int prefixLen) {
        //significant bits of ipAddress & mask == network address
        for (int i = 0; i < prefixLen; i++) {
            if (a.bits[i] != b.bits[i]) return false;
        }
        return true;
    }


    /**
     * Literal addresses are parsed without a lookup, but a host name would be resolved through
     * InetAddress. An unknown host yields an empty BitArray rather than an exception.
     */
    public BitArray toBits(String ipAddress) {
        byte[] ipAddressAsBytes;
        try {
            ipAddressAsBytes = InetAddress.getByName(ipAddress).getAddress();
        } catch (UnknownHostException e) {
            ipAddressAsBytes = new byte[0];
        }

        return new BitArray(ipAddressAsBytes);
    }

    /**
     * Split the route into two equal CIDR ranges
     * @param serverAddress is the server we found. It lies in one of the two returned routes.
     * @param addressToSplit is the address we're splitting up
     * @param prefixMask the number of bits which are masked off
     * @return two CIDR structs, one is the VPN server route, and the other is the inverse
     */
    public CIDRPair splitCidr(String serverAddress, Cidr addressToSplit, int prefixMask) {
        CIDRPair routes = new CIDRPair();
        byte[] serverAddressAsBytes;
        try {
            serverAddressAsBytes = InetAddress.getByName(serverAddress).getAddress();
        } catch (UnknownHostException e) {
            serverAddressAsBytes = new byte[0];
        }

        // lower is the block with bit prefixMask turned on. upper keeps the original address,
        // which makes it the bit-off half when that bit is clear in addressToSplit.
        BitArray lower = toBits(addressToSplit.address);
        lower.setBit(prefixMask, true);
        BitArray upper = toBits(addressToSplit.address);
        BitArray server = toBits(serverAddress);

        int mask = prefixMask + 1;
        boolean isProperServerNetwork = matchesPrefix(server, lower, mask);
        boolean isAlternativeNetwork = matchesPrefix(server, upper, mask);

        int size = serverAddressAsBytes.length;
        // Packs the bits back into ceil(bits/8) bytes, most significant bit first. Shifting after
        // every bit except the last leaves the first bit in the top position.
        int bytesCount = (lower.bits.length / 8) + ((lower.bits.length % 8 == 0) ? 0 : 1);
        byte[] lowerBytes = new byte[bytesCount];
        for (int i = 0, bytes = 0; i < bytesCount; bytes += 8, i++) {
            byte tmp = 0;
            for (int b = 0; b < 8; b++) {
                int idx = bytes + b;
                if (idx < lower.bits.length && lower.bits[idx]) tmp |= 1;
                if (b < 7) tmp = (byte)(tmp << 1);
            }
            lowerBytes[i] = tmp;
        }
        Cidr normalizedLower = null;
        try {
            // getByAddress throws UnknownHostException for lengths other than 4 or 16 bytes; that
            // exception is logged and this half is left null.
            normalizedLower = new Cidr(InetAddress.getByAddress(lowerBytes).getHostAddress(), mask);
        } catch (UnknownHostException e) {
            LOG.logException("Returning null from createCIDRFromBytes, bytes = " + Arrays.toString(lowerBytes) + ", size = " + lowerBytes.length + ", bits = " + mask, e);
        }
        Cidr normalizedUpper = new Cidr(addressToSplit.address, mask);

        if (true == isProperServerNetwork) {
            routes.lower = normalizedLower;
            routes.upper = normalizedUpper;
        } else if (true == isAlternativeNetwork) {
            routes.lower = normalizedUpper;
            routes.upper = normalizedLower;
        }
        else { // shouldn't happen
            Logger logger = LOG.logger;
            if (logger != null) logger.error("ERROR: neither lower nor upper match!");
            return routes;
        }

        return routes;
    }

    /**
     * Returns routes that cover all IPv4 and IPv6 addresses outside the given networks.
     */
    public Vector<Cidr> aggregateRoutes(Vector<Cidr> defaultNetworks) {
        Vector<Cidr> routes = new Vector<Cidr>();
        Cidr v4Default = new Cidr("0.0.0.0", 0);
        Cidr v6Default = new Cidr("::", 0);
        Vector<Cidr> v4 = new Vector<Cidr>();
        Vector<Cidr> v6 = new Vector<Cidr>();

        // Sorts by text: a dot means IPv4, otherwise a colon means IPv6, and anything else is
        // logged and dropped. Each family keeps its input order, which matters because
        // complementRoutes treats its first entry differently.
        for (int i = 0; i < defaultNetworks.size(); i++) {
            Cidr network = defaultNetworks.get(i);
            boolean isIpv4 = network.address.indexOf(".") > -1;
            boolean isIpv6 = network.address.indexOf(":") > -1;
            if (isIpv4) {
                v4.add(network);
            } else if (isIpv6) {
                v6.add(network);
            } else {
                LOG.logError("Not able to identify IP version for " + network.address + "/" + network.prefix);
            }
        }
        // IPv4 routes come first in the result, then IPv6. A family with no excluded networks
        // contributes its whole default route.
        Vector<Cidr> v4Aggregates = complementRoutes(v4, v4Default);
        Vector<Cidr> v6Aggregates = complementRoutes(v6, v6Default);
        routes.addAll(v4Aggregates);
        routes.addAll(v6Aggregates);
        return routes;
    }
    /**
     * Splitting starts at bit 0 of defaultNetwork, so it must be a /0 of the same family as the
     * networks, as aggregateRoutes passes. An empty list returns just the default route.
     */
    public final Vector<Cidr> complementRoutes(Vector<Cidr> defaultNetworks, Cidr defaultNetwork) {
        Vector<Cidr> routes = new Vector<Cidr>();
        if (defaultNetworks.size() == 0) {
            routes.add(defaultNetwork);
            return routes;
        }
        int bitToSplit = 0;
        Cidr networkToSplit = defaultNetwork;
        for (int i = 1; i <= defaultNetworks.get(0).prefix; i++) {
            CIDRPair routePair = splitCidr(defaultNetworks.get(0).address, networkToSplit, bitToSplit++);
            routes.add(routePair.upper);
            networkToSplit = routePair.lower;
        }

        // remove the routes which contain one of the other networks and split them around it

        for (int i = 1; i < defaultNetworks.size(); i++) {
            // find the route that matches
            Vector<Cidr> leaves = new Vector<Cidr>();
            Cidr currentDefaultNetwork = defaultNetworks.get(i);
            BitArray currentDefaultBits = toBits(currentDefaultNetwork.address);
            for (Iterator<Cidr> iter = routes.iterator(); iter.hasNext(); ) {
                Cidr route = iter.next();
                // A route whose own prefix matches the network's address contains that address, so
                // it is taken out to be split. A route at least as long as the network whose
                // address falls inside the network is covered by it and is simply dropped. A
                // network lying inside an already excluded one matches neither case, so the routes
                // stay unchanged.
                if (matchesPrefix(currentDefaultBits, toBits(route.address), route.prefix)) {
                    iter.remove();
                    leaves.add(route);
                } else if (route.prefix >= currentDefaultNetwork.prefix && matchesPrefix(currentDefaultBits, toBits(route.address), currentDefaultNetwork.prefix)) {
                    iter.remove();
                }
            }
            for (Cidr leaf : leaves) {
                int bitToSplitIp = leaf.prefix;
                Cidr toSplitCidr = leaf;
                for (int l = bitToSplitIp+1; l <= currentDefaultNetwork.prefix; l++) {
                    int thisBit = l-1;
                    CIDRPair mergeRoutePair = splitCidr(currentDefaultNetwork.address, toSplitCidr, thisBit);
                    routes.add(mergeRoutePair.upper);
                    toSplitCidr = mergeRoutePair.lower;
                }
            }
        }
        return routes;
    }
}
