/*
 * Robolectric test that walks from the main screen's edit button through the set, tune, part and
 * bar editors to one bar of a new advanced set. It makes that bar custom and sets each of its
 * detail editors through pick. Each step opens the screen the last tap started, and back returns
 * to the screen below it. The assertions then read the edit session directly: the second bar must
 * hold every choice, while the first bar and the tune's own details keep theirs.
 */
package uk.co.welvavel.pm_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static uk.co.welvavel.pm_android.EditorScreens.back;
import static uk.co.welvavel.pm_android.EditorScreens.open;
import static uk.co.welvavel.pm_android.EditorScreens.row;

import android.app.Activity;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import uk.co.welvavel.common.cells.LabelAndSwitchCell;

/** J15: the type, pulsing, rhythm, accents and sound pack editors write into the bar they were opened for. */
@RunWith(RobolectricTestRunner.class)
public class DetailEditorsTest {

    /** From the bar editor: taps the row, picks `choice` in the editor it opens, and comes back. */
    private static void pick(ActivityController<EditBarActivity> bar, String rowTitle, Class<? extends Activity> editor, String choice) {
        row(bar.get(), rowTitle).performClick();
        // open fails the test if the tap did not start this editor.
        ActivityController<? extends Activity> detail = open(bar, editor);
        row(detail.get(), choice).performClick();
        // Returning to the bar editor means the next pick's row tap lands on a live screen.
        back(detail, bar);
    }

    @Test
    public void detailEditorsWriteIntoTheCustomBar() {
        AppHarness app = new AppHarness();
        app.main.get().mMetronomeViewGroup.buttonPanelView.getEditButton$main().performClick();
        ActivityController<EditSessionActivity> set = open(app.main, EditSessionActivity.class);
        row(set.get(), "CREATE ADVANCED").performClick();
        // After CREATE ADVANCED, row 7 of the set editor opens the tune editor, and row 20 of that
        // opens the part editor.
        row(set.get(), 7).performClick();
        ActivityController<EditTuneActivity> tune = open(set, EditTuneActivity.class);
        row(tune.get(), 20).performClick();
        ActivityController<EditPartActivity> part = open(tune, EditPartActivity.class);
        row(part.get(), 4).performClick();                        // the second of the part's 8 bars
        ActivityController<EditBarActivity> bar = open(part, EditBarActivity.class);
        ((LabelAndSwitchCell) row(bar.get(), "CUSTOM BAR")).getSwitch().performClick();

        pick(bar, "TYPE", EditTuneTypeActivity.class, "2/4 MARCH");
        pick(bar, "RHYTHM", EditRhythmActivity.class, "TWO EIGHTHS");
        pick(bar, "PULSING", EditPulsingActivity.class, "LEVEL 3");
        pick(bar, "SOUND PACK", EditSoundsActivity.class, "High");
        row(bar.get(), "ACCENTS").performClick();
        ActivityController<EditAccentsActivity> accents = open(bar, EditAccentsActivity.class);
        ((LabelAndSwitchCell) row(accents.get(), "Beat 2")).getSwitch().performClick();
        back(accents, bar);

        // Tune 0, part 0, bar 1 is the bar opened from the part editor's row 4.
        MetronomeSession.Tune edited = app.appManager().getEditSession().getSet().getTunes().get(0);
        MetronomeSession.BarDetails details = edited.getParts().get(0).getBars().get(1).getCustomDetails();
        assertEquals(MetronomeSession.TuneType.march, details.getTuneType());
        assertEquals(TimeSignature.ts_2_4, details.timeSignature());
        assertEquals(MetronomeSession.Rhythm.twoEighths, details.getRhythm());
        // LEVEL 3 pulsing is stored as the swing value and compared exactly with
        // SwingSetting.Level3's ratio.
        assertEquals(SwingSetting.Level3.ratio(), details.getSwing(), 0);
        // Only Beat 2 was toggled, so the second of the five entries is the one this tap set.
        assertEquals(List.of(true, true, false, false, false), details.getAccents());
        // The High sound pack is stored as id 1, while the tune's own details keep id 0.
        assertEquals(1, details.getSoundSetId());
        assertFalse(edited.getParts().get(0).getBars().get(0).isCustom());
        assertEquals(TimeSignature.ts_4_4, edited.getBarDetails().timeSignature());   // the tune's own details stay
        assertEquals(0, edited.getBarDetails().getSoundSetId());
    }
}
