package com.app.main;

import android.content.Intent;
import android.net.Uri;
import android.text.style.ClickableSpan;
import android.view.View;

import com.zentevik.edgewise.GDPRActivity;
import com.zentevik.edgewise.R;

/**
 * The privacy-policy words of the consent text: a tap opens the policy in the browser.
 */
public class PrivacyPolicySpan extends ClickableSpan {
    public final GDPRActivity activity;

    public PrivacyPolicySpan(GDPRActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View widget) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.privacy_policy_url))));
    }
}
