package uk.co.welvavel.pm_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static void touch(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static double playingBpm(AppManager am) {
        return am.getSessionNotes().getBars().get(0).getBpm();
    }

    @Test
    public void playButtonPlaysAndStops() throws Exception {
        AppHarness h = new AppHarness();
        AppManager am = h.appManager();
        MetronomeViewGroup view = h.main.get().mMetronomeViewGroup;
        assertEquals("Metronome", view.gaugeView.getSessionText());

        touch(view.gaugeView.getPlayButton());
        assertTrue(AppHarness.until(() -> am.getCurrentBar() != null && am.getCurrentFrame() > 0));
        assertTrue(am.getMetronome().getShouldBePlaying());
        assertTrue(AppHarness.until(() -> shadowOf(h.service.get()).getLastForegroundNotification() != null));
        assertEquals("LEVEL 5", view.buttonPanelView.getLevelButton$main().getTitle());

        touch(view.gaugeView.getPlayButton());
        assertTrue(AppHarness.until(() -> shadowOf(h.service.get()).isForegroundStopped()));
        assertFalse(am.getMetronome().getShouldBePlaying());
    }

    @Test
    public void tempoFollowsPlusMinusSliderAndTaps() throws Exception {
        AppHarness h = new AppHarness();
        AppManager am = h.appManager();
        MetronomeViewGroup view = h.main.get().mMetronomeViewGroup;
        AppHarness.until(() -> am.getCurrentBar() != null);
        double bpm = playingBpm(am);

        view.plusButton.performClick();
        assertTrue(AppHarness.until(() -> playingBpm(am) == bpm + 1));
        view.minusButton.performClick();
        view.minusButton.performClick();
        assertTrue(AppHarness.until(() -> playingBpm(am) == bpm - 1));
        assertTrue(am.getSessionModified());

        view.slider.setPosition((120f - 20f) / 280f);   // a drag to 120 bpm on the 20-300 slider
        assertTrue(AppHarness.until(() -> Math.abs(playingBpm(am) - 120) < 0.01));

        for (int i = 0; i < 3; i++) {                    // three taps 0.4 s apart: 150 bpm
            if (i > 0) Thread.sleep(400);
            touch(view.gaugeView.getTapButton());
        }
        assertTrue(AppHarness.until(() -> Math.abs(playingBpm(am) - 150) < 8));
    }
}
