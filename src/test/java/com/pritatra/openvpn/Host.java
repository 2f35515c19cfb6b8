package com.pritatra.openvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.pritatra.openvpn.core.OpenVPNService;
import com.pritatra.stubs.WebServicesStub;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * The phone's part under Robolectric, shared by the start and the tests: it starts the web services
 * stand-in, points nativeLibraryDir at the stand-in daemon, runs each service the app starts,
 * launches each activity the app starts, binds OpenVPNService, grants each permission the app asks
 * for, and idles the main looper until nothing is pending.
 */
public final class Host {

    /** Activities launched so far, oldest first. */
    public static final List<Activity> activities = new ArrayList<Activity>();
    private static final Map<Object, Boolean> answered = new IdentityHashMap<Object, Boolean>();
    private static ServiceController<OpenVPNService> vpnService;
    /** Each launched app activity with the one that started it, and the intents started for a result. */
    private static final Map<Activity, Activity> callers = new IdentityHashMap<Activity, Activity>();
    private static final Map<Intent, Boolean> forResult = new IdentityHashMap<Intent, Boolean>();
    private static final Map<Activity, ActivityController<?>> controllers = new IdentityHashMap<Activity, ActivityController<?>>();
    /** Activities stopped under a newer one, resumed when they are on top again. */
    private static final Map<Activity, Boolean> covered = new IdentityHashMap<Activity, Boolean>();

    private Host() {
    }

    /** A fresh install: no permission granted yet, the servers up and seeded, the daemon in its folder. */
    public static Application install() {
        WebServicesStub.start();
        WebServicesStub.reset();
        activities.clear();
        answered.clear();
        callers.clear();
        forResult.clear();
        controllers.clear();
        covered.clear();
        // a new process: no local receivers left from an earlier run (the support library keeps them in a static)
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        outside.clear();
        vpnService = null;
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().nativeLibraryDir = new File("stubs/openvpn").getAbsolutePath();
        bindVpnService(app);
        return app;
    }

    /** Launches an activity as the launcher does, then settles. */
    public static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        T activity = track(Robolectric.buildActivity(type, intent).setup());
        activities.add(activity);
        settle();
        return activity;
    }

    /** The newest activity that is not finishing. */
    public static Activity top() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        return null;
    }

    /** Runs what the app started until the main looper and the app's tasks stay quiet. */
    public static void settle() {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        long quietSince = System.currentTimeMillis();
        long deadline = quietSince + 20000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean worked = false;
            Intent intent;
            while ((intent = shadowApp.getNextStartedService()) != null) {
                runService(intent);
                worked = true;
            }
            List<Intent> started = new ArrayList<Intent>();
            while ((intent = shadowApp.getNextStartedActivity()) != null) {
                started.add(0, intent);  // Robolectric hands the newest first
            }
            for (Intent next : started) {
                worked |= startActivity(next);
            }
            worked |= destroyFinished();
            worked |= answerPermissionRequests();
            worked |= answerVpnConsent();
            worked |= deliverResults();
            long now = System.currentTimeMillis();
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            if (worked || !shadowOf(Looper.getMainLooper()).isIdle() || tasks.getActiveCount() > 0) {
                quietSince = now;
            } else if (now - quietSince > 400) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Settles until done holds, or fails once the app has stayed quiet sixty times without it. */
    public static void settleUntil(BooleanSupplier done) {
        for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
            settle();
        }
        Assert.assertTrue(done.getAsBoolean());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void runService(Intent intent) {
        Class type = classOf(intent);
        if (type == OpenVPNService.class) {
            vpnService.withIntent(intent).startCommand(0, 1);
        } else if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService(type, intent).create().handleIntent().destroy();
        } else {
            Robolectric.buildService(type, intent).create().startCommand(0, 1);
        }
    }

    /** Launches app activities; an outside one (a browser, the store) is left recorded only. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean startActivity(Intent intent) {
        if (intent.getComponent() == null) {
            outside.add(intent);
            return false;
        }
        Activity caller = top();
        if (caller != null && covered.put(caller, true) == null) {
            controllers.get(caller).pause().stop();
        }
        Activity activity = track(Robolectric.buildActivity(classOf(intent), intent).setup());
        activities.add(activity);
        callers.put(activity, caller);
        return true;
    }

    /** Intents for other apps' activities (links, the store, the messenger). */
    public static final List<Intent> outside = new ArrayList<Intent>();

    private static boolean answerPermissionRequests() {
        boolean worked = false;
        for (Activity activity : new ArrayList<Activity>(activities)) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null && !answered.containsKey(request)) {
                answered.put(request, true);
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
                ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);  // as the answer does
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                worked = true;
            }
        }
        return worked;
    }

    /**
     * The user allows the VPN when VpnService.prepare asks. Robolectric keeps one list of requests
     * for results for all activities; the consent goes to the newest activity, the one that asked.
     */
    private static boolean answerVpnConsent() {
        boolean worked = false;
        ShadowActivity.IntentForResult request;
        while (top() != null && (request = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            if (request.intent.filterEquals(VpnService.prepare(RuntimeEnvironment.getApplication()))) {
                shadowOf(top()).receiveResult(request.intent, Activity.RESULT_OK, null);
                worked = true;
            } else if (request.intent.getComponent() != null && request.requestCode >= 0) {
                forResult.put(request.intent, true);  // an app activity answers when it finishes
            }
        }
        return worked;
    }

    private static <T extends Activity> T track(ActivityController<T> controller) {
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /**
     * A finished activity goes away as on a phone, once the next one has started: paused, stopped,
     * destroyed; the activity under it comes back to the front.
     */
    private static boolean destroyFinished() {
        boolean worked = false;
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (activity.isFinishing() && !activity.isDestroyed()) {
                if (covered.remove(activity) == null) {
                    controllers.get(activity).pause().stop();
                }
                controllers.get(activity).destroy();
                worked = true;
            }
        }
        Activity front = top();
        if (front != null && covered.remove(front) != null) {
            controllers.get(front).restart().resume();
            worked = true;
        }
        return worked;
    }

    /** Hands the result of a finished app activity started for a result to the activity that started it. */
    private static boolean deliverResults() {
        boolean worked = false;
        for (Activity activity : new ArrayList<Activity>(activities)) {
            if (activity.isFinishing() && forResult.remove(activity.getIntent()) != null) {
                shadowOf(callers.get(activity)).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
                worked = true;
            }
        }
        return worked;
    }

    /** One OpenVPNService for the process; AbortVPN and DisconnectVPN bind its LocalBinder. */
    private static void bindVpnService(Application app) {
        Intent intent = new Intent(app, OpenVPNService.class).setAction("com.pritatra.openvpn.START_SERVICE");
        vpnService = Robolectric.buildService(OpenVPNService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVPNService.class), vpnService.get().onBind(intent));
    }

    @SuppressWarnings("rawtypes")
    private static Class classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
