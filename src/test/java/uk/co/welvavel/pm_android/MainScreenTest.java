/*
 * Robolectric tests of the main metronome screen, each on a fresh AppHarness: play and stop with
 * the foreground notification, tempo from plus, minus, slider and taps, the BASIC and ADVANCED
 * switch with its unsaved-changes prompt, and saving gated on the unlock and an active account.
 * The player runs on its own threads, so results are awaited with AppHarness.until instead of
 * being checked straight after a tap. Touches go through dispatchTouchEvent so each view's touch
 * handling runs, and billing database writes go through offMain.
 */
package uk.co.welvavel.pm_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import com.google.firebase.auth.FirebaseAuth;
import java.io.File;
import uk.co.welvavel.common.BrawDialog;
import uk.co.welvavel.common.TextEntryDialog;
import uk.co.welvavel.common.iab.v2.localdb.EntitlementsDao;
import uk.co.welvavel.common.iab.v2.localdb.FullUnlock;
import uk.co.welvavel.common.iab.v2.localdb.LocalBillingDb;
import android.view.MotionEvent;
import android.view.View;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        // Down and up come at the same instant at (1,1), inside the view's bounds.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static double playingBpm(AppManager am) {
        // Reads the tempo of the first bar of the session notes, the figure these tests compare
        // after each tempo change.
        return am.getSessionNotes().getBars().get(0).getBpm();
    }

    @Test
    public void playButtonPlaysAndStops() throws Exception {
        AppHarness h = new AppHarness();
        AppManager am = h.appManager();
        MetronomeViewGroup view = h.main.get().mMetronomeViewGroup;
        assertEquals("Metronome", view.gaugeView.getSessionText());

        touch(view.gaugeView.getPlayButton());
        // The player must both be told to play and have moved past frame 0, so a play that never
        // starts fails here.
        assertTrue(AppHarness.until(() -> am.getMetronome().getShouldBePlaying() && am.getCurrentFrame() > 0));
        // Playing puts the service in the foreground with a notification; stopping must take it
        // out again.
        assertTrue(AppHarness.until(() -> shadowOf(h.service.get()).getLastForegroundNotification() != null));
        assertEquals("LEVEL 5", view.buttonPanelView.getLevelButton$main().getTitle());

        touch(view.gaugeView.getPlayButton());
        assertTrue(AppHarness.until(() -> shadowOf(h.service.get()).isForegroundStopped()));
        assertFalse(am.getMetronome().getShouldBePlaying());
    }

    @Test
    public void tempoFollowsPlusMinusSliderAndTaps() throws Exception {
        AppHarness h = new AppHarness();
        AppManager am = h.appManager();
        MetronomeViewGroup view = h.main.get().mMetronomeViewGroup;
        // Waits for a current bar, so playingBpm has a bar to read.
        AppHarness.until(() -> am.getCurrentBar() != null);
        double bpm = playingBpm(am);

        view.plusButton.performClick();
        // Exact equality works because each plus or minus step is a whole bpm: one plus then two
        // minus leaves bpm - 1.
        assertTrue(AppHarness.until(() -> playingBpm(am) == bpm + 1));
        view.minusButton.performClick();
        view.minusButton.performClick();
        assertTrue(AppHarness.until(() -> playingBpm(am) == bpm - 1));
        assertTrue(am.getSessionModified());

        // The position is a fraction of the 20-300 range, so 120 bpm is (120 - 20) / 280, about
        // 0.357.
        view.slider.setPosition((120f - 20f) / 280f);   // a drag to 120 bpm on the 20-300 slider
        assertTrue(AppHarness.until(() -> Math.abs(playingBpm(am) - 120) < 0.01));

        for (int i = 0; i < 3; i++) {                    // three taps 0.4 s apart: 150 bpm
            if (i > 0) Thread.sleep(400);
            touch(view.gaugeView.getTapButton());
        }
        // The taps are timed by real sleeps, so the measured interval varies; 8 bpm of slack
        // allows for that.
        assertTrue(AppHarness.until(() -> Math.abs(playingBpm(am) - 150) < 8));
    }

    private static void offMain(Runnable write) throws InterruptedException {
        Thread thread = new Thread(write);                 // Room refuses the main thread
        thread.start();
        thread.join();
    }

    private static void tap(View v, float xFraction) {
        long t = SystemClock.uptimeMillis();
        // x is a fraction of the width, so 0.25 lands on the left half of the mode button and 0.75
        // on the right; y is the vertical middle.
        float x = v.getWidth() * xFraction, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        AppHarness.run(10);
    }

    @Test
    public void basicAndAdvancedSwitchWithTheDiscardPrompt() throws Exception {
        AppHarness h = new AppHarness();
        AppManager am = h.appManager();
        MainActivity main = h.main.get();
        ModeButton mode = main.mMetronomeViewGroup.modeButton;
        tap(mode, 0.75f);                                  // ADVANCED from a metronome set: pick a set
        // From a metronome set, ADVANCED first needs a set, so the tap starts the sessions listing
        // instead of switching.
        assertEquals(SessionsListingActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        SessionFileManager.SessionId tunes = new SessionFileManager.SessionId("march_strathspey.json", SessionFileManager.SessionCategory.isDefault);
        // Loading the default march and strathspey set directly stands for the pick; a non-empty
        // tune name shows it has taken over.
        am.loadSession(tunes, true);
        assertTrue(AppHarness.until(() -> am.getCurrentBar() != null && !am.getCurrentBar().getTuneName().isEmpty()));
        assertEquals(ModeButton.StateSetting.advanced, mode.getState());
        main.mMetronomeViewGroup.plusButton.performClick();
        assertTrue(AppHarness.until(am::getSessionModified));

        Screens.forgetStarted();
        // Asking for a new set while changes are pending shows a prompt first, which Lhs cancels.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("addNewSetNotification"));
        AppHarness.run(10);
        AppHarness.press(AppHarness.shownDialog(main), "Lhs");    // a new set with changes: asks, and is cancelled

        tap(mode, 0.25f);                                  // BASIC with changes: asks first
        BrawDialog prompt = AppHarness.shownDialog(main);
        assertEquals(main.getString(R.string.unsaved_changes), prompt.getTitleText());
        // Rhs on the prompt discards the changes and switches to the metronome set.
        AppHarness.press(prompt, "Rhs");
        assertTrue(AppHarness.until(() -> am.isAMetronomeSet()));
        assertNull(shadowOf(main).getNextStartedActivity());   // no editor for the cancelled new set
        assertEquals("Metronome", am.getCurrentSessionName());
        assertEquals(ModeButton.StateSetting.basic, mode.getState());

        tap(mode, 0.75f);                                  // back to the set it came from, unmodified
        assertTrue(AppHarness.until(() -> !am.isAMetronomeSet()));
        // The set's name shows the app returned to the set it left.
        assertEquals("March and Strathspey", am.getCurrentSessionName());
    }

    @Test
    public void saveNeedsTheUnlockAndAnActiveAccount() throws Exception {
        AppHarness h = new AppHarness();
        AppManager am = h.appManager();
        MainActivity main = h.main.get();
        View save = main.mMetronomeViewGroup.buttonPanelView.getSaveButton$main();
        assertFalse(am.isUnlocked());
        save.performClick();                               // locked: the upgrade is offered
        String title = AppHarness.shownDialog(main).getTitleText();
        assertTrue(title, title.startsWith("Are you ready"));
        // Lhs dismisses the upgrade offer, so the next shownDialog finds the save dialog.
        AppHarness.press(AppHarness.shownDialog(main), "Lhs");

        EntitlementsDao dao = LocalBillingDb.Companion.getInstance(h.app).entitlementsDao();
        offMain(() -> dao.insert(new FullUnlock(true)));   // the unlock, by test code alone
        try {
            assertTrue(AppHarness.until(am::isUnlocked));
            save.performClick();
            TextEntryDialog dialog = (TextEntryDialog) AppHarness.shownDialog(main);
            dialog.getEditText().setText("Practice");
            AppHarness.press(dialog, "Rhs");               // signed out: nothing is saved
            assertFalse(am.getSfm().doesFileExist("Practice", SessionFileManager.SessionCategory.isUser));

            FirebaseAuth auth = FirebaseAuth.getInstance(am.getBam().getBrawCloudApp());
            auth.createUserWithEmailAndPassword("saver@example.com", "chanter");
            // Creating an account and waiting until it is active meets the save's second
            // requirement.
            assertTrue(AppHarness.until(() -> am.getBam().currentUser().isActive$main()));
            save.performClick();
            dialog = (TextEntryDialog) AppHarness.shownDialog(main);
            dialog.getEditText().setText("Practice");
            AppHarness.press(dialog, "Rhs");
            assertTrue(am.getSfm().doesFileExist("Practice", SessionFileManager.SessionCategory.isUser));
            // A successful save clears the modified flag.
            assertFalse(am.getSessionModified());
            boolean listed = false;
            for (SessionFileManager.SessionListing l : am.getSfm().getNormalListings()) {
                // The check needs a user listing named Practice whose file is present on disk, not
                // just a name in the list.
                listed |= l.getCategory() == SessionFileManager.SessionCategory.isUser && l.getSession().getSet().getName().equals("Practice")
                        && new File(l.getFileUrl()).exists();
            }
            assertTrue(listed);
            // Signed out here because this class has no @After.
            auth.signOut();
        } finally {
            offMain(() -> dao.delete(new FullUnlock(true)));
            // Waits for the relock within until's bound of 200 rounds, each 50 ms of looper time
            // and 50 ms of sleep; the result is not asserted.
            AppHarness.until(() -> !am.isUnlocked());    // the app-wide unlock cache is locked again
        }
    }
}
