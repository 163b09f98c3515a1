/*
 * Runnable that calls loginAccount on the held VPN when run, so the login can be posted.
 */
package app.billing;

import com.zentevik.edgewise.VPN;

public class LoginAccountTask implements Runnable {
    public final VPN vpn;

    public LoginAccountTask(VPN vpn) {
        this.vpn = vpn;
    }

    @Override
    public void run() {
        vpn.loginAccount();
    }
}
