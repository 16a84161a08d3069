package uk.co.welvavel.pm_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.welvavel.pm_android.EditorScreens.back;
import static uk.co.welvavel.pm_android.EditorScreens.open;
import static uk.co.welvavel.pm_android.EditorScreens.row;
import static uk.co.welvavel.pm_android.EditorScreens.swipe;
import static uk.co.welvavel.pm_android.EditorScreens.type;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import com.google.firebase.auth.FirebaseAuth;
import java.util.List;
import java.util.concurrent.Executors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import uk.co.welvavel.common.TextEntryDialog;
import uk.co.welvavel.common.cells.LabelAndSwitchCell;
import uk.co.welvavel.common.iab.v2.localdb.EntitlementsDao;
import uk.co.welvavel.common.iab.v2.localdb.FullUnlock;
import uk.co.welvavel.common.iab.v2.localdb.LocalBillingDb;

/** J16: sharing a set from the set editor; after Save the recipient's account receives it. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

    /** The contacts app's answer to a pick: one email address. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers every query, whatever its uri or selection, with one row in the email column.
         * The mixed case lets the test check that the app stores the address in lower case.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Email.DATA});
            cursor.addRow(new Object[] {"Drummer@Example.com"});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Waits for the work on another thread and rethrows any failure from get, because Room refuses
     * these writes on the main thread.
     */
    private static void offMain(Runnable work) throws Exception {
        Executors.newSingleThreadExecutor().submit(work).get();
    }

    @Test
    public void recipientReceivesTheSavedSharedSet() throws Exception {
        AppHarness app = new AppHarness();
        AppManager am = app.appManager();
        // The auth instance belongs to the app's own cloud app, so signing in here signs in the
        // app.
        FirebaseAuth auth = FirebaseAuth.getInstance(am.getBam().getBrawCloudApp());
        auth.createUserWithEmailAndPassword("sharer@example.com", "chanter");
        // Account creation completes asynchronously, so the test waits for the app to see an
        // active user.
        assertTrue(AppHarness.until(() -> am.getBam().currentUser().isActive$main()));

        app.main.get().mMetronomeViewGroup.buttonPanelView.getEditButton$main().performClick();
        ActivityController<EditSessionActivity> set = open(app.main, EditSessionActivity.class);
        ((LabelAndSwitchCell) row(set.get(), "SHARED")).getSwitch().performClick();
        row(set.get(), "SHARED WITH").performClick();
        ActivityController<EditSharingActivity> sharing = open(set, EditSharingActivity.class);
        Activity screen = sharing.get();

        row(screen, "ADD EMAIL").performClick();
        // The leading space and capitals come back trimmed and lower-cased in the list checked
        // below.
        type(((TextEntryDialog) AppHarness.shownDialog(screen)).getEditText(), " Piper@Example.com");
        row(screen, "ADD EMAIL FROM CONTACTS").performClick();
        // Adding from contacts starts a pick for a result on the email content uri.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ContactsContract.CommonDataKinds.Email.CONTENT_URI, pick.getData());
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        sharing.pause().stop();                                 // the contacts app is in front
        sharing.restart();
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "7")));
        sharing.resume();
        AppHarness.run(100);
        // Addresses keep the order they were added in.
        assertEquals(List.of("piper@example.com", "drummer@example.com"), am.getEditSession().getHeaders().getSharedWith());

        row(screen, "SEND NOTIFICATION EMAILS").performClick();
        // The app wraps the email in a chooser, so the mail intent is its extra.
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[] {"piper@example.com", "drummer@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The subject ends with the name of the set being shared, here the default Metronome.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(": Metronome"));

        back(sharing, set);
        back(set, app.main);
        EntitlementsDao dao = LocalBillingDb.Companion.getInstance(app.app).entitlementsDao();
        offMain(() -> dao.insert(new FullUnlock(true)));      // the unlock, by test code alone
        try {
            assertTrue(AppHarness.until(am::isUnlocked));
            // Saving happens with the unlock in place and the set named in the dialog.
            app.main.get().mMetronomeViewGroup.buttonPanelView.getSaveButton$main().performClick();
            TextEntryDialog save = (TextEntryDialog) AppHarness.shownDialog(app.main.get());
            save.getEditText().setText("Band practice");
            AppHarness.press(save, "Rhs");
            AppHarness.run(500);

            auth.signOut();
            // Signing in as the recipient makes the app load that account's listings, where the
            // shared set must appear.
            auth.createUserWithEmailAndPassword("piper@example.com", "chanter");
            assertTrue(AppHarness.until(() -> am.getSfm().getNormalListings().stream().anyMatch(l ->
                    l.getCategory() == SessionFileManager.SessionCategory.isShared
                            && l.getSession().getSet().getName().equals("Band practice"))));
        } finally {
            // Signing out and removing the unlock run even on failure, so later tests start signed
            // out and locked.
            auth.signOut();
            offMain(() -> dao.delete(new FullUnlock(true)));
            AppHarness.until(() -> !am.isUnlocked());
        }
    }

    @Test
    public void blankOrCancelledRecipientsAddNothingAndUnsharingKeepsTheList() {
        AppHarness app = new AppHarness();
        AppManager am = app.appManager();
        app.main.get().mMetronomeViewGroup.buttonPanelView.getEditButton$main().performClick();
        ActivityController<EditSessionActivity> set = open(app.main, EditSessionActivity.class);
        ((LabelAndSwitchCell) row(set.get(), "SHARED")).getSwitch().performClick();
        row(set.get(), "SHARED WITH").performClick();
        ActivityController<EditSharingActivity> sharing = open(set, EditSharingActivity.class);
        Activity screen = sharing.get();

        row(screen, "ADD EMAIL").performClick();
        type(((TextEntryDialog) AppHarness.shownDialog(screen)).getEditText(), " <> ");   // nothing of an address
        row(screen, "ADD EMAIL").performClick();
        type(((TextEntryDialog) AppHarness.shownDialog(screen)).getEditText(), "piper@example.com");
        row(screen, "ADD EMAIL FROM CONTACTS").performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        sharing.pause().stop();
        sharing.restart();
        // A cancelled pick returns no data, and the list is unchanged by it.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_CANCELED, null);
        sharing.resume();
        AppHarness.run(100);
        // Neither the blank entry nor the cancelled pick added an address.
        assertEquals(List.of("piper@example.com"), am.getEditSession().getHeaders().getSharedWith());

        row(screen, "ADD EMAIL").performClick();
        type(((TextEntryDialog) AppHarness.shownDialog(screen)).getEditText(), "drummer@example.com");
        swipe(screen, 1);                                      // the first address goes; the second takes its row
        row(screen, 1).performClick();
        type(((TextEntryDialog) AppHarness.shownDialog(screen)).getEditText(), "piper@example.com");
        // After the swipe, row 1 holds the remaining address, and typing over it replaces that
        // address rather than adding one.
        assertEquals(List.of("piper@example.com"), am.getEditSession().getHeaders().getSharedWith());

        back(sharing, set);
        ((LabelAndSwitchCell) row(set.get(), "SHARED")).getSwitch().performClick();   // unshared: the list is put aside
        // With sharing off, the session holds no addresses.
        assertTrue(am.getEditSession().getHeaders().getSharedWith().isEmpty());
        // 17 rows, with no SHARED WITH row while sharing is off.
        assertEquals(17, EditorScreens.list(set.get()).getAdapter().getItemCount());    // no SHARED WITH row
        ((LabelAndSwitchCell) row(set.get(), "SHARED")).getSwitch().performClick();   // shared again: the list is back
        // Turning sharing back on restores the address held before it was turned off.
        assertEquals(List.of("piper@example.com"), am.getEditSession().getHeaders().getSharedWith());
    }
}
