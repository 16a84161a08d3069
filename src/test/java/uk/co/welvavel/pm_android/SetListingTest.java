/*
 * Tests the listing the Open button shows, with five sets written to app storage before the app
 * starts. The sets are two of the user's own and three shared, from two different owners. One test
 * checks the four sections, their titles and order, and that tapping a set closes the listing and
 * loads that set. Others check that a modified set needs the discard confirmed, that a swipe
 * deletes only the user's own sets and their files, and that plus closes the listing and opens the
 * editor on a new set. Rows are found by adapter position, counting each section's header as a
 * row.
 */
package uk.co.welvavel.pm_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static uk.co.welvavel.pm_android.Screens.*;

import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter;
import java.io.File;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import uk.co.welvavel.common.MessageDialog;

/** The set listing the Open button shows: its sections, opening a set, deleting one, starting a new one. */
@RunWith(RobolectricTestRunner.class)
public class SetListingTest {
    /**
     * Made in setUp only after the files are written, so the app finds them when it starts.
     */
    private AppHarness h;

    /** Sets on disk before the app starts: two of the user's own, two shared by one piper and one by another. */
    @Before
    public void setUp() throws Exception {
        save("usersets", "zebra reels", "");
        save("usersets", "Band Medley", "");
        save("sharedsets", "Pipe Major's MSR", "pm@example.com");
        save("sharedsets", "Slow Airs", "pm@example.com");
        save("sharedsets", "Jigs", "drummer@example.com");
        h = new AppHarness();
    }

