/*
 * Forwards each received intent's action string to a settable PurchaseCallback, and does nothing
 * while no listener is set or the intent is null.
 */
package com.zentevik.edgewise;

import android.content.Context;
import android.content.Intent;

import app.billing.PurchaseCallback;

public class BroadcastReceiver extends android.content.BroadcastReceiver {
    public PurchaseCallback listener;

    public void setListener(PurchaseCallback listener){
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if(listener != null && intent != null){
            listener.accept(intent.getAction());
        }
    }
}
