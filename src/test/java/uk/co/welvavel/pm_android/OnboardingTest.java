package uk.co.welvavel.pm_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.welvavel.pm_android.Screens.*;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.firebase.ui.auth.SignInActivity;
import com.google.firebase.auth.FirebaseAuth;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The intro a first run shows, leading to sign-up, the intro reopened at its last page until the address is verified, and back to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    private AppHarness h;

    @After
    public void signOut() {
        FirebaseAuth.getInstance(h.appManager().getBam().getBrawCloudApp()).signOut();
    }

    private static <T extends View> List<T> all(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    private static View page(Activity onboarding) {
        return ((ViewGroup) onboarding.findViewById(R.id.gohere)).getChildAt(0);
    }

    private static String title(Activity onboarding) {
        return all(page(onboarding), TextView.class, new ArrayList<>()).get(0).getText().toString();
    }

    /** A quick leftward fling across the page. */
    private static void swipeLeft(Activity onboarding) {
        View view = page(onboarding);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 300, 0));
        for (int i = 1; i <= 3; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 400 - 100 * i, 300, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 100, 300, 0));
        AppHarness.run(10);
    }

    @Test
    public void aFirstRunLeadsThroughSignUpToTheIntrosLastPageAndOnceVerifiedBackToMain() {
        h = new AppHarness();
        Intent first = started(OnboardingActivity.class);
        assertFalse(first.getBooleanExtra("startFromLastPage", true));
        ActivityController<OnboardingActivity> intro = Robolectric.buildActivity(OnboardingActivity.class, first).setup();
        AppHarness.run(100);
        assertEquals("Welcome to The Piper's Metronome™", title(intro.get()));
        for (int i = 0; i < 5; i++) swipeLeft(intro.get());
        assertEquals("Ready to get started?", title(intro.get()));

        forgetStarted();
        swipeLeft(intro.get());                           // past the last page: the sign-in screen
        Intent signInIntent = started(SignInActivity.class);
        intro.pause().stop();
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, signInIntent).setup().get();
        List<EditText> fields = all(signIn.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        fields.get(0).setText("first.run.piper@example.com");
        fields.get(1).setText("chanter");
        all(signIn.getWindow().getDecorView(), Button.class, new ArrayList<>()).get(0).performClick();
        while (!signIn.isFinishing()) shadowOf(Looper.getMainLooper()).runOneTask();

        // Back to the intro as Android does: started (binding again) before it gets the result.
        List<Intent> told = new ArrayList<>();
        LocalBroadcastManager.getInstance(h.app).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { told.add(intent); }
        }, new IntentFilter("userSignInNotification"));
        intro.restart();
        shadowOf(intro.get()).receiveResult(signInIntent, Activity.RESULT_OK, shadowOf(signIn).getResultIntent());
        assertTrue(intro.get().isFinishing());            // signed in: the intro closes, and the app is told

        // The main screen comes back and, the address not yet verified, opens the intro at its last page.
        forgetStarted();
        h.main.pause().resume();
        Intent last = started(OnboardingActivity.class);
        assertTrue(last.getBooleanExtra("startFromLastPage", false));
        AppHarness.run(10);
        assertEquals(1, told.size());
        // The emailed link is followed meanwhile (the account reloads verified): the intro opens on its
        // last page of features, and past it is the main screen.
        intro = Robolectric.buildActivity(OnboardingActivity.class, last).setup();
        AppHarness.run(100);
        assertEquals("Build, save and share custom sets", title(intro.get()));
        assertTrue(h.appManager().getBam().currentUser().isActive$main());
        forgetStarted();
        swipeLeft(intro.get());
        assertTrue(intro.get().isFinishing());
        assertNull(shadowOf(h.app).getNextStartedActivity());
    }
}
