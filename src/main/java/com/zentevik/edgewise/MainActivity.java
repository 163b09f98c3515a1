/*
 * Runs the main VPN screen. onCreate binds views and click listeners, sends first launches to the
 * consent flow, registers broadcast receivers, and points the shared zalderaClient's callbacks at
 * this activity until onDestroy hands them back to VPN.notificationPresenter. Client results come
 * in through static forwarders such as applyState and applyAccounting to handleState,
 * handleAccounting, updateUsageText and updateFailoverCount, which post view work as updaters
 * through runOnUiThread. Static fields such as accountData, overlimitNotified and upgradeShown are
 * shared across instances and outlive the activity. The is_overlimit, failovers and shown_*
 * preferences carry state across launches.
 */
package com.zentevik.edgewise;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.billingclient.api.Purchase;
import app.billing.ActivityRef;
import com.app.main.ConnectButtonListener;
import app.billing.ConnectedStateUpdater;
import app.billing.ConnectingStateUpdater;
import com.app.main.ConnectionsBragListener;
import app.billing.FinishAffinityReceiver;
import app.billing.HideAllViewsUpdater;
import com.app.main.LimitCountdownTimer;
import app.billing.LoggedInUiUpdater;
import app.billing.LoggedOutUiUpdater;
import app.billing.MainUpdateTask;
import com.app.main.MenuButtonListener;
import app.billing.NetworkLossReceiver;
import app.billing.DisconnectingUiUpdater;
import app.billing.OnboardingFragment;
import com.app.main.OverlimitHandler;
import app.billing.PurchaseCallback;
import app.billing.PurchaseManager;
import app.billing.UnlimitedLayoutUpdater;
import com.app.main.ShareButtonListener;
import app.billing.ShowUpgradeGroupUpdater;
import app.billing.ResetUiUpdater;
import com.app.main.UpgradeButtonListener;
import app.billing.UsageRemainingUiUpdater;
import app.ui.style.ClickDebouncer;
import app.ui.style.SystemBarStyler;
import app.zaldera.sdk.AccountStatus;
import app.zaldera.sdk.AppLogger;
import app.zaldera.sdk.ConnectionState;
import app.zaldera.sdk.NetworkInfo;
import app.zaldera.sdk.NetworkType;
import app.zaldera.sdk.PreferencesStore;
import app.zaldera.sdk.ServerEntry;
import app.zaldera.sdk.ConnectionStats;
import app.zaldera.sdk.SubscriptionType;
import app.zaldera.sdk.TimeWindows;
import app.zaldera.sdk.TunnelStats;

import com.airbnb.lottie.LottieAnimationView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

public class MainActivity extends AppCompatActivity implements PurchaseCallback {
    public static AppLogger log = new AppLogger(MainActivity.class);
    public VPN vpn;
    //allow a single countdown
    public boolean countdownRunning = false;
    public CountDownTimer countdownTimer;
    public ClickDebouncer debouncer;

    /**
     * Static, so the value survives recreation of the activity. onCreate resets it to false, and
     * until handleAccounting sees a nonzero used value, handleState returns before updating any
     * views.
     */
    public static boolean accountingReceived;
    /**
     * Set when a new AccountStatus has a different limit from the stored one; handleAccounting
     * clears it when it stops a running countdown so a new one can start.
     */
    public static boolean accountingChanged;
    public OverlimitHandler overlimitHandler;

    public static PurchaseManager purchaseManager;
    /**
     * Cleared in handleAccounting whenever the overlimit condition is not met, so the next time
     * the account goes over, the notification is sent again.
     */
    public static boolean overlimitNotified = false;
    public static boolean failoverUsed;

    /**
     * True from showFragment until a handleState call gets past the onboarding check.
     */
    public static boolean fragmentShown = false;
    public static boolean backgroundFadedIn;


    public View background;
    public LinearLayout container;
    public Button upgradeButton;
    public Button shareButton;
    public TextView statusText;
    public TextView connectedBrag;
    public TextView connectedText;
    public TextView timeLeftText;
    public TextView disconnectedText;
    public TextView connectingText;

