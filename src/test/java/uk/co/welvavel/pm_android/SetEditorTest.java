/*
 * Drives the set editor opened from the main screen's Edit button, as a user would, and checks the
 * session it leaves behind. The first test turns the basic metronome into a set, names it and sets
 * its repetitions. It adds, reorders and removes tunes, adds an intro, returns and plays, then
 * counts the bars the session notes hold. The second test shows that leaving the editor unchanged
 * applies nothing. It also shows that a set takes only one intro, that a tune cannot be dragged
 * above the intro, and that the last tune cannot be swiped away.
 */
package uk.co.welvavel.pm_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static uk.co.welvavel.pm_android.EditorScreens.drag;
import static uk.co.welvavel.pm_android.EditorScreens.open;
import static uk.co.welvavel.pm_android.EditorScreens.back;
import static uk.co.welvavel.pm_android.EditorScreens.row;
import static uk.co.welvavel.pm_android.EditorScreens.swipe;
import static uk.co.welvavel.pm_android.EditorScreens.type;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import uk.co.welvavel.common.ButtonDialogView;
import uk.co.welvavel.common.cells.IntEntryCell;
import uk.co.welvavel.common.cells.StringEntryCell;

/** J13: the set editor the Edit button opens, and the main screen playing its result. */
@RunWith(RobolectricTestRunner.class)
public class SetEditorTest {

    /**
     * Picks an intro option by touching its dialog, assuming five options in equal bands from the
     * top; option 1 touches 1.5/5, that is 30 % down, and option 4 touches 90 % down.
     */
    private static void chooseIntro(EditSetAdapter adapter, int option) {
        // Lets the intro dialog appear and lay out before its size is read.
        AppHarness.run(50);
        ButtonDialogView buttons = adapter.getIntroDialog().getButtonDialogView();
        float x = buttons.getWidth() / 2f, y = buttons.getHeight() * (option + 0.5f) / 5f;
        buttons.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        buttons.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        // Lets the chosen intro be added before the caller reads the set.
        AppHarness.run(50);
    }

    @Test
    public void editedSetPlaysOnTheMainScreenAfterReturn() throws InterruptedException {
        AppHarness app = new AppHarness();
        MetronomeViewGroup mainScreen = app.main.get().mMetronomeViewGroup;
        mainScreen.buttonPanelView.getEditButton$main().performClick();
        ActivityController<EditSessionActivity> editor = open(app.main, EditSessionActivity.class);
        Activity screen = editor.get();
        EditSetAdapter adapter = (EditSetAdapter) EditorScreens.list(screen).getAdapter();

        row(screen, "CREATE ADVANCED").performClick();      // the basic metronome becomes a set of one tune
        StringEntryCell name = row(screen, "SET NAME");
        name.performClick();
        type(name.getEditDialog().getEditText(), "Competition");
        IntEntryCell repeats = row(screen, "SET REPETITIONS");
        repeats.performClick();
        // Two repetitions make the set play twice, which the bar count and repeat index below rely
        // on.
        type(repeats.getEditDialog().getEditText(), "2");
        row(screen, "ADD TUNE").performClick();
        row(screen, "ADD TUNE").performClick();
        List<MetronomeSession.Tune> tunes = app.appManager().getEditSession().getSet().getTunes();
        // The tune made by CREATE ADVANCED plus the two added gives three tunes.
        MetronomeSession.Tune first = tunes.get(0), second = tunes.get(1), third = tunes.get(2);

        drag(screen, 9, 8);                                  // rows 7-9 are the tunes: the third moves up
        assertEquals(List.of(first, third, second), app.appManager().getEditSession().getSet().getTunes());
        // Swiping row 7, the first tune after the drag, removes the first tune.
        swipe(screen, 7);
        tunes = app.appManager().getEditSession().getSet().getTunes();
        assertEquals(List.of(third, second), tunes);
        row(screen, "ADD INTRO...").performClick();
        chooseIntro(adapter, 1);                              // 2 BARS
        // tunes is the list the session holds, so the intro added since it was read shows at index
        // 0.
        assertEquals("INTRO", tunes.get(0).getName());
        // The editor marks the edit session as changed, so returning applies it.
        assertTrue(app.appManager().getEditSessionDirty());

        back(editor, app.main);
        // After returning, the metronome plays the edited session, which has the new set name.
        MetronomeSession.Session playing = app.appManager().getMetronome().getCurrentSession();
        assertEquals("Competition", playing.getSet().getName());
        // A single down touch on the play button is enough to start playback.
        mainScreen.gaugeView.getPlayButton().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(AppHarness.until(() -> app.appManager().getMetronome().getShouldBePlaying()));

        List<SessionNotes.Bar> bars = app.appManager().getSessionNotes().getBars();
        assertEquals(2 * (2 + 16 + 16), bars.size());        // twice: the intro's 2 bars, two tunes of 2 parts x 8
        assertEquals("Competition", bars.get(0).getSetName());
        assertEquals("intro", bars.get(0).getTuneType());
        // The first repetition fills indices 0 to 33, which is 2 + 16 + 16 = 34 bars, so index 34
        // is the first bar of the second repetition.
        assertEquals(1, bars.get(34).getSetRepeatIndex());
    }

    @Test
    public void anUnchangedEditIsDroppedAndTheIntroStaysSingleAndFirst() throws Exception {
        AppHarness app = new AppHarness();
        AppManager am = app.appManager();
        View edit = app.main.get().mMetronomeViewGroup.buttonPanelView.getEditButton$main();
        edit.performClick();
        back(open(app.main, EditSessionActivity.class), app.main);
        assertNull(am.getEditSession());                        // nothing changed: nothing applied
        assertFalse(am.getSessionModified());

        edit.performClick();
        Activity screen = open(app.main, EditSessionActivity.class).get();
        row(screen, "CREATE ADVANCED").performClick();
        row(screen, "ADD INTRO...").performClick();
        // Option 4 is the fifth and last band of the dialog, which gives the BAND INTRO of eight
        // parts.
        chooseIntro((EditSetAdapter) EditorScreens.list(screen).getAdapter(), 4);
        List<MetronomeSession.Tune> tunes = am.getEditSession().getSet().getTunes();
        MetronomeSession.Tune intro = tunes.get(0), tune = tunes.get(1);
        assertEquals("BAND INTRO", intro.getName());
        assertEquals(8, intro.getParts().size());

        row(screen, "ADD INTRO...").performClick();
        // A second intro is refused with this dialog rather than added.
        assertEquals("INTRO EXISTS", AppHarness.shownDialog(screen).getTitleText());
        // The list checked next still has one intro, so pressing Rhs closes the dialog without
        // adding one.
        AppHarness.press(AppHarness.shownDialog(screen), "Rhs");
        drag(screen, 8, 7);                                       // the tune cannot go above the intro
        assertEquals(List.of(intro, tune), am.getEditSession().getSet().getTunes());
        swipe(screen, 7);                                         // the intro can go
        swipe(screen, 7);                                         // the last tune cannot
        // The two swipes removed only the intro, so the remaining tune stays.
        assertEquals(List.of(tune), am.getEditSession().getSet().getTunes());
    }
}
