/*
 * Runnable that calls createAccount on the held VPN when run, so the call can be posted.
 */
package app.billing;

import com.zentevik.edgewise.VPN;

public class CreateAccountTask implements Runnable {
    public final VPN vpn;

    public CreateAccountTask(VPN vpn) {
        this.vpn = vpn;
    }

    @Override
    public void run() {
        vpn.createAccount();
    }
}
