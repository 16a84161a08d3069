package uk.co.welvavel.pm_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import uk.co.welvavel.common.BrawDialog;

/** Starts the app as Android does: the service created and handed to whoever binds it, then MainActivity. */
public final class AppHarness {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<MetronomeService> service;
    public final ActivityController<MainActivity> main;

    /** The app a test started stays in the process (as its static services do) until the next test stops it. */
    private static final List<AppHarness> running = new ArrayList<>();

    public AppHarness() {
        stopAll();
        running.add(this);
        Intent intent = new Intent(app, MetronomeService.class);
        service = Robolectric.buildService(MetronomeService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, MetronomeService.class), service.get().onBind(intent));
        main = Robolectric.buildActivity(MainActivity.class).setup();
        run(100);
    }

    /** Ends the service that earlier tests started, which finalises their AppManager and its listeners. */
    public static void stopAll() {
        for (AppHarness h : running) {
            h.service.destroy();
        }
        running.clear();
    }

    public AppManager appManager() { return service.get().appManager; }

    /** Runs the main looper forward, as that much time passes. */
    public static void run(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** Runs the main looper until the condition holds (the player's own threads get real time too); false after 10 s. */
    public static boolean until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) { run(50); Thread.sleep(50); }
        return condition.getAsBoolean();
    }

    /** The dialog the activity shows now (dialogs are views laid over the window), or null. */
    public static BrawDialog shownDialog(Activity activity) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView().getRootView();
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            if (root.getChildAt(i) instanceof BrawDialog && ((BrawDialog) root.getChildAt(i)).isDialogShown()) {
                return (BrawDialog) root.getChildAt(i);
            }
        }
        return null;
    }

    /** Presses a dialog's button as a tap on it does: "Lhs", "Middle" or "Rhs". */
    public static void press(BrawDialog dialog, String button) throws Exception {
        java.lang.reflect.Method click = BrawDialog.class.getDeclaredMethod("perform" + button + "Click");
        click.setAccessible(true);
        click.invoke(dialog);
        run(10);
    }
}
