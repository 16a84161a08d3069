/*
 * Robolectric tests that drive the account screen through the app's menu. They check what its rows
 * show, and what signing out and deleting do to the Firebase session, the stored user_email
 * preference and the started MainActivity. Each test builds an AppHarness, binds auth to the app's
 * own Firebase app and opens the screen with openAccount. The @After method then signs out through
 * that same auth, so the next test starts with no user.
 */
package uk.co.welvavel.pm_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.welvavel.pm_android.Screens.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import androidx.preference.PreferenceManager;
import com.google.firebase.auth.FirebaseAuth;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import uk.co.welvavel.common.MessageDialog;
import uk.co.welvavel.common.TextEntryDialog;
import uk.co.welvavel.common.cells.LabelAndTickCell;

/** The account screen the menu opens: who is signed in, signing out, deleting the account. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private AppHarness h;
    /**
     * Both fields are assigned at the start of each test, and signOut relies on auth being the
     * instance bound to that test's Firebase app.
     */
    private FirebaseAuth auth;

    @After
    public void signOut() {
        auth.signOut();
    }

    private AccountActivity openAccount() {
        MetronomeViewGroup screen = h.main.get().findViewById(R.id.metronomeViewGroup);
        // Goes from the main screen's menu button to the menu, then from the menu's row 7 to the
        // account screen.
        return tapOpen(row(tapOpen(screen.menuButton, MenuActivity.class), 7), AccountActivity.class);
    }

    private static String subTitle(AccountActivity account, int position) {
        // Rows on this screen are LabelAndTickCell views; in these tests the subtitle of row 1
        // carries the email and that of row 3 the sign-in state.
        return ((LabelAndTickCell) row(account, position)).getSubTitle();
    }

    /** Taps a row and confirms the dialog it shows. */
    private static void confirm(AccountActivity account, View row) throws Exception {
        row.performClick();
        // The confirming button is "Rhs"; press also runs the looper 10 ms, so the dialog's action
        // takes effect before the next assertion.
        AppHarness.press(AppHarness.shownDialog(account), "Rhs");
    }

    @Test
    public void signsOutOnlyOnceTheEmailIsVerified() throws Exception {
        h = new AppHarness();
        auth = FirebaseAuth.getInstance(h.appManager().getBam().getBrawCloudApp());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(h.app);
        AccountActivity account = openAccount();
        assertEquals("Signed out", subTitle(account, 3));
        View signOut = row(account, 6);

        // A new account, signed in before its verification link is followed.
        auth.createUserWithEmailAndPassword("new.account@example.com", "chanter");
        // Steps the main looper one task at a time and stops as soon as the sign-up has stored
        // user_email. The account is then signed in, but the later work that finds it verified has
        // not yet run. The 100-task cap ends the loop if the email is never written.
        for (int i = 0; i < 100 && prefs.getString("user_email", "").isEmpty(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        forgetStarted();
        confirm(account, signOut);                                   // SIGN OUT
        // While the account is unverified the sign out is refused: the user remains and the screen
        // stays open.
        assertNotNull(auth.getCurrentUser());
        assertFalse(account.isFinishing());

        AppHarness.run(100);                                   // the link followed, the account reloads verified
        assertTrue(h.appManager().getBam().currentUser().isActive$main());
        confirm(account, signOut);
        assertNull(auth.getCurrentUser());
        // The bitwise test passes only if the MainActivity intent carries FLAG_ACTIVITY_CLEAR_TOP.
        assertTrue((started(MainActivity.class).getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void showsTheUserAndDeletesTheAccountOnlyWithItsPassword() throws Exception {
        h = new AppHarness();
        auth = FirebaseAuth.getInstance(h.appManager().getBam().getBrawCloudApp());
        auth.createUserWithEmailAndPassword("leaving.piper@example.com", "chanter");
        AppHarness.run(500);
        AccountActivity account = openAccount();
        assertEquals("leaving.piper@example.com", subTitle(account, 1));
        assertEquals("Signed in", subTitle(account, 3));

        // The wrong password "drone" goes first, so the same DELETE ACCOUNT flow is checked
        // failing and then succeeding with "chanter".
        for (String password : new String[] {"drone", "chanter"}) {
            forgetStarted();
            confirm(account, row(account, 8));                               // DELETE ACCOUNT, then the password
            TextEntryDialog passwordDialog = (TextEntryDialog) AppHarness.shownDialog(account);
            passwordDialog.getEditText().setText(password);
            AppHarness.press(passwordDialog, "Rhs");
            AppHarness.run(100);
            if (password.equals("drone")) {
                MessageDialog info = (MessageDialog) AppHarness.shownDialog(account);
                assertEquals("AUTHENTICATION ERROR", info.getTitleText());
                assertNotNull(auth.getCurrentUser());
                // Dismisses the error, so the next pass's shownDialog finds the delete prompt
                // rather than this dialog.
                AppHarness.press(info, "Rhs");
            }
        }
        assertNull(auth.getCurrentUser());
        assertFalse(auth.signInWithEmailAndPassword("leaving.piper@example.com", "chanter").isSuccessful());
        // The default passed is null, so getting "" shows the key was written empty rather than
        // left holding the address.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(h.app).getString("user_email", null));
        started(MainActivity.class);
    }
}