    /**
     * Copies the bundled march and strathspey session, renames it and sets its owner. It writes it
     * to files/anon/<dir>/<URL-encoded name>.json, so "Band Medley" becomes Band+Medley.json. An
     * empty owner is used for the user's own sets.
     */
    private static void save(String dir, String name, String owner) throws Exception {
        String json;
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("sessions/march_strathspey.json")) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        MetronomeSession.Session session = MetronomeSession.Session.Companion.fromJson(json);
        session.getSet().setName(name);
        session.getHeaders().setOwnerEmail(owner);
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "anon/" + dir);
        // The result of mkdirs is ignored because a folder that already exists is fine.
        folder.mkdirs();
        Files.writeString(new File(folder, URLEncoder.encode(name, "utf-8") + ".json").toPath(), session.toJson());
    }

    private SessionsListingActivity openListing() {
        return open(h, OPEN, SessionsListingActivity.class);
    }

    /**
     * The set names of the listings in one section, in the order the section holds them.
     */
    private static List<String> titles(SessionListingSection section) {
        List<String> names = new ArrayList<>();
        for (SessionFileManager.SessionListing listing : section.getItems()) {
            names.add(listing.getSession().getSet().getName());
        }
        return names;
    }

    private static SectionedRecyclerViewAdapter adapter(SessionsListingActivity listing) {
        return (SectionedRecyclerViewAdapter) ((RecyclerView) listing.findViewById(R.id.recyclerView)).getAdapter();
    }

    @Test
    public void showsEachSectionInOrderAndOpensTheTappedSet() {
        SessionsListingActivity listing = openListing();
        SectionedRecyclerViewAdapter adapter = adapter(listing);
        // Four sections: the defaults, the user's own sets and one section per owner who shared a
        // set.
        assertEquals(4, adapter.getSectionCount());
        SessionListingSection defaults = (SessionListingSection) adapter.getSection(0);
        SessionListingSection yours = (SessionListingSection) adapter.getSection(1);
        assertEquals("Metronome", titles(defaults).get(0));
        // The user's own sets are listed with Band Medley before zebra reels.
        assertEquals(List.of("Band Medley", "zebra reels"), titles(yours));
        // Shared sets are grouped under their owner's title, with the drummer's section at index
        // 2, before the other owner's at 3.
        assertEquals("SHARED by drummer@example.com", ((SessionListingSection) adapter.getSection(2)).getCustomTitle());
        assertEquals(List.of("Jigs"), titles((SessionListingSection) adapter.getSection(2)));
        assertEquals("SHARED by pm@example.com", ((SessionListingSection) adapter.getSection(3)).getCustomTitle());
        assertEquals(2, ((SessionListingSection) adapter.getSection(3)).getItems().size());

        // With D defaults, position 0 is a header, positions 1 to D are the defaults, D + 1 is a
        // header, D + 2 is Band Medley and D + 3 is zebra reels.
        int zebra = defaults.getItems().size() + 3;   // after a header, the defaults, a header and Band Medley
        row(listing, zebra).performClick();
        // Tapping a set finishes the listing and loads that set as the current session.
        assertTrue(listing.isFinishing());
        assertEquals("zebra reels", h.appManager().getCurrentSessionName());
    }

    @Test
    public void aModifiedSetIsOnlyLeftOnceTheDiscardIsConfirmed() throws Exception {
        MetronomeViewGroup screen = h.main.get().findViewById(R.id.metronomeViewGroup);
        screen.plusButton.performClick();
        // The plus button changes the tempo, which marks the session modified once the app has
        // run.
        AppHarness.run(600);
        assertTrue(h.appManager().getSessionModified());
        String current = h.appManager().getCurrentSessionName();

        SessionsListingActivity listing = openListing();
        row(listing, 1).performClick();                     // Metronome, first of the defaults
        AppHarness.run(600);
        // The tapped set is not loaded while the change is unsaved.
        assertEquals(current, h.appManager().getCurrentSessionName());
        // The confirmation is shown on the main screen, not on the listing.
        MessageDialog discard = (MessageDialog) AppHarness.shownDialog(h.main.get());
        assertNotNull(discard);
        assertEquals("UNSAVED CHANGES", discard.getTitleText());

        AppHarness.press(discard, "Rhs");      // CONTINUE
        AppHarness.run(100);
        assertEquals("Metronome", h.appManager().getCurrentSessionName());
    }

    @Test
    public void onlyTheUsersOwnSetsGoBySwipe() {
        SessionsListingActivity listing = openListing();
        RecyclerView list = listing.findViewById(R.id.recyclerView);
        SessionListingSection defaults = (SessionListingSection) adapter(listing).getSection(0);
        int defaultCount = defaults.getItems().size();

        // Row 1 is the first default set, which a swipe leaves in place.
        swipeLeft(list, row(listing, 1));                    // a default set stays
        assertEquals(defaultCount, defaults.getItems().size());

        // By the same layout as above, position D + 2 is Band Medley.
        swipeLeft(list, row(listing, defaultCount + 2));     // Band Medley, first of yours
        SessionListingSection yours = (SessionListingSection) adapter(listing).getSection(1);
        assertEquals(List.of("zebra reels"), titles(yours));
        // The set's file is deleted too; its name is the URL-encoded one save wrote.
        assertFalse(new File(h.app.getFilesDir(), "anon/usersets/Band+Medley.json").exists());
    }

    @Test
    public void plusClosesTheListingAndStartsANewSetInTheEditor() {
        SessionsListingActivity listing = openListing();
        Toolbar toolbar = listing.findViewById(R.id.toolbar);
        // Looks for the toolbar's image button laid out at the end; if more than one matches, the
        // last is kept, and if none does, plus stays null and the click below throws.
        ImageButton plus = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((Toolbar.LayoutParams) child.getLayoutParams()).gravity == Gravity.END) {
                plus = (ImageButton) child;
            }
        }
        // Clears earlier starts so that started sees the editor this tap opens.
        forgetStarted();
        plus.performClick();
        assertTrue(listing.isFinishing());
        AppHarness.run(600);
        started(EditSessionActivity.class);
        // The new set is a metronome set and is already marked modified.
        assertTrue(h.appManager().isAMetronomeSet());
        assertTrue(h.appManager().getSessionModified());
    }

    /** A finger drawn quickly leftwards across the row. */
    private static void swipeLeft(RecyclerView list, View row) {
        // The finger goes down at 90 % of the list's width and moves 10 % left every 10 ms for
        // eight steps. It is lifted at 90 ms, 80 % of the width to the left, which is fast and far
        // enough to count as a swipe.
        long t = SystemClock.uptimeMillis();
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() * 0.9f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 8; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x - i * list.getWidth() * 0.1f, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 90, MotionEvent.ACTION_UP, x - list.getWidth() * 0.8f, y, 0));
        // Gives the swipe animation and the deletion time to finish before the caller checks.
        AppHarness.run(1000);
    }
}
