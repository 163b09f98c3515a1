package app.billing;

import com.zentevik.edgewise.VPN;

/**
 * Runnable wrapper so checkAccount can be posted for later execution.
 */
public class CheckAccountTask implements Runnable {
    public final VPN vpn;

    public CheckAccountTask(VPN vpn) {
        this.vpn = vpn;
    }

    @Override
    public void run() {
        vpn.checkAccount();
    }
}
