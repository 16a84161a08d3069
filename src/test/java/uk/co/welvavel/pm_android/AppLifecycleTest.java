/*
 * Robolectric tests of what survives the app stopping and starting, and of features that span
 * accounts or time: the autosave of a modified set, a set shared by one account showing up for
 * another, and the 180 s free-play limit for a locked user. Each test builds an AppHarness in h.
 * tearDown signs out of the app's Firebase app and then stops it, so every test leaves no user and
 * no running service behind. Helpers tap views with raw touch events, find the shown dialog of a
 * given type, and run Room writes off the main thread.
 */
package uk.co.welvavel.pm_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import uk.co.welvavel.common.BrawDialog;
import uk.co.welvavel.common.MessageDialog;
import uk.co.welvavel.common.TextEntryDialog;
import uk.co.welvavel.common.iab.v2.localdb.EntitlementsDao;
import uk.co.welvavel.common.iab.v2.localdb.FullUnlock;
import uk.co.welvavel.common.iab.v2.localdb.LocalBillingDb;

@RunWith(RobolectricTestRunner.class)
public class AppLifecycleTest {
    /**
     * Reassigned when a test restarts the app, so tearDown stops whichever harness is current.
     */
    private AppHarness h;

    @After
    public void tearDown() {
        FirebaseAuth.getInstance(h.appManager().getBam().getBrawCloudApp()).signOut();
        stop(h);
    }

    /** Android's order on leaving: the screen stops (and stops the idle service), then the service goes. */
    private static void stop(AppHarness app) {
        // The activity goes through pause, stop and destroy before stopAll destroys the services;
        // run(100) then drains the work that teardown posted to the main looper.
        app.main.pause().stop().destroy();
        AppHarness.stopAll();
        AppHarness.run(100);
    }

    /** Signs up a new account; the app reloads it on the auth change and finds it verified. */
    private static void signUp(AppHarness app, String email) {
        FirebaseAuth.getInstance(app.appManager().getBam().getBrawCloudApp()).createUserWithEmailAndPassword(email, "chanter");
        // 500 ms of looper time covers both the sign-in and the later reload that finds the
        // account verified; the assertion fails if either has not happened.
        AppHarness.run(500);
        assertTrue(app.appManager().getBam().currentUser().isActive$main());
    }

    private static void tap(View view) {
        // A down at time 0 and an up at 50 ms, both at (1,1) inside the view, go through the
        // view's touch handling, which performClick would bypass.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static <T> T shown(AppHarness app, Class<T> type) {
        ViewGroup root = (ViewGroup) app.main.get().getWindow().getDecorView().getRootView();
        // Walks the decor root's children from last to first, so the topmost shown dialog of that
        // type wins; a child of the type that is not shown is passed over.
        for (int i = root.getChildCount() - 1; i >= 0; i--) {
            View child = root.getChildAt(i);
            if (type.isInstance(child) && ((BrawDialog) child).isDialogShown()) {
                return type.cast(child);
            }
        }
        return null;
    }

    private static void offMain(Runnable write) throws InterruptedException {
        // join makes the write finish before the caller continues, so later polls can see it.
        Thread thread = new Thread(write);
        thread.start();
        thread.join();
    }

    @Test
    public void modifiedSetIsAutosavedOnDestroyAndRestoredOnTheNextStart() {
        h = new AppHarness();
        signUp(h, "autosave.piper@example.com");
        MetronomeViewGroup screen = h.main.get().getMMetronomeViewGroup$main();
        double bpm = screen.getSliderBpm();
        // One plus tap raises the tempo by 1 bpm and marks the session modified; the 500 ms lets
        // that reach AppManager.
        screen.plusButton.performClick();
        AppHarness.run(500);
        assertTrue(h.appManager().getSessionModified());

        // Stopping and rebuilding the harness stands for the app leaving and starting again, so
        // the new AppManager must find the change autosaved.
        stop(h);
        h = new AppHarness();
        AppManager am = h.appManager();
        assertTrue(am.getSessionModified());
        assertEquals("Metronome", am.getCurrentSessionName());
        MetronomeSession.Tune restored = am.getMetronome().getCurrentSession().getSet().getTunes().get(0);
        // The stored tempo is the bar's bpm times the tune's factor. For example, a slider at 80
        // bpm before the tap should restore 81, within 0.01.
        assertEquals(bpm + 1, restored.getBarDetails().getBpm() * restored.getBpmFactor(), 0.01);
    }

