/*
 * Runs the app under Robolectric the way Android would. launch and startActivity keep a back stack
 * of activity controllers, and startService keeps one controller per service class. step drains
 * the starts the shadow application has queued, tears down services that stopped themselves and
 * activities that are finishing, and idles the main looper. await and settle repeat step, and tap
 * clicks and then settles. Intents for other packages go into external, and the VPN consent one is
 * answered at once. ProcessExecutor holds VpnSdk exit work until DaemonService ends, and shutdown
 * clears statics for the next run.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.zaldera.sdk.AsyncReceiverTask;
import app.zaldera.sdk.ConnectionState;
import app.zaldera.sdk.ExecutorHolder;
import app.zaldera.sdk.LocalBroadcasts;
import app.zaldera.sdk.MobileWebsocket;
import app.zaldera.sdk.PreferencesStore;
import app.zaldera.sdk.UuidManager;
import app.zaldera.sdk.VpnSdk;

import com.airbnb.lottie.LottieTask;
import com.zaldera.speedifysdk.ConnectionOwnerHelpers;
import com.zaldera.speedifysdk.DaemonService;
import com.zaldera.speedifysdk.NativeCalls;
import com.zaldera.speedifysdk.VPNService;
import com.zentevik.edgewise.MainActivity;
import com.zentevik.edgewise.VPN;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadow.api.Shadow;

/**
 * Robolectric as the app's host: starts the app from its manifest and does what Android does for it
 * here. It starts the activities and services the app asks for, runs their lifecycles and the main
 * looper, answers the system's VPN consent, and plays the :vpnservice process's part (that process's
 * socket to the engine) when the daemon service starts, as that process's Application would.
 */
public class Host {
    /**
     * The application Robolectric builds from the manifest; its package name decides which intents
     * are started here and which are recorded as external.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Activity controllers in start order with the top last; top and find read from the end, and
     * finish resumes whichever becomes last.
     */
    public final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * One controller per service class, so starting a running service again only delivers another
     * onStartCommand instead of creating a second instance.
     */
    public final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Intents for other apps (share chooser, browser, system dialogs), in order. */
    public final List<Intent> external = new ArrayList<>();
    /**
     * Chooses whether the consent dialog is answered with RESULT_OK or RESULT_CANCELED; set it
     * before the app asks for consent.
     */
    public boolean grantVpnConsent = true;
    /**
     * Non-null from the first DaemonService start until that service stops itself or shutdown
     * runs; ProcessExecutor also checks it to decide whether to hold exit tasks.
     */
    public MobileWebsocket vpnProcessSocket;
    /**
     * Start-id counter, pre-incremented so the first start gets 1 and every start gets a new id.
     */
    public int startId;

    /** What VpnService.prepare returns until the user has agreed: the system's consent dialog. */
    public static final Intent VPN_CONSENT = new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");

    public Host() {
        // Lottie's background work runs inline on the calling thread.
        LottieTask.EXECUTOR = Runnable::run;
        // Published for ProcessExecutor, which reads it on each execute to reach the live host.
        current = this;
        // The executor is installed once and reused by later hosts; shutdown empties its held list
        // between runs.
        if (!(ExecutorHolder.executor instanceof ProcessExecutor)) {
            ExecutorHolder.executor = new ProcessExecutor();
        }
        // Until consent is given, prepare returns the dialog intent, so the app has to route it
        // through startActivity, where it is answered.
        ShadowVpnService.setPrepareResult(VPN_CONSENT);
    }

    /** Starts the launcher activity as the home screen does. */
    public Activity launch() {
        // Resolves the manifest's launcher activity and adds NEW_TASK, as a launcher would.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Settling lets the first screen forward to another, so top may be a different activity
        // from the one launched.
        settle();
        return top();
    }

