/*
 * Shows the intro page and attaches an IntroClickListener to its next button. The listener reaches
 * the debouncer, markIntroShown and openMain through the static forwarders. markIntroShown stores
 * the shown_intro flag that MainActivity.onCreate reads to skip the consent screen on later
 * launches, and openMain starts MainActivity. Back presses are ignored, so the button is the only
 * way forward.
 */
package com.zentevik.edgewise;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.billing.IntroClickListener;
import app.ui.style.ClickDebouncer;
import app.ui.style.SystemBarStyler;
import app.zaldera.sdk.PreferencesStore;

public class IntroActivity extends AppCompatActivity {
  public ClickDebouncer debouncer;

  public static ClickDebouncer getDebouncer(IntroActivity activity) {
    return activity.debouncer;
  }

  public static void callMarkIntroShown(IntroActivity activity) {
    activity.markIntroShown();
  }

  public static void callOpenMain(IntroActivity activity) {
    activity.openMain();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_intro);
    new SystemBarStyler(this).applySystemBarColors();
    debouncer = new ClickDebouncer();
    TextView description = (TextView) findViewById(R.id.intro_brag_description);
    description.setText(R.string.intro_brag_description);
    findViewById(R.id.next).setOnClickListener(new IntroClickListener(this));
  }

  @Override
  public void onBackPressed() {
    // Not available on this view
  }

  public final void openMain(){
    //Here's where the activity changes
    Intent restartActivity = new Intent(this,MainActivity.class);
    // setFlags replaces any flags already on the intent rather than adding to them.
    restartActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(restartActivity);
  }

  public final void markIntroShown(){
    PreferencesStore.putValue("shown_intro", true);
  }
}
