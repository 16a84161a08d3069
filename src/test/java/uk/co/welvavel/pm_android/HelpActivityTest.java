/*
 * A single Robolectric check that the help screen sets its toolbar title and shows its help text.
 */
package uk.co.welvavel.pm_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    @Test
    public void showsTheHelpUnderItsTitle() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        assertEquals("Help", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // Only the opening of the text is compared, so later parts of the help can change without
        // breaking the test.
        assertTrue(((TextView) activity.findViewById(R.id.helpText)).getText().toString().startsWith("PLAYING\nTap the play button"));
    }
}
