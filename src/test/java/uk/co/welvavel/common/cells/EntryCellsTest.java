/*
 * Tests the integer and decimal entry cells through their edit dialogs. Each round clicks the cell
 * to open the dialog, types into the first EditText found in it and presses Done. The test then
 * checks the cell's value, its shown text and its change listener against the cell's minimum and
 * maximum. Values outside the bounds, and text that is not a number, come back clamped.
 */
package uk.co.welvavel.common.cells;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import uk.co.welvavel.pm_android.BrawTheme;

@RunWith(RobolectricTestRunner.class)
public class EntryCellsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Measures the cell at exactly 400 by 400 in both directions before it is clicked.
     */
    private static void measure(View cell) {
        int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        cell.measure(spec, spec);
    }

    /**
     * Depth-first search that returns the first EditText in the tree, or null if the tree has
     * none.
     */
    private static EditText editTextIn(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editTextIn(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Opens the cell's dialog, types the text and presses Done. */
    private static void enter(View cell, View dialog, String text) {
        // The click opens the dialog, and Done commits the text; the dialog is looked up again in
        // each round.
        cell.performClick();
        EditText editText = editTextIn(dialog);
        editText.setText(text);
        editText.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void intEntryKeepsTheEnteredValueWithinTheCellsBounds() {
        IntEntryCell cell = new IntEntryCell(BrawTheme.getInstance(), activity, activity);
        cell.setTitle("TUNE REPETITIONS");
        cell.setMinValue(1);
        cell.setMaxValue(10);
        cell.setValue(3);
        List<Integer> told = new ArrayList<>();
        cell.setOnValueChangedListener(told::add);
        measure(cell);

        enter(cell, cell.getEditDialog(), "7");
        assertEquals(7, cell.getValue());
        assertEquals("7", cell.getValueText());
        assertEquals("TUNE REPETITIONS", cell.getEditDialog().getTitleText());
        assertFalse(cell.getEditDialog().isDialogShown());

        // 250 is above the maximum of 10, so the cell keeps 10.
        enter(cell, cell.getEditDialog(), "250");
        assertEquals(10, cell.getValue());
        enter(cell, cell.getEditDialog(), "-");        // not a number: the minimum
        assertEquals(1, cell.getValue());
        assertEquals("1", cell.getValueText());
        // The listener hears each committed value after clamping, including those from the
        // out-of-range entry and the non-number.
        assertEquals(List.of(7, 10, 1), told);
    }

    @Test
    public void floatEntryShowsTheClampedValueItsDialogReturns() {
        FloatEntryCell cell = new FloatEntryCell(BrawTheme.getInstance(), activity, activity);
        cell.setMinValue(0f);
        cell.setMaxValue(1f);
        cell.setValue(0.5f);
        List<Float> told = new ArrayList<>();
        cell.setOnValueChangedListener(told::add);
        measure(cell);

        cell.performClick();
        assertTrue(cell.getEditDialog().isDialogShown());
        // The dialog opens with the current value formatted for the default locale. The test
        // formats with NumberFormat too, so the check passes in any locale.
        assertEquals(NumberFormat.getInstance().format(0.5), editTextIn(cell.getEditDialog()).getText().toString());
        editTextIn(cell.getEditDialog()).setText(NumberFormat.getInstance().format(0.3));
        editTextIn(cell.getEditDialog()).onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(0.3f, cell.getValue(), 1e-6);
        assertEquals(NumberFormat.getInstance().format(0.3), cell.getValueText());

        enter(cell, cell.getEditDialog(), "7");
        // 7 is above the maximum of 1 and is clamped exactly to 1, with zero tolerance.
        assertEquals(1f, cell.getValue(), 0f);
        assertEquals(List.of(0.3f, 1f), told);
    }
}
