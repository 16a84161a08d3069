package uk.co.welvavel.pm_android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import uk.co.welvavel.common.cells.LabelAndImageCell;
import uk.co.welvavel.common.cells.LabelAndTickCell;

/** Moves between the app's list screens as a user does: the screen a tap started, its rows, back. */
final class EditorScreens {
    private EditorScreens() {}

    /** Sets up the screen that `from` started last (other screens started before it are passed over). */
    static <T extends Activity> ActivityController<T> open(ActivityController<? extends Activity> from, Class<T> screen) {
        Intent intent;
        do {
            intent = shadowOf(from.get()).getNextStartedActivity();
            if (intent == null) fail(screen.getSimpleName() + " was not started");
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(screen.getName()));
        from.pause();
        ActivityController<T> to = Robolectric.buildActivity(screen, intent).setup();
        from.stop();
        AppHarness.run(100);
        return to;
    }

    /** Leaves `from` (Up, or a pick that finished it) for `to` below it. */
    static void back(ActivityController<? extends Activity> from, ActivityController<? extends Activity> to) {
        from.pause();
        to.restart().resume();
        from.stop().destroy();
        AppHarness.run(100);
    }

    /** The list laid out tall enough that every row is bound. */
    static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(30000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 30000);
        return list;
    }

    static RecyclerView.ViewHolder holder(Activity screen, int position) {
        RecyclerView.ViewHolder holder = list(screen).findViewHolderForAdapterPosition(position);
        assertNotNull("row " + position, holder);
        return holder;
    }

    @SuppressWarnings("unchecked")
    static <V extends View> V row(Activity screen, int position) {
        return (V) holder(screen, position).itemView;
    }

    /** The first row whose title is `title`. */
    @SuppressWarnings("unchecked")
    static <V extends View> V row(Activity screen, String title) {
        RecyclerView list = list(screen);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View cell = list.findViewHolderForAdapterPosition(i).itemView;
            if (cell instanceof LabelAndTickCell && ((LabelAndTickCell) cell).getTitle().equals(title)) return (V) cell;
        }
        throw new AssertionError("no row " + title);
    }

    /** Types into the text field of the dialog a tap opened, and presses Done. */
    static void type(EditText field, String text) {
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        AppHarness.run(50);
    }

    private static void touch(Activity screen, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        list(screen).dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        AppHarness.run(20);
    }

    /** Holds the row's reorder handle and drags it onto row `to`. */
    static void drag(Activity screen, int from, int to) {
        LabelAndImageCell cell = row(screen, from);
        float x = cell.getLeft() + cell.getImageView().getLeft() + cell.getImageView().getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        touch(screen, MotionEvent.ACTION_DOWN, x, y);
        for (int i = from; i != to; i += Integer.signum(to - from)) {
            for (int step = 1; step <= 4; step++) {
                touch(screen, MotionEvent.ACTION_MOVE, x, y += Integer.signum(to - from) * cell.getHeight() / 4f);
            }
        }
        touch(screen, MotionEvent.ACTION_UP, x, y);
        AppHarness.run(1000);
    }

    /** Swipes the row off to the right. */
    static void swipe(Activity screen, int position) {
        View cell = row(screen, position);
        float x = cell.getWidth() * 0.2f, y = cell.getTop() + cell.getHeight() / 2f;
        touch(screen, MotionEvent.ACTION_DOWN, x, y);
        for (int step = 1; step <= 8; step++) touch(screen, MotionEvent.ACTION_MOVE, x + step * cell.getWidth() * 0.1f, y);
        touch(screen, MotionEvent.ACTION_UP, x + cell.getWidth() * 0.8f, y);
        AppHarness.run(1000);
    }
}
