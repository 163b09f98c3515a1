/*
 * Shows the consent screen: an agree button wired to a GdprClickListener, and a text block where a
 * span makes the privacy-policy phrase tappable. Back presses are ignored, so leaving goes through
 * startIntro, which opens IntroActivity with custom enter and exit animations. The debouncer is
 * created in onCreate before the listener is attached, and the static helpers give outside callers
 * access to it and to startIntro.
 */
package com.zentevik.edgewise;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.billing.GdprClickListener;
import com.app.main.PrivacyPolicySpan;
import app.ui.style.ClickDebouncer;
import app.ui.style.SystemBarStyler;

public class GDPRActivity extends AppCompatActivity {
  public ClickDebouncer debouncer;

  public static ClickDebouncer getDebouncer(GDPRActivity activity) {
    return activity.debouncer;
  }

  public static void callStartIntro(GDPRActivity activity) {
    activity.startIntro();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    new SystemBarStyler(this).applySystemBarColors();
    debouncer = new ClickDebouncer();
    setContentView(R.layout.activity_gdpr);

    //Button activity
    Button agreeButton = (Button) findViewById(R.id.agree_button);
    agreeButton.setOnClickListener(new GdprClickListener(this));
    SpannableString ss = new SpannableString(this.getString(R.string.intro_gdpr_subtext3));
    PrivacyPolicySpan policySpan = new PrivacyPolicySpan(this);
    String language = getResources().getConfiguration().locale.toString();
    if (language.contains("es")) {
      // Offsets are character positions inside the translated R.string.intro_gdpr_subtext3.
      // setSpan throws IndexOutOfBoundsException if they run past the string's length, so editing
      // either translation means updating these numbers.
      ss.setSpan(policySpan, 40, 62, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    } else {

    ss.setSpan(policySpan, 37, 51, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
  }
    TextView tv = (TextView) findViewById(R.id.privacy_policy_block);
    // LinkMovementMethod passes taps on the text to its clickable spans; without it the text shows
    // but the span never receives clicks.
    tv.setMovementMethod(LinkMovementMethod.getInstance());
    tv.setText(ss);
  }

  @Override
  public void onBackPressed() {
    // Not available on this view
  }

  public final void startIntro() {
    Intent nextIntent = new Intent(GDPRActivity.this, IntroActivity.class);
    startActivity(nextIntent);
    overridePendingTransition(R.anim.enter, R.anim.exit);
  }
}
