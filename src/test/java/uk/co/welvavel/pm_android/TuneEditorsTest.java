package uk.co.welvavel.pm_android;

import static org.junit.Assert.assertEquals;
import static uk.co.welvavel.pm_android.EditorScreens.back;
import static uk.co.welvavel.pm_android.EditorScreens.open;
import static uk.co.welvavel.pm_android.EditorScreens.row;
import static uk.co.welvavel.pm_android.EditorScreens.swipe;
import static uk.co.welvavel.pm_android.EditorScreens.type;

import android.view.KeyEvent;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import uk.co.welvavel.common.cells.IntEntryCell;
import uk.co.welvavel.common.cells.LabelAndSliderCell;
import uk.co.welvavel.common.cells.LabelAndSwitchCell;

/** J14: the tune, part and bar editors, each change reaching the engine's notes. */
@RunWith(RobolectricTestRunner.class)
public class TuneEditorsTest {

    private static void enter(IntEntryCell cell, int value) {
        cell.performClick();
        type(cell.getEditDialog().getEditText(), String.valueOf(value));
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
        enter(row(tune.get(), "NUMBER OF PARTS"), 3);
        row(tune.get(), 20).performClick();                      // the first part, below the parts header at 19
        ActivityController<EditPartActivity> part = open(tune, EditPartActivity.class);

        swipe(part.get(), 6);                                    // its last of 4 bars (rows 3-6)
        row(part.get(), 3).performClick();
        ActivityController<EditBarActivity> bar = open(part, EditBarActivity.class);
        ((LabelAndSwitchCell) row(bar.get(), "CUSTOM BAR")).getSwitch().performClick();
        LabelAndSliderCell accentVolume = row(bar.get(), "ACCENT VOLUME");
        accentVolume.getSlider().onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));

        back(bar, part);
        back(part, tune);
        back(tune, set);
        back(set, app.main);
        List<SessionNotes.Bar> bars = app.appManager().getSessionNotes().getBars();
        assertEquals(3 + 4 + 4, bars.size());
        for (SessionNotes.Bar b : bars) {
            assertEquals("reel", b.getTuneType());
            assertEquals(2, b.getTimeSignatureNumerator());
            assertEquals(96.0, b.getBpm(), 1e-9);
        }
        assertEquals(List.of(0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2), bars.stream().map(SessionNotes.Bar::getPartIndex).toList());
        int accentPercent = accentVolume.getSlider().getProgress();    // one step down from 100
        assertEquals(99, accentPercent);
        assertEquals(accentPercent / 100.0, bars.get(0).getVolumes().get(0) / bars.get(1).getVolumes().get(0), 1e-9);
    }
}
