/*
 * Checks a ButtonDialog from showMe to the end of a tap. A tap on the dialog's view should report
 * exactly one choice to the callback given to showMe, hide the dialog and detach it from its
 * parent. A second round checks that a callback which calls showMe again gets nothing more, while
 * the callback of the new showing gets the next tap.
 */
package uk.co.welvavel.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import uk.co.welvavel.pm_android.BrawTheme;

@RunWith(RobolectricTestRunner.class)
public class ButtonDialogTest {

    /**
     * Sends a down and then an up at the same point, 10 ms apart, at the horizontal and vertical
     * centre of the view. The test expects this point to land on the middle of the three buttons,
     * index 1.
     */
    private static void tapMiddleRow(ButtonDialogView buttons) {
        float x = buttons.getWidth() / 2f, y = buttons.getHeight() * 0.5f;
        buttons.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        buttons.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tappingAButtonClosesTheDialogWithItsIndex() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ButtonDialog dialog = new ButtonDialog(BrawTheme.getInstance(), activity, activity,
                new ArrayList<>(Arrays.asList("SAVE", "SAVE AS", "DISCARD")));
        List<BrawDialog.ButtonChoice> choices = new ArrayList<>();
        dialog.showMe(choices::add);
        // Runs the work that showMe left on the main looper, so the dialog is in place before it
        // is tapped.
        shadowOf(Looper.getMainLooper()).idle();

        ButtonDialogView buttons = dialog.getButtonDialogView();
        tapMiddleRow(buttons);

        assertEquals(1, buttons.getPressedIndex());
        // The middle button reports ButtonChoice.rhs, and the callback hears it exactly once.
        assertEquals(List.of(BrawDialog.ButtonChoice.rhs), choices);
        assertFalse(dialog.isDialogShown());
        assertNull(dialog.getParent());

        // A callback that shows the dialog again hears nothing itself; the new one hears the next tap.
        List<BrawDialog.ButtonChoice> again = new ArrayList<>();
        dialog.showMe(choice -> dialog.showMe(again::add));
        shadowOf(Looper.getMainLooper()).idle();
        tapMiddleRow(buttons);
        // The dialog shown again from inside the callback is in place before the second tap only
        // after the looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        tapMiddleRow(buttons);
        assertEquals(List.of(BrawDialog.ButtonChoice.rhs), again);
    }
}
