/*
 * Robolectric tests of BrawAccountManager on its own, built as AppManager builds it. They check
 * sign-up, email verification, the user's Firestore details document, the pmUser mark and
 * sign-out. Each auth change is counted through the userAuthChangedNotification broadcast. Tests
 * advance by idling the main looper, so the count after each idle shows how many changes have
 * happened. tearDown signs out and finalises the manager.
 */
package uk.co.welvavel.pm_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrawAccountManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BrawAccountManager bam;
    /**
     * Counts userAuthChangedNotification broadcasts: 1 after sign-up, 2 once verified, 3 after
     * sign-out.
     */
    private int authChanges;

    @Before
    public void setUp() {
        AppHarness.stopAll();                    // no app of an earlier test still listens
        bam = new BrawAccountManager(context);   // as AppManager makes it
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                authChanges++;
            }
        }, new IntentFilter("userAuthChangedNotification"));
        // Idling here lets anything the constructor posted run before a test begins.
        idle();
    }

    @After
    public void tearDown() {
        bam.signOut();
        bam.finalise();
    }

    private static void idle() {
        // Runs every task now due on the main looper, without moving time forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DocumentSnapshot read(Task<DocumentSnapshot> task) {
        // getResult on an unfinished Task throws, so the looper is idled first to let the read
        // complete.
        idle();
        return task.getResult();
    }

    private void signUp(String email) {
        FirebaseAuth.getInstance(bam.getBrawCloudApp()).createUserWithEmailAndPassword(email, "chanter");
        idle();
    }

    @Test
    public void newAccountIsVerifiedByEmailThenActiveWithItsDetails() {
        signUp("new.piper@example.com");
        BrawUser user = bam.currentUser();      // reloads the unverified account
        assertEquals("new.piper@example.com", user.email$main());
        // The first idle after sign-up leaves the account signed in but unverified; the next idle
        // brings the verification, which counts as a second auth change.
        assertFalse(user.isActive$main());
        assertEquals(1, authChanges);
        idle();                                 // the emailed link was followed
        assertTrue(bam.currentUser().isActive$main());
        assertEquals(2, authChanges);

        DocumentSnapshot details = read(bam.getDb().collection("users").document(user.uid$main()).get());
        // The users document keyed by the uid must hold the keys BrawUserDetails requires and the
        // email the account was made with, both in Firestore and in the manager's own copy of the
        // details.
        assertTrue(BrawUserDetails.Companion.hasRequiredKeys$main(details));
        assertEquals("new.piper@example.com", details.getString("lastKnownEmail"));
        assertEquals("new.piper@example.com", user.getDetails$main().getLastKnownEmail());
    }

    @Test
    public void setPmUserMarksTheAccountAndSignOutLeavesNoUser() {
        signUp("member@example.com");
        String uid = bam.currentUser().uid$main();
        bam.setPmUser(uid);
        idle();
        // Comparing with Boolean.TRUE needs the stored field to be a boolean true.
        assertEquals(Boolean.TRUE, read(bam.getDb().collection("users").document(uid).get()).getData().get("pmUser"));
        assertTrue(bam.currentUser().getDetails$main().getPmUser());

        bam.signOut();
        idle();
        // After sign-out, currentUser still returns an object, but one with neither a Firebase
        // user nor details.
        assertNull(bam.currentUser().getUser$main());
        assertNull(bam.currentUser().getDetails$main());
        assertEquals(3, authChanges);           // signed in, verified, signed out
        // The email stays for onboarding to offer a sign-in rather than a new account.
        assertEquals("member@example.com", PreferenceManager.getDefaultSharedPreferences(context).getString("user_email", ""));
    }
}