    public TextView usageDescription;
    public TextView failoversText;
    public LottieAnimationView connectButton;
    public LottieAnimationView loadingSpinner;
    public FrameLayout fragmentContainer;


    public LinearLayout connectionsBragBlock;
    public RelativeLayout connectionsBragContent;
    public ImageView tapArrow;

    public ImageView menuButton;
    public RelativeLayout upgradeGroup;
    public RelativeLayout unlimitedGroup;
    public Vibrator vibrator;

    /**
     * SHOWN_INTRO_KEY is the same key that IntroActivity.markIntroShown writes as true.
     */
    private static final String SHOWN_INTRO_KEY = "shown_intro";
    private static final String SHOWN_ONBOARDING_KEY = "shown_onboarding";


    public static AccountStatus accountData;
    public SystemBarStyler systemBarStyler;

    /**
     * Maps a server name to its NetworkInfo. updateUsageText looks up each ServerEntry.name here
     * to get its NetworkType, and skips servers whose name is not in the table.
     */
    public Hashtable<String, NetworkInfo> connectionsByName = new Hashtable<String, NetworkInfo>();

    /**
     * exitReceiver and connectivityReceiver are registered in onCreate and released in onDestroy.
     * networkReceiver is registered in onResume and released in onPause.
     */
    public android.content.BroadcastReceiver exitReceiver = new FinishAffinityReceiver(this);
    public BroadcastReceiver networkReceiver = new NetworkLossReceiver(this);
    public BroadcastReceiver connectivityReceiver;

    @Override
    public void onBackPressed() {
        // Finishes this activity and every activity below it in the task, instead of returning to
        // an earlier screen.
        finishAffinity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        vpn = new VPN();

        debouncer = new ClickDebouncer();
        accountingReceived = false;

        setContentView(R.layout.activity_main);

        // On first launch (shown_intro unset) the consent flow starts on top of this activity; on
        // later launches the account is checked instead.
        if (!PreferencesStore.getBoolean(SHOWN_INTRO_KEY, false)) {
            Intent nextIntent = new Intent(this, GDPRActivity.class);
            startActivity(nextIntent);

        } else {
            vpn.checkAccount();

        }

        systemBarStyler = new SystemBarStyler(this);
        systemBarStyler.applySystemBarColors();

        background = findViewById(R.id.background);
        container = (LinearLayout) findViewById(R.id.container);
        upgradeButton = (Button) findViewById(R.id.upgrade_button);
        shareButton = (Button) findViewById(R.id.share_button);
        statusText = (TextView) findViewById(R.id.textStatus);
        connectedBrag = (TextView) findViewById(R.id.connected_brag);
        connectedText = (TextView) findViewById(R.id.textConnected);
        timeLeftText = (TextView) findViewById(R.id.time_left);
        disconnectedText = (TextView) findViewById(R.id.textDisconnected);
        connectingText = (TextView) findViewById(R.id.textConnecting);
        usageDescription = (TextView) findViewById(R.id.usage_description);
        failoversText = (TextView) findViewById(R.id.failovers);
        tapArrow = (ImageView) findViewById(R.id.tapArrow);
        menuButton = (ImageView) findViewById(R.id.menu_button);
        connectButton = (LottieAnimationView) findViewById(R.id.bttnConnect);
        connectionsBragBlock = (LinearLayout) findViewById(R.id.connections_brag_block);
        connectionsBragContent = (RelativeLayout) findViewById(R.id.connections_brag_content);
        upgradeGroup = (RelativeLayout) findViewById(R.id.upgrade_group);
        unlimitedGroup = (RelativeLayout) findViewById(R.id.unlimited_group);

        loadingSpinner = (LottieAnimationView) findViewById(R.id.loading_spinner);

        loadingSpinner.loop(true);

        fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);

        // runOnUiThread runs the updater at once when called on the main thread, as it is here, so
        // the layout is updated before the listeners are attached.
        updateLayoutState();

        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        //Button functions
        connectButton.setOnClickListener(new ConnectButtonListener(this));
        connectionsBragContent.setOnClickListener(new ConnectionsBragListener(this));
        menuButton.setOnClickListener(new MenuButtonListener(this));
        shareButton.setOnClickListener(new ShareButtonListener(this));
        upgradeButton.setOnClickListener(new UpgradeButtonListener(this));

