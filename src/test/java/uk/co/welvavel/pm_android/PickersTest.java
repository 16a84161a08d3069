/*
 * Opens each picker from the main screen, changes one setting by tapping a row, switch or slider,
 * and waits until the first bar of the app manager's session notes reflects it. Each test gets its
 * own AppHarness from the field, since JUnit makes a new instance for every test method. Rows are
 * addressed by adapter position, so the numbers depend on each list's layout, headers included.
 */
package uk.co.welvavel.pm_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.welvavel.pm_android.Screens.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import androidx.recyclerview.widget.RecyclerView;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import uk.co.welvavel.common.cells.LabelAndSliderCell;
import uk.co.welvavel.common.cells.LabelAndSwitchCell;
import uk.co.welvavel.common.cells.LabelAndTickCell;

/** Each picker the main screen opens changes the bar that plays, as the engine's notes report it. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {
    private final AppHarness h = new AppHarness();

    /** The bar the engine now plays: a metronome set is one bar repeated. */
    private SessionNotes.Bar bar() {
        // Reads the first bar of the current session notes afresh on each call, so the waits below
        // see updates as the engine applies them.
        return h.appManager().getSessionNotes().getBars().get(0);
    }

    @Test
    public void tuneTypeSetsTheBarsTypeAndMetre() {
        TuneTypePickerActivity picker = open(h, TUNE_TYPE, TuneTypePickerActivity.class);
        // The picker finishes on the tap but the bar's metre changes later, so the numerator is
        // awaited before the type and denominator are checked.
        row(picker, 5).performClick();           // 6/8 MARCH, under the header
        assertTrue(picker.isFinishing());
        until(() -> bar().getTimeSignatureNumerator() == 6);
        assertEquals("march", bar().getTuneType());
        assertEquals(8, bar().getTimeSignatureDenominator());
    }

    @Test
    public void speedLevelScalesTheTempo() {
        double bpm = bar().getBpm();
        LevelActivity picker = open(h, LEVEL, LevelActivity.class);
        row(picker, 1).performClick();           // LEVEL 1
        // Level 1 gives a factor of 0.5, so once it arrives the bpm must be half the one read
        // before the picker opened.
        until(() -> bar().getBpmFactor() == 0.5);
        assertEquals(bpm / 2, bar().getBpm(), 0.01);
    }

    @Test
    public void pulsingSetsTheSwing() {
        double before = bar().getSwing();
        PulsingActivity picker = open(h, PULSING, PulsingActivity.class);
        row(picker, 6).performClick();           // LEVEL 5
        until(() -> bar().getSwing() != before);
        // The raw swing ratio is mapped back to its level rather than compared as a double.
        assertEquals(SwingSetting.Level5, SwingSetting.Companion.fromRatio(bar().getSwing()));
    }

    @Test
    public void rhythmSetsTheBarsRhythm() {
        RhythmActivity picker = open(h, RHYTHM, RhythmActivity.class);
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        RhythmSection section = (RhythmSection) ((SectionedRecyclerViewAdapter) list.getAdapter()).getSection(0);
        // Item 1 of the section sits at row 2, one past the header, since item 0 is none;
        // asserting it differs from the current rhythm first means the wait can only pass on a
        // change.
        MetronomeSession.Rhythm chosen = section.getItems().get(1);    // the first after "none"
        assertNotEquals(chosen.name(), bar().getRhythm());
        row(picker, 2).performClick();
        until(() -> chosen.name().equals(bar().getRhythm()));
    }

    @Test
    public void accentSwitchAccentsThatBeat() {
        assertEquals(false, bar().getAccents().get(1));
        AccentsActivity picker = open(h, ACCENTS, AccentsActivity.class);
        ((LabelAndSwitchCell) row(picker, 2)).getSwitch().performClick();   // Beat 2
        // Unlike the list pickers, flipping a switch leaves the screen open.
        assertTrue(!picker.isFinishing());
        until(() -> bar().getAccents().get(1));
        // The downbeat keeps its accent after beat 2 gains one.
        assertEquals(true, bar().getAccents().get(0));
    }

    @Test
    public void soundSliderAndSoundPackChangeTheBarsSound() {
        SoundActivity sound = open(h, SOUND, SoundActivity.class);
        SeekBar slider = ((LabelAndSliderCell) row(sound, 2)).getSlider();   // MAIN BEAT VOLUME
        drag(slider, 0.25f);
        // A drag to a quarter of the width must bring the main beat volume, indexed by its place
        // in SoundIndex, under 0.5.
        until(() -> bar().getVolumes().get(SoundIndex.mainBeat.ordinal()) < 0.5);

        int before = bar().getSoundSetId();
        SoundSetPickerActivity packs = tapOpen(row(sound, 5), SoundSetPickerActivity.class);
        LabelAndTickCell other = (LabelAndTickCell) row(packs, 1);
        // Row 1 is taken unless it is the pack already playing, in which case row 2 is, so the
        // pick is always a different pack and the wait on the id can end.
        if (other.getTitle().equals(name(before))) other = (LabelAndTickCell) row(packs, 2);
        String chosen = other.getTitle();
        other.performClick();
        until(() -> bar().getSoundSetId() != before);
        assertEquals(chosen, name(bar().getSoundSetId()));
    }

    private String name(int soundSetId) {
        return h.appManager().getSsm().infoForId(soundSetId).getName();
    }

    /** A finger pressed on the slider and drawn to the given fraction of its width. */
    private static void drag(SeekBar slider, float fraction) {
        // The press starts at 90 percent of the width on the vertical middle, moves halfway to the
        // target, then onto it, and lifts there, each event 20 ms after the last, so the slider
        // sees a drag rather than a tap.
        long t = SystemClock.uptimeMillis();
        float y = slider.getHeight() / 2f, from = slider.getWidth() * 0.9f, to = slider.getWidth() * fraction;
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, to, y, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
    }
}