    @SuppressWarnings("unchecked")
    public void startActivity(Intent intent) {
        // An intent with no component or with another package's component is only recorded here,
        // never started.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            external.add(intent);
            // Only the consent dialog gets an answer, delivered straight to the top activity as
            // its result. Granting also makes later prepare calls return null, which means consent
            // was given.
            if (intent.getComponent() != null && intent.getComponent().equals(VPN_CONSENT.getComponent())) {
                if (grantVpnConsent) {
                    ShadowVpnService.setPrepareResult(null);
                }
                shadowOf(top()).receiveResult(intent, grantVpnConsent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            }
            return;
        }
        try {
            // The component's class is loaded by name, so a component that names a missing class
            // ends in a RuntimeException.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // The activity below is paused before the new one is created, as in Android's pause,
            // then create, start and resume order.
            ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (below != null) {
                below.pause();
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            // setup takes the new activity through create, start, resume and visible.
            controller.setup();
            // The covered activity is stopped only after the new one is up, and only if it is
            // still in the stack.
            if (below != null && stack.contains(below)) {
                below.stop();
            }
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public void startService(Intent intent) {
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                // The first DaemonService start opens the vpnservice socket before the service's
                // onCreate, as that process's Application would when it starts.
                if (type == DaemonService.class && vpnProcessSocket == null) {
                    startVpnProcess();
                }
                controller = Robolectric.buildService(type, intent).create();
                services.put(type, controller);
            }
            // Every start, first or repeated, delivers onStartCommand with flags 0 and the next
            // start id.
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The :vpnservice process's socket to the engine, which its VpnSdk would open. */
    public void startVpnProcess() {
        vpnProcessSocket = new MobileWebsocket();
        vpnProcessSocket.start();
    }

    /**
     * The top activity is paused and stopped before it is destroyed, while lower ones are already
     * stopped and are just destroyed. When the top one goes, the new top is restarted and resumed
     * as if the user returned to it.
     */
    private void finish(ActivityController<? extends Activity> controller) {
        boolean wasTop = controller == stack.get(stack.size() - 1);
        stack.remove(controller);
        if (wasTop) {
            controller.pause().stop();
        }
        controller.destroy();
        if (wasTop && !stack.isEmpty()) {
            stack.get(stack.size() - 1).restart().resume();
        }
    }

    /** One round of what Android would do next; true when anything happened. */
    public boolean step() {
        boolean busy = false;
        // Idling first lets posted work, such as a tap's handlers, queue its starts before they
        // are drained.
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        // Each loop drains its queue until empty, including starts queued by starts already
        // drained in this round.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            startService(intent);
            busy = true;
        }
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            startActivity(intent);
            busy = true;
        }
        // Iterates over a copy because entries are removed. A service that called stopSelf is
        // destroyed, and the end of DaemonService also ends the vpnservice socket and releases the
        // held exit tasks.
        for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                services.remove(e.getKey());
                e.getValue().destroy();
                if (e.getKey() == DaemonService.class) {
                    endVpnProcess();
                }
                busy = true;
            }
        }
        // Searches down from the top for an activity that called finishAffinity, then finishes it
        // and everything below it in the stack.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (((ShadowTaskActivity) Shadow.extract(stack.get(i).get())).finishedAffinity) {
                for (int j = 0; j <= i; j++) {
                    stack.get(j).get().finish();
                }
                break;
            }
        }
        // Iterates over a copy because finish removes controllers; finishing activities are
        // handled in stack order from the bottom.
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            if (controller.get().isFinishing()) {
                finish(controller);
                busy = true;
            }
        }
        // Idles again so work posted by the lifecycle calls above runs in this same round.
        shadowOf(Looper.getMainLooper()).idle();
        return busy;
    }

    /** DaemonService stops itself after TaskRemovedHandler destroyed :vpnservice's VpnSdk, which ends that process's socket. */
    private void endVpnProcess() {
        // Shuts the socket down at most once, then always releases the held exit tasks so they run
        // after the socket has ended.
        if (vpnProcessSocket != null) {
            vpnProcessSocket.shutdown();
            vpnProcessSocket = null;
        }
        ((ProcessExecutor) ExecutorHolder.executor).release();
    }

    /**
     * Volatile because ProcessExecutor reads it from whichever thread calls execute.
     */
    static volatile Host current;

    /**
     * One process stands for two here, so the app's VpnSdk is also :vpnservice's. The app process's
     * VpnSdk.ExitReceiver runs once :vpnservice has ended: run first, it would leave :vpnservice's
     * exit handling without its VpnSdk, and DaemonService would create an app-process one again.
     */
    static class ProcessExecutor extends ScheduledThreadPoolExecutor {
        /**
         * Exit tasks kept from running, guarded by the list's own monitor; shutdown discards them
         * without running them.
         */
        final List<Runnable> held = new ArrayList<>();

        ProcessExecutor() {
            // Four core threads.
            super(4);
        }

        @Override
        public void execute(Runnable task) {
            // Only one kind of task is held: an AsyncReceiverTask whose receiver is VpnSdk's
            // ExitReceiver, matched by class name, and only while a host exists with its socket
            // open.
            Host host = current;
            synchronized (held) {
                if (host != null && host.vpnProcessSocket != null && task instanceof AsyncReceiverTask
                        && ((AsyncReceiverTask) task).receiver.getClass().getName().equals("app.zaldera.sdk.VpnSdk$ExitReceiver")) {
                    held.add(task);
                    return;
                }
            }
            super.execute(task);
        }

        /**
         * Submits the held tasks in the order they arrived. It holds the lock so that a concurrent
         * execute waits instead of adding to the list mid-loop.
         */
        void release() {
            synchronized (held) {
                for (Runnable task : held) {
                    super.execute(task);
                }
                held.clear();
            }
        }
    }

    /** Runs until the condition holds; false after the timeout. */
    public boolean await(BooleanSupplier condition, long timeoutMillis) {
        // The condition is checked after each step and before the deadline, so a step that makes
        // it true still counts even if it ran late. With a 5000 ms timeout the loop makes at most
        // about 250 rounds of 20 ms sleep plus step time. An interrupt returns false.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Runs until nothing has happened for a while (background threads included). */
    public void settle() {
        // Returns once 300 ms pass without any step reporting work, or after 10 s in all.
        // Background threads count only through starts, stops, finishes or looper work they cause.
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 10000;
        while (System.currentTimeMillis() - quietSince < 300 && System.currentTimeMillis() < end) {
            if (step()) {
                quietSince = System.currentTimeMillis();
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T find(Class<T> type) {
        // Searches from the top, so the most recent activity of the type wins; returns null if
        // none is in the stack.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (type.isInstance(stack.get(i).get())) {
                return (T) stack.get(i).get();
            }
        }
        return null;
    }

    public void tap(View view) {
        // Settles after the click so any screens or services the click starts are running before
        // the caller looks.
        view.performClick();
        settle();
    }

    public void tap(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** The texts a person sees on the screen, one per line. */
    public static String texts(Activity activity) {
        // Depth-first from the decor view in child order, so the texts come out in layout order.
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is INVISIBLE or GONE hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; Button and EditText are TextView subclasses, so their labels
        // count too.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Draws the screen into target/screens/<name>.png. */
    public static File snapshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Before layout the decor view has zero size, so 480 by 800 is used instead.
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the folder is created if missing and an
        // existing image is overwritten.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Ends both processes and clears what the app keeps in statics, so the next run starts fresh. */
    public void shutdown() {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) ExecutorHolder.executor;
        // Waits up to 5 s for the SDK executor to go idle before the state that tasks use is torn
        // down.
        await(() -> executor.getActiveCount() == 0 && executor.getQueue().isEmpty(), 5000);
        // Only the top activity is resumed, so it alone is paused and stopped; then every activity
        // is destroyed from the top down.
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        while (!stack.isEmpty()) {
            stack.remove(stack.size() - 1).destroy();
        }
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        // Local broadcast receivers are dropped under their lock.
        synchronized (LocalBroadcasts.receiversLock) {
            LocalBroadcasts.receivers.clear();
        }
        if (VPN.zalderaClient != null) {
            VPN.zalderaClient.destroy();
        }
        // With the socket shut, steps continue until NativeCalls reports the daemon stopped, for
        // up to 5 s.
        if (vpnProcessSocket != null) {
            vpnProcessSocket.shutdown();
            await(NativeCalls::daemonStopped, 5000);
        }
        ((ProcessExecutor) ExecutorHolder.executor).held.clear();
        // Clears the VPN, SDK, preference-store, connectivity and main-screen statics to what a
        // fresh process would have, so the next run starts from zero.
        VPN.zalderaClient = null;
        VPNService.tunInterface = null;
        VPN.status = ConnectionState.UNKNOWN;
        ConnectionOwnerHelpers._connectivityManager = null;
        ConnectionOwnerHelpers._packageManager = null;
        VpnSdk.instance = null;
        UuidManager.instance = null;
        synchronized (PreferencesStore.dbLock) {
            if (PreferencesStore.database != null) {
                PreferencesStore.database.close();
            }
            PreferencesStore.database = null;
            PreferencesStore.helper = null;
        }
        MainActivity.purchaseManager = null;
        MainActivity.accountData = null;
        MainActivity.upgradeShown = false;
        MainActivity.backgroundFadedIn = false;
        MainActivity.accountingReceived = false;
        MainActivity.accountingChanged = false;
        MainActivity.overlimitNotified = false;
        MainActivity.failoverUsed = false;
        MainActivity.fragmentShown = false;
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }
}
