package com.zaldera.speedifysdk;

// keeps a socket fd from being routed through the tunnel
public class VPNServiceHelpers {
	/**
	 * Returns false when no VPN thread is running or when protection fails.
	 */
	public static boolean ProtectSocket(int fd) {
		return VPNService.protectSocket(fd);
	}
}
