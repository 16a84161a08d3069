/*
 * Drives the set, tune, part and bar editor screens on an AppHarness app through the EditorScreens
 * helpers, tapping rows by label or by position. One test swipes a row away at each level and
 * checks that the row moving into its place opens its editor with the index it now shows. The
 * other edits type, bpm, bars per part and part count, drops one bar and customises a bar's
 * accent. It then backs out to the main screen and checks the bars the AppManager's SessionNotes
 * hold.
 */
package uk.co.welvavel.pm_android;

import static org.junit.Assert.assertEquals;
import static uk.co.welvavel.pm_android.EditorScreens.back;
import static uk.co.welvavel.pm_android.EditorScreens.open;
import static uk.co.welvavel.pm_android.EditorScreens.row;
import static uk.co.welvavel.pm_android.EditorScreens.swipe;
import static uk.co.welvavel.pm_android.EditorScreens.type;

import android.app.Activity;
import android.view.KeyEvent;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import uk.co.welvavel.common.cells.IntEntryCell;
import uk.co.welvavel.common.cells.LabelAndSliderCell;
import uk.co.welvavel.common.cells.LabelAndSwitchCell;

/** J14: the tune, part and bar editors, each change reaching the engine's notes. */
@RunWith(RobolectricTestRunner.class)
public class TuneEditorsTest {

    /**
     * Clicks the cell so it opens its edit dialog, then types the number as decimal text into that
     * dialog's field.
     */
    private static void enter(IntEntryCell cell, int value) {
        cell.performClick();
        type(cell.getEditDialog().getEditText(), String.valueOf(value));
    }

    /** Swipes row `position` away, taps the row that takes its place, and checks the index that the screen it opens is given. */
    private static <T extends Activity> ActivityController<T> swipeThenOpen(ActivityController<? extends Activity> from, int position, Class<T> screen, String indexName, int index) {
        // After the swipe, the row at the same position shows the item that followed the removed
        // one, so its index equals the removed row's. For example, swiping tune row 8 (index 1)
        // leaves row 8 showing the former third tune, now index 1. A missing extra reads as -1 and
        // fails the assert, whose message is the extra's name.
        swipe(from.get(), position);
        row(from.get(), position).performClick();
        ActivityController<T> to = open(from, screen);
        assertEquals(indexName, index, to.get().getIntent().getIntExtra(indexName, -1));
        return to;
    }

    @Test
    @Config(qualifiers = "h3000dp")                             // every row on the screen, so none is bound anew off it
    public void rowsBelowASwipedRowOpenTheTunePartAndBarTheyShow() {
        AppHarness app = new AppHarness();
        app.main.get().mMetronomeViewGroup.buttonPanelView.getEditButton$main().performClick();
        ActivityController<EditSessionActivity> set = open(app.main, EditSessionActivity.class);
        row(set.get(), "CREATE ADVANCED").performClick();
        row(set.get(), "ADD TUNE").performClick();
        row(set.get(), "ADD TUNE").performClick();              // tunes at rows 7-9
        ActivityController<EditTuneActivity> tune = swipeThenOpen(set, 8, EditTuneActivity.class, "tuneIndex", 1);
        // Three parts put the part rows at 20-22, so swiping 21 and tapping it again expects
        // partIndex 1.
        enter(row(tune.get(), "NUMBER OF PARTS"), 3);           // parts at rows 20-22
        ActivityController<EditPartActivity> part = swipeThenOpen(tune, 21, EditPartActivity.class, "partIndex", 1);
        // Bars start at row 3, so row 4 holds bar index 1 both before and after the swipe.
        swipeThenOpen(part, 4, EditBarActivity.class, "barIndex", 1);   // bars from row 3
    }

    @Test
    public void tunePartAndBarEditsReachTheEnginesNotes() {
        AppHarness app = new AppHarness();
        app.main.get().mMetronomeViewGroup.buttonPanelView.getEditButton$main().performClick();
        ActivityController<EditSessionActivity> set = open(app.main, EditSessionActivity.class);
        row(set.get(), "CREATE ADVANCED").performClick();
        row(set.get(), 7).performClick();                       // the tune
        ActivityController<EditTuneActivity> tune = open(set, EditTuneActivity.class);

        row(tune.get(), "TYPE").performClick();
        ActivityController<EditTuneTypeActivity> types = open(tune, EditTuneTypeActivity.class);
        row(types.get(), "REEL").performClick();
        back(types, tune);
        enter(row(tune.get(), "BPM"), 96);
        enter(row(tune.get(), "BARS PER PART"), 4);
        // Four bars in each of three parts make 12 bars; the swipe below removes one from the
        // first part, giving the 3 + 4 + 4 that is asserted.
        enter(row(tune.get(), "NUMBER OF PARTS"), 3);
        row(tune.get(), 20).performClick();                      // the first part, below the parts header at 19
        ActivityController<EditPartActivity> part = open(tune, EditPartActivity.class);

        swipe(part.get(), 6);                                    // its last of 4 bars (rows 3-6)
        // Row 3 is the first part's first bar, the one whose accent volume is changed below.
        row(part.get(), 3).performClick();
        ActivityController<EditBarActivity> bar = open(part, EditBarActivity.class);
        ((LabelAndSwitchCell) row(bar.get(), "CUSTOM BAR")).getSwitch().performClick();
        LabelAndSliderCell accentVolume = row(bar.get(), "ACCENT VOLUME");
        // A single DPAD_LEFT press moves the slider down by one key step.
        accentVolume.getSlider().onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));

        back(bar, part);
        back(part, tune);
        back(tune, set);
        back(set, app.main);
        // The engine's bars are read only after every editor has been closed, in the reverse of
        // the order the screens were opened.
        List<SessionNotes.Bar> bars = app.appManager().getSessionNotes().getBars();
        assertEquals(3 + 4 + 4, bars.size());
        for (SessionNotes.Bar b : bars) {
            assertEquals("reel", b.getTuneType());
            assertEquals(2, b.getTimeSignatureNumerator());
            assertEquals(96.0, b.getBpm(), 1e-9);
        }
        // Part indexes come out as 0 three times, then 1 and 2 four times each, which shows the
        // dropped bar came from part 0.
        assertEquals(List.of(0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2), bars.stream().map(SessionNotes.Bar::getPartIndex).toList());
        int accentPercent = accentVolume.getSlider().getProgress();    // one step down from 100
        assertEquals(99, accentPercent);
        // Bar 0 is the custom bar and bar 1 is not, so the ratio of their first volumes must be 99
        // / 100 = 0.99.
        assertEquals(accentPercent / 100.0, bars.get(0).getVolumes().get(0) / bars.get(1).getVolumes().get(0), 1e-9);
    }
}
