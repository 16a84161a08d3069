package uk.co.welvavel.pm_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static uk.co.welvavel.pm_android.Screens.*;

import android.content.Intent;
import android.content.SharedPreferences;
import androidx.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import uk.co.welvavel.common.MessageDialog;
import uk.co.welvavel.common.cells.LabelAndTickCell;
import uk.co.welvavel.common.iab.v2.localdb.EntitlementsDao;
import uk.co.welvavel.common.iab.v2.localdb.FullUnlock;
import uk.co.welvavel.common.iab.v2.localdb.LocalBillingDb;

/** Each item of the menu the main screen opens reaches its screen, dialog or intent. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private static MenuActivity openMenu(AppHarness h) {
        MetronomeViewGroup screen = h.main.get().findViewById(R.id.metronomeViewGroup);
        return tapOpen(screen.menuButton, MenuActivity.class);
    }

    private static MessageDialog tap(MenuActivity menu, int position) {
        row(menu, position).performClick();
        return (MessageDialog) AppHarness.shownDialog(menu);
    }

    @Test
    public void aLockedMenusItemsEachReachTheirPlace() throws Exception {
        AppHarness h = new AppHarness();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(h.app);
        MenuActivity menu = openMenu(h);

        MessageDialog upgrade = tap(menu, 0);                                   // PREMIUM
        assertEquals("Are you ready to take your piping to the next level?", upgrade.getTitleText());
        AppHarness.press(upgrade, "Lhs");
        tapOpen(row(menu, 3), HelpActivity.class);
        tapOpen(row(menu, 7), AccountActivity.class);

        MessageDialog about = tap(menu, 4);
        assertEquals("ABOUT", about.getTitleText());
        assertTrue(about.getTheMessage().contains("Unlocked: No"));
        AppHarness.press(about, "Rhs");

        MessageDialog feedback = tap(menu, 5);
        assertEquals("FEEDBACK", feedback.getTitleText());
        forgetStarted();
        AppHarness.press(feedback, "Rhs");
        Intent mail = started(null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@metronome-app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Unlocked: false"));

        prefs.edit().putBoolean("vibrate_phone", true).commit();
        MessageDialog reset = tap(menu, 6);
        assertEquals("RESET", reset.getTitleText());
        AppHarness.press(reset, "Rhs");
        assertTrue(!prefs.getBoolean("vibrate_phone", true) && menu.isFinishing());

        MenuActivity again = openMenu(h);
        row(again, 2).performClick();                                          // SHOW INTRO
        assertTrue(prefs.getBoolean("show_onboarding", false) && again.isFinishing());
    }

    @Test
    public void anUnlockedMenuAsksForAReviewInsteadOfOfferingPremium() throws Exception {
        AppHarness h = new AppHarness();
        EntitlementsDao dao = LocalBillingDb.Companion.getInstance(h.app).entitlementsDao();
        SettingsTest.offMain(() -> dao.insert(new FullUnlock(true)));
        try {
            until(() -> h.appManager().isUnlocked());
            MenuActivity menu = openMenu(h);
            assertEquals("SETTINGS", ((LabelAndTickCell) row(menu, 0)).getTitle());
            assertTrue(tap(menu, 3).getTheMessage().contains("Unlocked: Yes"));
            assertEquals("ENJOYING THE APP?", ((LabelAndTickCell) row(menu, 5)).getTitle());
            forgetStarted();
            row(menu, 5).performClick();
            Intent store = started(null);
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("com.android.vending", store.getPackage());
        } finally {
            SettingsTest.offMain(() -> dao.delete(new FullUnlock(true)));
        }
    }
}