    @Test
    public void setSharedByOneAccountReachesTheOtherAccountsListing() throws InterruptedException {
        h = new AppHarness();
        AppManager am = h.appManager();
        signUp(h, "sharing.piper@example.com");
        EntitlementsDao dao = LocalBillingDb.Companion.getInstance(h.app).entitlementsDao();
        // Inserting FullUnlock into the billing database unlocks the app. The finally block
        // removes it even if an assertion fails, so later tests start locked.
        offMain(() -> dao.insert(new FullUnlock(true)));
        try {
            // Polls up to 500 times, each round 20 ms of real sleep and 10 ms of looper time, for
            // the unlock to reach AppManager.
            for (int i = 0; i < 500 && !am.isUnlocked(); i++) {
                Thread.sleep(20);
                AppHarness.run(10);
            }
            // The set editor shares the set; back on the main screen the edit applies, then Save.
            h.main.get().editButtonPressed$main();
            MetronomeSession.Headers headers = am.getEditSession().getHeaders();
            headers.setShared(true);
            // This address differs from the later account's only in letter case, yet the test
            // expects the shared listing to reach that account.
            headers.getSharedWith().add("Band.Member@example.com");
            am.setEditSessionDirty(true);
            // Pausing and resuming brings the main screen back as it would be after the editor
            // closes, which is when the edit applies.
            h.main.pause().resume();
            AppHarness.run(100);
            tap(h.main.get().getMMetronomeViewGroup$main().buttonPanelView.getSaveButton$main());
            TextEntryDialog save = shown(h, TextEntryDialog.class);
            assertNotNull(save);
            save.getEditText().setText("Band Set");
            // Done in the name field submits the save dialog, as the keyboard's action key would.
            save.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
            AppHarness.run(500);
        } finally {
            offMain(() -> dao.delete(new FullUnlock(true)));
        }

        // Signing out and signing up a second account in the same app means the listings read next
        // belong to band.member.
        FirebaseAuth.getInstance(am.getBam().getBrawCloudApp()).signOut();
        AppHarness.run(500);
        signUp(h, "band.member@example.com");
        List<SessionFileManager.SessionListing> shared = new ArrayList<>();
        for (SessionFileManager.SessionListing listing : am.getSfm().getNormalListings()) {
            if (listing.getCategory() == SessionFileManager.SessionCategory.isShared) {
                shared.add(listing);
            }
        }
        // Exactly one shared listing, named Band Set and owned by the first account, shows the
        // share reached the invited account.
        assertEquals(1, shared.size());
        assertEquals("Band Set", shared.get(0).getSession().getSet().getName());
        assertEquals("sharing.piper@example.com", shared.get(0).getSession().getHeaders().getOwnerEmail());
    }

    // A phone's screen: on Robolectric's default 320x470 dp one the upgrade message never fits, as
    // its legacy text measure does not shrink with the text size the dialog steps down.
    @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    @Test
    public void freePlayStopsALockedUserAfter180sAndOffersTheUpgrade() throws InterruptedException {
        h = new AppHarness();
        AppManager am = h.appManager();
        List<String> told = new ArrayList<>();
        // Collects every action sent on premiumPlayLimitBreachedNotification, so the test can
        // check it arrives once and only after the limit.
        LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                told.add(intent.getAction());
            }
        }, new IntentFilter("premiumPlayLimitBreachedNotification"));
        assertFalse(am.isUnlocked());

        tap(h.main.get().getMMetronomeViewGroup$main().gaugeView.getPlayButton());
        // Polls until the player reports actively playing; its own threads need real time as well
        // as looper time.
        for (int i = 0; i < 500 && !am.getMetronome().getActivelyPlaying(); i++) {
            Thread.sleep(10);
            AppHarness.run(10);
        }
        // A further second of play must neither stop the player nor send the notification.
        AppHarness.run(1000);
        assertTrue(am.getMetronome().getShouldBePlaying());
        assertTrue(told.isEmpty());

        // Three minutes pass.
        am.getMetronome().setPlayStartTime_s(am.getMetronome().getPlayStartTime_s() - 180);
        // Moving the recorded start 180 s back makes the play look 3 minutes long without waiting;
        // the loop then waits for the player to notice and notify.
        for (int i = 0; i < 500 && told.isEmpty(); i++) {
            Thread.sleep(10);
            AppHarness.run(10);
        }
        // Equality with a one-item list shows the notification was sent exactly once.
        assertEquals(List.of("premiumPlayLimitBreachedNotification"), told);
        assertFalse(am.getMetronome().getShouldBePlaying());
        MessageDialog upgrade = shown(h, MessageDialog.class);
        assertNotNull(upgrade);
        assertEquals("Are you ready to take your piping to the next level?", upgrade.getTitleText());
    }
}
