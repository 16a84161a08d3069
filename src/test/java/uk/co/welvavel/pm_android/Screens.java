package uk.co.welvavel.pm_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps the screens' tests share: follow the app from a tap to the screen it opens, find a row. */
final class Screens {
    private Screens() {}

    /** The main screen's button panel, in the order ButtonPanelView adds its buttons. */
    static final int TUNE_TYPE = 0, LEVEL = 1, PULSING = 2, RHYTHM = 3, ACCENTS = 4, SOUND = 5, OPEN = 6;

    static View mainButton(AppHarness h, int index) {
        MetronomeViewGroup group = h.main.get().findViewById(R.id.metronomeViewGroup);
        return group.getButtonPanelView().getChildAt(index);
    }

    /** Forgets the activities started so far, so that the next one seen is the one a tap starts. */
    static void forgetStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
    }

    /** The activity the app started last, asserted to be of the given class (null: one named by action alone). */
    static Intent started(Class<?> expected) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(expected == null ? null : expected.getName(),
                intent.getComponent() == null ? null : intent.getComponent().getClassName());
        return intent;
    }

    /** Taps the view, then opens the screen it starts, as Android would, and lets it bind to the service. */
    static <T extends Activity> T tapOpen(View view, Class<T> screen) {
        forgetStarted();
        assertTrue(view.performClick());
        T activity = Robolectric.buildActivity(screen, started(screen)).setup().get();
        AppHarness.run(100);
        return activity;
    }

    static <T extends Activity> T open(AppHarness h, int button, Class<T> screen) {
        return tapOpen(mainButton(h, button), screen);
    }

    /** The row at the adapter position, scrolled into view. */
    static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        list.scrollToPosition(position);
        AppHarness.run(20);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Runs the app until the condition holds. */
    static void until(java.util.function.BooleanSupplier condition) {
        try {
            assertTrue(AppHarness.until(condition));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
