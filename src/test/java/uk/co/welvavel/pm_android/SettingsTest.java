/*
 * Tests the settings screen reached through the menu, first locked, then unlocked with a test-only
 * entitlement. While locked, a setting row is disabled and a tap on it offers the upgrade, and
 * declining leaves the preference unset. Once unlocked, each switch and entry is checked twice:
 * once in the stored preference and once where the app applies it. That means the manager's field,
 * the main window's keep-screen-on flag, the notes' dot cut factor, and a theme change that
 * restarts the main screen. A finally block relocks the app and resets the theme, so later tests
 * start from the standard state.
 */
package uk.co.welvavel.pm_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static uk.co.welvavel.pm_android.Screens.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import androidx.preference.PreferenceManager;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import uk.co.welvavel.common.AppTheme;
import uk.co.welvavel.common.MessageDialog;
import uk.co.welvavel.common.cells.IntEntryCell;
import uk.co.welvavel.common.cells.LabelAndSwitchCell;

/** Settings, reached from the menu: locked until the unlock is bought, then each one stored and applied. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void lockedRowsOfferTheUpgradeAndUnlockedOnesAreStoredAndApplied() throws Exception {
        AppHarness h = new AppHarness();
        relock(h);                                     // whatever an earlier test bought
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(h.app);
        MetronomeViewGroup screen = h.main.get().findViewById(R.id.metronomeViewGroup);
        MenuActivity menu = tapOpen(screen.menuButton, MenuActivity.class);
        SettingsActivity settings = tapOpen(row(menu, 1), SettingsActivity.class);     // after PREMIUM
        assertEquals("Settings", settings.getSupportActionBar().getTitle().toString());

        LabelAndSwitchCell theme = (LabelAndSwitchCell) row(settings, 1);
        // While locked, the row is disabled and an overlay takes its taps instead.
        assertFalse(theme.isCellEnabled());
        theme.getOverlayView().performClick();
        MessageDialog upgrade = (MessageDialog) AppHarness.shownDialog(settings);
        assertEquals("Are you ready to take your piping to the next level?", upgrade.getTitleText());
        AppHarness.press(upgrade, "Lhs");                                             // NOT YET
        // Declining the upgrade leaves the setting unstored.
        assertFalse(prefs.getBoolean("use_hc_theme", false));

        unlock(h);
        // The finally block runs even when an assertion fails, so no later test inherits the
        // unlock or the high contrast theme.
        try {
            // Unlocking also writes a cached flag into the shared preferences.
            assertTrue(prefs.getBoolean("unlock_cache", false));
            // The settings screen is opened again so that its rows are built unlocked.
            settings = tapOpen(row(menu, 1), SettingsActivity.class);

            ((LabelAndSwitchCell) row(settings, 1)).getSwitch().performClick();       // VIBRATE ON BEAT
            assertTrue(prefs.getBoolean("vibrate_phone", false));
            // Reads the manager's private field to show that the setting is applied in the app,
            // not only stored.
            Field vibrate = AppManager.class.getDeclaredField("vibratePhone");
            vibrate.setAccessible(true);
            assertEquals(true, vibrate.get(h.appManager()));

            ((LabelAndSwitchCell) row(settings, 2)).getSwitch().performClick();       // KEEP SCREEN ON, on by default
            // The default here is true, so false shows the switch stored its new value.
            assertFalse(prefs.getBoolean("keep_screen_on", true));
            // Pausing and resuming the main screen, then reading its window flags, shows that the
            // stored setting reached the window.
            h.main.pause().resume();
            assertEquals(0, h.main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            IntEntryCell dotCut = (IntEntryCell) row(settings, 3);
            dotCut.performClick();
            dotCut.getEditDialog().getEditText().setText("25");
            // The entry 25 is stored as 0.25.
            dotCut.getEditDialog().getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
            assertEquals(0.25f, prefs.getFloat("dot_cut", 0f), 0f);
            // Waits until the first bar of the session notes carries the new factor.
            until(() -> h.appManager().getSessionNotes().getBars().get(0).getDotCutFactor() == 0.25);

            // Clears earlier starts so that started sees the restart the theme switch causes.
            forgetStarted();
            ((LabelAndSwitchCell) row(settings, 0)).getSwitch().performClick();       // HIGH CONTRAST THEME
            assertTrue(prefs.getBoolean("use_hc_theme", false));
            assertEquals(AppTheme.Name.HighContrast, BrawTheme.getInstance().getName());
            Intent back = started(MainActivity.class);                                // the main screen redrawn in it
            // CLEAR_TOP brings back the existing main screen rather than stacking a second one.
            assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        } finally {
            relock(h);
            BrawTheme.getInstance().setTheme(AppTheme.Name.Standard);
        }
    }
}
