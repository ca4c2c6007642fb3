package com.ralvavan.dp.template.kiosk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingStandIn;
import com.ralvavan.TestSupport;
import com.ralvavan.dp.template.kiosk.activities.KioskLoginPopupActivity;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.KioskKitProductController;
import com.ralvavan.dp.template.kiosk.dal.KioskController;
import com.ralvavan.dp.template.kiosk.dal.RestoreManager;
import com.ralvavan.dp.template.kiosk.dal.SettingsManager;
import com.ralvavan.dp.template.kiosk.ui.CoverManager;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridSizeManager;
import com.ralvavan.dp.template.kiosk.utils.TouchLocker;
import com.ralvavan.stats.StatsController;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.ralvavan.store.StoreTestSupport;
import com.ralvavan.stubs.server.PublisherServer;
import com.bibliotecanacional.ebooks.android.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the server stand-in (port 8642) and the billing stand-in:
 * starts the manifest's launcher activity and follows the screens it opens.
 */
public final class KioskAppDriver {

    /** Singletons of the app, dropped between runs so each run starts like a new process */
    private static final Class<?>[] SINGLETONS = { KioskController.class, KioskKitController.class, KioskKitProductController.class, ConnectionHelper.class,
            ConnectionErrorFactory.class, ZaveDownloadManager.class, TasksManagerProxy.class, CoverManager.class, SettingsManager.class, RestoreManager.class,
            TouchLocker.class, IssueGridSizeManager.class, StatsController.class };

    public PublisherServer server;
    public InAppBillingStandIn billing;
    public final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    /**
     * Starts the server stand-in and binds the billing stand-in (unpaid).
     */
    public KioskAppDriver() throws Exception {
        resetSingletons();
        // The device's storage is there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = TestSupport.startServer(PublisherServer.DEFAULT_PORT);
        billing = StoreTestSupport.installPlayBilling(RuntimeEnvironment.getApplication());
    }

    public void stop() {
        for (ActivityController<? extends Activity> controller : controllers) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        try {
            server.stop();
        } catch (RuntimeException e) {
            // A test stopped it already
        }
    }

    private static void resetSingletons() throws Exception {
        for (Class<?> type : SINGLETONS) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /**
     * Runs the main thread's work and waits (up to 20 s of real time, advancing the clock) until
     * the condition holds.
     */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.nanoTime() + Duration.ofSeconds(20).toNanos();
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Builds, creates, starts and resumes an activity for the intent.
     */
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /**
     * @return the intent of the next activity the app starts, waiting for it
     */
    public Intent nextStartedActivity() {
        final Application application = RuntimeEnvironment.getApplication();
        waitUntil("an activity to start", () -> shadowOf(application).peekNextStartedActivity() != null);
        return shadowOf(application).getNextStartedActivity();
    }

    /**
     * Starts the manifest's launcher activity and follows the screens to the main screen,
     * dismissing the sign-in popup that the first launch suggests.
     */
    public KioskMainTabActivity launchToMainScreen() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Activity current = start(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        while (true) {
            Intent next = nextStartedActivity();
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            if (type == KioskMainTabActivity.class) {
                return start(KioskMainTabActivity.class, next);
            }
            Activity activity = start(type, next);
            if (activity instanceof KioskLoginPopupActivity) {
                activity.findViewById(R.id.afdptek_account_layout_cancel_button).performClick();
                shadowOf(current).receiveResult(next, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            }
            current = activity;
        }
    }

    /**
     * @return the views of the given class under root, in layout order
     */
    public static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