        // VPN.status can be null before any state is known; only a known state whose code is below
        // LOGGED_IN's is mapped to LOGGED_OUT.
        if (VPN.status != null && VPN.status.code < ConnectionState.LOGGED_IN.code) {
            handleState(ConnectionState.LOGGED_OUT);
        }

        overlimitHandler = new OverlimitHandler(this);
        purchaseManager = new PurchaseManager(this);

        if (exitReceiver != null) {
            // The action is the package name followed by .onNotificationExitAction, and
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
            ContextCompat.registerReceiver(this, exitReceiver, new IntentFilter(getApplicationContext().getPackageName() + ".onNotificationExitAction"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }

      // This is the package's own BroadcastReceiver, which forwards each intent action to accept,
      // where only the two completion actions lead to refreshPurchases.
      connectivityReceiver = new BroadcastReceiver();
      connectivityReceiver.setListener(this);

      IntentFilter filters = new IntentFilter();
      filters.addAction("com.zentevik.edgewise.UPGRADE_COMPLETE");
      filters.addAction("com.zentevik.edgewise.RESTORE_COMPLETE");

      if (connectivityReceiver != null) {
        registerReceiver(connectivityReceiver, new IntentFilter(filters));
      }

        String language = getResources().getConfiguration().locale.toString();

        // For locale strings that contain es, the three status labels are set to size 60; other
        // locales keep the size from the layout.
        if (language.contains("es")) {
            disconnectedText.setTextSize(60);
            connectingText.setTextSize(60);
            connectedText.setTextSize(60);
        }

        // The portrait lock is skipped on Android 8.0
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Client callbacks go to this activity until onDestroy hands them back to
        // VPN.notificationPresenter.
        VPN.zalderaClient.setCallback(new ActivityRef(this));

        VPN.zalderaClient.setNetworkLimit("cellular");
        VPN.zalderaClient.setNetworkDailyLimit("cellular");

        VPN.zalderaClient.setSecondarySpeedActivation(5.0);
        // The callback is set before states are requested, so the replies reach this activity;
        // onResume requests states again each time the activity returns.
        VPN.zalderaClient.requestStates();

    }


    @Override
    public void onDestroy() {
        // purchaseManager is static, so clearing it drops a reference that would otherwise outlive
        // this activity.
        if (purchaseManager != null) {
            purchaseManager = null;
        }

        // Each unregister has its own try block, so if the first fails the second still runs.
        try {

            if (connectivityReceiver != null) {
                unregisterReceiver(connectivityReceiver);
                connectivityReceiver = null;
            }

        } catch (Exception ex) {
            if (log.logger != null) log.logger.error("Exception unregistering receivers", ex);
        }
      try {
        if (exitReceiver != null) {
          unregisterReceiver(exitReceiver);
          exitReceiver = null;
        }

      } catch (Exception ex) {
        if (log.logger != null) log.logger.error("Exception unregistering receivers", ex);
      }
        super.onDestroy();
        if (log.logger != null) log.logger.debug("onDestroy ");
        VPN.zalderaClient.setCallback(VPN.notificationPresenter);

    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onResume: the network receiver and the stats subscription exist only while the
        // activity is in the foreground.
        unregisterReceiver(networkReceiver);
        VPN.zalderaClient.subscribeStats(false, null);

    }

    public static void callShowConnectError(MainActivity caller){
        caller.openConnectError();
    }


    @Override
    public void onResume() {
        // Any exception during resume, including from the client calls, is logged and the activity
        // finishes instead of crashing.
        try {
            super.onResume();
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            // If an earlier session left is_overlimit set, the reset updater is posted as soon as
            // the activity resumes.
            if (isOverlimit()) {
                refreshStatusAsync();
            }
            if (log.logger != null) log.logger.debug("onResume ");
            if (VPN.status == ConnectionState.CONNECTED) {
                connectButton.setProgress(0.8f);
            }

            // Request the client state and subscribe to stats
            VPN.zalderaClient.requestStates();
            // updateFailoverCount reads the entry whose period equals this same MAX_UINT32 value.
            List<Long> filters = new ArrayList<Long>();
            filters.add(TimeWindows.MAX_UINT32);
            VPN.zalderaClient.subscribeStats(true, filters);


        } catch (Exception ex) {
            if (log.logger != null) log.logger.error("failed to resume", ex);
            finish();
        }
    }

    public static boolean isOverlimitStatic(MainActivity caller){
      return caller.isOverlimit();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (log.logger != null) log.logger.debug("onStart ");
        // Called in onStart, which comes before onResume requests states and subscribes to stats.
        VPN.zalderaClient.startSdk();
    }

    /**
     * Each of these methods posts one updater built with this activity; runOnUiThread runs it
     * immediately on the main thread and queues it from any other thread.
     */
    public final void refreshStatusAsync() {
      runOnUiThread(new ResetUiUpdater(this));
    }

    public final void refreshPurchases() {
      runOnUiThread(new UnlimitedLayoutUpdater(this));
    }

    public final void updateLayoutState() {
        runOnUiThread(new HideAllViewsUpdater(this));
    }

    /**
     * handleState uses this preference to decide whether the onboarding fragment still blocks
     * state updates.
     */
    public final boolean isOnboardingShown() {
      return PreferencesStore.getBoolean(SHOWN_ONBOARDING_KEY, false);
    }

    public final boolean isOverlimit() {
        // Backed by the is_overlimit preference that handleOverlimit and handleAccounting write,
        // so the value persists across launches.
        return PreferencesStore.getBoolean("is_overlimit", false);
    }

    public final void openMenu() {
        Intent nextIntent = new Intent(MainActivity.this, MenuActivity.class);
        startActivity(nextIntent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
    }

    public static boolean upgradeShown = false;

    public final void handleOverlimit() {
        if (log.logger != null) log.logger.debug("account overlimit ");

        refreshStatusAsync();

        // The client is disconnected on every call, whether or not the upgrade screen or the
        // notification below runs.
        VPN.zalderaClient.disconnect();

        //Only show the upgrade screen once per session
        if (!upgradeShown && isOverlimit()) {
            openUpgrade();
            upgradeShown = true;
        }


        //Notify only once until the account is no longer over its limit
        if (overlimitHandler != null && !overlimitNotified) {
            overlimitHandler.notifyOverlimit();
            overlimitNotified = true;
        }
        PreferencesStore.putValue("is_overlimit",true);

        // Ends by going through handleState, which still ignores the state while onboarding is
        // pending or no accounting has arrived.
        handleState(ConnectionState.OVERLIMIT);

    }

    public final void showDisconnectingStatus() {
        runOnUiThread(new DisconnectingUiUpdater(this));
    }


    public final void showSubscriptionStatus() {
        StringBuilder builder = new StringBuilder();
        // The view is looked up on each call. Its text is one renews or expires phrase per
        // purchase, joined with no separator, and it is left empty when there is no manager or no
        // purchase list.
        TextView sub_status = (TextView) findViewById(R.id.sub_status);
        if (purchaseManager != null) {
            if (purchaseManager.purchases == null) {
                sub_status.setText(builder);
                return;
            }
            // Only the first SKU of each purchase is checked: the monthly SKU adds one month, the
            // yearly SKU adds one year, and any other SKU shows the purchase time unchanged.
            for (Purchase purchase : purchaseManager.purchases) {
                Date purchaseTime = new Date(purchase.getPurchaseTime());
                Calendar cal = Calendar.getInstance();
                cal.setTime(purchaseTime);

                //Add a month or year to the purchase time
                if (purchase.getSkus().get(0).equals("edgewise.monthly.unlimited.1")) {
                    cal.add(Calendar.MONTH, 1);
                } else if (purchase.getSkus().get(0).equals("edgewise.yearly.unlimited.1")) {
                    cal.add(Calendar.YEAR, 1);
                }

                String year = Integer.toString(cal.get(Calendar.YEAR));
                // Calendar months start at 0, hence the +1. substring(2, 4) keeps the last two
                // digits of a four-digit year, giving month/day/yy without zero padding.
                String time = (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DAY_OF_MONTH) + "/" + year.substring(2, 4);

                if (!purchase.isAutoRenewing()) {
                    builder.append(getString(R.string.expires)).append(" ").append(time);
                } else {
                    builder.append(getString(R.string.renews)).append(" ").append(time);
                }
            }
        }

        sub_status.setText(builder);

    }


    public static boolean upgradePressed;

    public final void updateConnectionView() {
        runOnUiThread(new UsageRemainingUiUpdater(this));

    }

    public static void callRefreshLayout(MainActivity activity) {
        activity.updateLayoutState();

    }

    public static void callUpdateConnectionView(MainActivity activity) {
        activity.updateConnectionView();
    }

    public static boolean callIsOnboardingShown(MainActivity activity) {
        return activity.isOnboardingShown();
    }

    public static void callShowSubscriptionStatus(MainActivity activity) {
        activity.showSubscriptionStatus();
    }

    public static void callHandleOverlimit(MainActivity activity) {
        activity.handleOverlimit();
    }

    public static void callShowDisconnectingStatus(MainActivity activity) {
        activity.showDisconnectingStatus();
    }

    public final void openConnectError() {
        Intent nextIntent = new Intent(MainActivity.this, ConnectErrorActivity.class);
        startActivity(nextIntent);

    }

    public final void openUpgrade() {
        Intent nextIntent = new Intent(MainActivity.this, UpgradeActivity.class);
        startActivity(nextIntent);
    }


    public void showFragment() {

            FragmentManager fragmentManager = getSupportFragmentManager();

            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        OnboardingFragment onboardingFragment = new OnboardingFragment();

            //So we could see through to the background
            container.setBackgroundColor(Color.TRANSPARENT);

            //Add the onboarding fragment with a fade transition
            fragmentTransaction.add(R.id.fragment_container, onboardingFragment);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();

            //Fade in the fragment container
            fragmentContainer.setAlpha(0);
            fragmentContainer.setVisibility(View.VISIBLE);
            fragmentContainer.animate().alpha(1.0f).setDuration(1000).setListener(null);
            // Makes handleState drop states until isOnboardingShown() reports true.
            fragmentShown = true;
    }

    public static void callOpenMenu(MainActivity activity){
        activity.openMenu();
    }

    public static void callOpenUpgrade(MainActivity activity){
        activity.openUpgrade();
    }


    public static Hashtable getConnectionsByName(MainActivity ref) {
        return ref.connectionsByName;
    }


    public static void applyState(MainActivity ref, ConnectionState state) {
        ref.handleState(state);
    }

    public final void handleState(final ConnectionState state) {

        // Drops every state while the onboarding fragment is up and shown_onboarding is still
        // false. Once the preference is true, the next call clears the flag and continues.
        if (fragmentShown && !isOnboardingShown()) {
            return;
        }

        fragmentShown = false;

        // No views change until handleAccounting has processed a nonzero used value since
        // onCreate.
        if (!accountingReceived) {
            return;
        }

        // Cases follow the declaration order of ConnectionState
        switch (state) {
            case LOGGED_OUT:
                runOnUiThread(new LoggedOutUiUpdater(this));
                break;
            case LOGGED_IN:
                runOnUiThread(new LoggedInUiUpdater(this));
                break;
            case AUTO_CONNECTING:
                // AUTO_CONNECTING and CONNECTING post the same updater.
                runOnUiThread(new ConnectingStateUpdater(this));
                break;
            case CONNECTING:
                runOnUiThread(new ConnectingStateUpdater(this));
                break;
            case DISCONNECTING:
                showDisconnectingStatus();
                break;
            case CONNECTED:
                runOnUiThread(new ConnectedStateUpdater(this));
                // break only leaves the switch, so the spinner handling below still runs for
                // CONNECTED even when there is no account data.
                if (accountData == null) break;
                // FREE with used -1, MONTHLY and YEARLY all call refreshPurchases; any other plan,
                // or FREE with any other used value, posts ShowUpgradeGroupUpdater.
                if (accountData.plan == SubscriptionType.FREE && accountData.used == -1) {
                    refreshPurchases();
                } else if (accountData.plan == SubscriptionType.MONTHLY || accountData.plan == SubscriptionType.YEARLY) {
                    refreshPurchases();
                } else {
                    runOnUiThread(new ShowUpgradeGroupUpdater(this));
                }

                break;
            case OVERLIMIT:
                // OVERLIMIT posts three updaters in this order: the hide-all layout, the reset,
                // then the logged-in updater.
                updateLayoutState();
                refreshStatusAsync();
                runOnUiThread(new LoggedInUiUpdater(this));
                break;

            default:
                break;
        }

        // Hide the loading spinner once logged in
        if (state.code >= ConnectionState.LOGGED_IN.code) {
            connectButton.setVisibility(View.VISIBLE);
            loadingSpinner.cancelAnimation();
            loadingSpinner.setVisibility(View.GONE);
        }

    }

    public static Vibrator getVibrator(MainActivity ref) {
        return ref.vibrator;
    }

    public static void applyUsage(MainActivity ref, ConnectionStats details) {
        ref.updateUsageText(details);
    }

    public static void applyFailovers(MainActivity ref, TimeWindows stats) {
        ref.updateFailoverCount(stats);
    }

    public static void startCountdown(MainActivity ref, long millis) {

        // countdownRunning ensures calls made while a timer is running are ignored.
        // LimitCountdownTimer gets millis and a 1000 interval, and the value start() returns is
        // kept so the countdown can be cancelled later.
        if (!ref.countdownRunning) {
            ref.countdownRunning = true;
            LimitCountdownTimer timer = new LimitCountdownTimer(ref, millis, 1000);
            ref.countdownTimer = timer.start();
        }
    }

    public static void applyAccounting(MainActivity ref, AccountStatus accounting) {
        ref.handleAccounting(accounting);
    }


    public final void handleAccounting(AccountStatus accounting) {

        // A used value of 0 is ignored entirely: it neither marks accounting as received nor
        // replaces accountData.
        if (accounting.used == 0) return;

        if (!accountingReceived) {
            accountingReceived = true;
        }

        //Keeps track of last known accounting data
        if (accountData != null && accountData.limit != accounting.limit) {
            if (log.logger != null) log.logger.debug("new accounting data received ");
            accountingChanged = true;
        }


        accountData = accounting;

        // A used value of -1 while connected refreshes the purchase layout, and -1 never takes the
        // overlimit branch below.
        if (accounting.used == -1 && VPN.status == ConnectionState.CONNECTED) {
            refreshPurchases();
        }

        //Check if user went over their limit
        if (accounting.used != -1 &&
                (accounting.used - accounting.limit <= 0) && accounting.plan == SubscriptionType.FREE) {
            // Reached for a FREE plan when used is not -1 and used minus limit is zero or less,
            // for example used 4 with limit 4. Any countdown is cancelled before handleOverlimit
            // runs.
            if (countdownTimer != null) {
                countdownTimer.cancel();
            }
            handleOverlimit();
        } else {
            //User is no longer over their limit
            overlimitNotified = false;
            // Every other case, including paid plans and used -1, clears the notified flag and
            // stores is_overlimit as false.
            PreferencesStore.putValue("is_overlimit",false);
        }

        // Only FREE plans go on to the countdown logic below.
        if (accounting.plan != SubscriptionType.FREE) {
            return;
        }

            //Free plan: decide whether the countdown clock needs to be (re)started
            long overlimitMinutes = (accounting.used - accounting.limit) * 60000;

            // overlimitMinutes holds (used - limit) * 60000, so a difference of 3 gives 180000. A
            // running countdown is stopped only when the limit has changed, so the block below can
            // start a new one with the new value.
            if (countdownRunning && accountingChanged) {
                if (log.logger != null) log.logger.debug("new data, restarting countdown timer ");
                countdownRunning = false;
                accountingChanged = false;
                countdownTimer.cancel();
            }
            // A countdown is started only while connected, by posting a MainUpdateTask built with
            // this activity and the computed value.
            if (!countdownRunning && VPN.status == ConnectionState.CONNECTED) {
                if (log.logger != null) log.logger.debug("starting countdown timer ");
                MainUpdateTask _task = new MainUpdateTask(this, overlimitMinutes);

                runOnUiThread(_task);
            }

    }


    /**
     * Counts enabled servers whose name is in connectionsByName. Cellular servers count only when
     * totalBps > 0. Duplicate types are kept, so two Wi-Fi entries read "Wi-Fi and Wi-Fi".
     */
    public final void updateUsageText(ConnectionStats details) {
        StringBuilder builder = new StringBuilder();
        builder.append(getString(R.string.currently_using));
        List<NetworkType> types = new ArrayList<>();
        List<String> names = new ArrayList<>();

        for (ServerEntry info : details.connections) {

            if (info.enabled) {

                // A server whose name is not in the table is skipped even when it is enabled.
                if (connectionsByName != null && connectionsByName.get(info.name) != null) {

                    if (connectionsByName.get(info.name).info == NetworkType.CELLULAR) {
                        if (info.totalBps > 0) {
                            types.add(connectionsByName.get(info.name).info);
                        }
                    } else {
                        types.add(connectionsByName.get(info.name).info);
                    }

                }
            }
        }

        for (NetworkType type : types) {

            if (type == NetworkType.WIFI) {
                names.add("Wi-Fi");
            } else if (type == NetworkType.CELLULAR) {
                names.add(getString(R.string.cellular));
            } else {
                // Other types show their enum name with only the first letter in upper case, so a
                // constant spelled FOO_BAR would show as Foo_bar.
                String name = type.name().toLowerCase();
                name = name.substring(0, 1).toUpperCase() + name.substring(1);
                names.add(name);
            }
        }

        // One name gives " A", two give " A and B", three or more give " A, B, and C". With no
        // names, statusText is left unchanged.
        if (names.size() == 1) {
            builder.append(" ").append(names.get(0));
        } else if (names.size() == 2) {
            builder.append(" ").append(names.get(0)).append(" ")
                    .append(getString(R.string.and)).append(" ").append(names.get(1));
        } else {
            builder.append(" ");
            for (int i = 0; i < names.size(); i++) {

                if (i == names.size() - 1) {
                    builder.append(getString(R.string.and)).append(" ").append(names.get(i));
                } else {
                    builder.append(names.get(i)).append(", ");
                }

            }
        }

        if (names.size() > 0) {
            statusText.setText(builder);
            statusText.setTextColor(getResources().getColor(R.color.textColor));
        }
    }

    /**
     * Uses the numFailovers of the last entry whose period equals MAX_UINT32, or 0 if there is none.
     */
    public final void updateFailoverCount(TimeWindows stats) {

        long totalFailovers = 0;
        for (TunnelStats window : stats.entries) {
            if (window.period == TimeWindows.MAX_UINT32.longValue()) {
                    totalFailovers = window.numFailovers;
            }
        }

       // The count saved by the previous call is read before it is overwritten below, so
       // failoverUsed becomes true if either the new total or the last saved count is positive.
       // Nothing in this method sets it back to false.
       if (totalFailovers > 0 || Integer.parseInt(PreferencesStore.getString("failovers","0")) > 0) {
            failoverUsed = true;
        }

        String count = "";
        // Single digits are zero-padded: 7 gives 07, 0 gives 0 and 12 gives 12. The padded string
        // is both shown and saved, and parseInt reads 07 back as 7 on the next call.
        if (totalFailovers < 10 && totalFailovers > 0) {
            count = "0" + totalFailovers;
        } else {
            count = "" + totalFailovers;
        }

        failoversText.setText(count);
        PreferencesStore.putValue("failovers",count);
    }

    @Override
    public void accept(String action) {
        // Reached through connectivityReceiver; only the upgrade and restore completion actions
        // refresh the purchase layout.
        if(action.equals("com.zentevik.edgewise.UPGRADE_COMPLETE") || action.equals("com.zentevik.edgewise.RESTORE_COMPLETE")){
            refreshPurchases();
        }
    }
}
