/*
 * Builds a SettingsAdapter over a switch, a number and a choice item, all backed by the default
 * shared preferences. It checks that each cell shows the stored value, or the default where
 * nothing is stored, and that changes made in a cell are written back. The number item's dialog
 * clamps what is typed before storing it, and the choice item shows its stored value through a
 * mapping function.
 */
package uk.co.welvavel.common.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import androidx.preference.PreferenceManager;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import uk.co.welvavel.common.AppTheme;
import uk.co.welvavel.pm_android.BrawTheme;

@RunWith(RobolectricTestRunner.class)
public class SettingsAdapterTest {

    @Test
    public void cellsShowTheStoredSettingsAndStoreWhatIsChanged() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // apply updates the in-memory values at once, so the cells read them straight away.
        prefs.edit().putBoolean("vibrate", true).putString("theme", "HighContrast").apply();
        AppTheme theme = BrawTheme.getInstance();

        SettingsAdapter adapter = new SettingsAdapter(activity, Arrays.asList(
                new SettingsAdapter.BoolCellItem(theme, activity, "VIBRATE", "On the beat", "vibrate", false),
                new SettingsAdapter.IntCellItem(theme, activity, "COUNT IN", "Beats", "count", 4, 1, 10, activity),
                new SettingsAdapter.ComboCellItem(theme, activity, "THEME", "", "theme", "Standard",
                        s -> s.equals("HighContrast") ? "HIGH CONTRAST" : "STANDARD", null)));
        FrameLayout parent = new FrameLayout(activity);

        SettingsBoolCell bool = (SettingsBoolCell) adapter.getView(0, null, parent);
        // Asking again, still with no convertView, returns the same cell, so the adapter keeps one
        // cell per item.
        assertSame(bool, adapter.getView(0, null, parent));
        assertTrue(bool.switchView.isChecked());
        bool.switchView.setChecked(false);
        assertFalse(prefs.getBoolean("vibrate", true));
        bool.updateFromData();                      // shown again: the switch keeps the user's choice
        assertFalse(bool.switchView.isChecked());
        assertFalse(prefs.getBoolean("vibrate", true));

        SettingsIntCell count = (SettingsIntCell) adapter.getView(1, null, parent);
        // Nothing is stored under "count", so the cell shows the item's default, 4.
        assertEquals("4", count.valueView.getText().toString());
        count.performClick();
        assertEquals("COUNT IN", count.editDialog.getTitleText());
        count.editDialog.getEditText().setText("25");
        count.editDialog.getEditText().onEditorAction(EditorInfo.IME_ACTION_DONE);
        // 25 is above the item's maximum of 10, so 10 is stored and shown.
        assertEquals(10, prefs.getInt("count", 0));
        assertEquals("10", count.valueView.getText().toString());

        SettingsComboCell combo = (SettingsComboCell) adapter.getView(2, null, parent);
        // The stored "HighContrast" is shown through the item's mapping function.
        assertEquals("HIGH CONTRAST", combo.valueView.getText().toString());
    }
}
