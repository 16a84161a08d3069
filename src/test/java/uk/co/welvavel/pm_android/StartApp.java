/*
 * Builds the app through AppHarness and prints which screen, if any, the main activity started on
 * first run. It then starts playback and waits until the metronome says it should be playing
 * before letting about three seconds pass. It prints the gauge texts, slider bpm, button titles
 * and play state, and draws the window's decor view into a bitmap saved as a PNG. Finally it calls
 * play() once more and runs the harness again before returning.
 */
package uk.co.welvavel.pm_android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host here (not a test; the normal run leaves it out):
 * mvn -B test -Dtest=StartApp. It plays the default set for a few seconds, prints what the main
 * screen shows and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHarness h = new AppHarness();
        MainActivity main = h.main.get();
        // Robolectric gives null when the activity started nothing, and that case is printed as a
        // dash.
        Intent onboarding = shadowOf(main).getNextStartedActivity();
        System.out.println("first run shows: " + (onboarding == null ? "-" : onboarding.getComponent().getShortClassName()));

        MetronomeViewGroup view = main.mMetronomeViewGroup;
        AppManager am = h.appManager();
        am.play();
        AppHarness.until(() -> am.getMetronome().getShouldBePlaying());
        // There are thirty rounds, each a harness run(100) followed by a real 100 ms sleep, so
        // about 3 s of wall time pass while playing.
        for (int i = 0; i < 30; i++) { AppHarness.run(100); Thread.sleep(100); }

        System.out.println("set: " + view.gaugeView.getSessionText() + " | tune: " + view.gaugeView.getTuneText()
                + " | part: " + view.gaugeView.getPartText() + " | bar: " + view.gaugeView.getBarText());
        System.out.println("bpm: " + Math.round(view.getSliderBpm()) + " | " + view.buttonPanelView.getTuneTypeButton$main().getTitle()
                + " | " + view.buttonPanelView.getLevelButton$main().getTitle() + " | " + view.buttonPanelView.getPulsingButton$main().getTitle()
                + " | mode: " + view.modeButton.getState());
        System.out.println("playing: " + am.getMetronome().getShouldBePlaying() + " at frame " + (long) am.getCurrentFrame()
                + " (" + am.getCurrentBar().getNumBeats() + " beats a bar)");

        View root = main.getWindow().getDecorView();
        // The size comes from the decor view's last layout; a width or height of 0 would make
        // createBitmap throw IllegalArgumentException.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory, so a target folder must exist there or
        // the stream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/main-screen.png (" + root.getWidth() + "x" + root.getHeight() + ")");
        am.play();
        AppHarness.run(200);
    }
}
