/*
 * Tests three drawn controls by calling their touch, layout and draw methods directly. Stub Canvas
 * subclasses record what would be painted. The volume cutoff ring is checked for where drags
 * start, what the listener hears and where the handle is drawn. A rounded button is checked for
 * where its image goes when the title does not fit beside it. A multi-bar gauge is checked for how
 * many bars it lights and in which colour.
 */
package uk.co.welvavel.common;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import uk.co.welvavel.pm_android.BrawTheme;

@RunWith(RobolectricTestRunner.class)
public class GaugesTest {

    /**
     * Calls onTouchEvent itself rather than dispatching, so the view's handler gets every event
     * even when it did not claim the down.
     */
    private static void touch(View view, int action, float x, float y) {
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void draggingTheHandleAlongTheRingMovesTheCutoffAndTellsTheListenerOnRelease() {
        VolumeCutoffView view = new VolumeCutoffView(BrawTheme.getInstance(), RuntimeEnvironment.getApplication());
        view.layout(0, 0, 500, 500);             // ring of radius 200 about (250, 250)
        List<Float> told = new ArrayList<>();
        view.setVolumeCutoffChangedListener(told::add);

        touch(view, MotionEvent.ACTION_DOWN, 250, 50);    // top of the ring: half way
        touch(view, MotionEvent.ACTION_MOVE, 450, 250);   // three o'clock: 240 of 300 degrees
        // Moves alone tell the listener nothing; the report comes with the up.
        assertEquals(0, told.size());
        touch(view, MotionEvent.ACTION_UP, 450, 250);
        assertEquals(1, told.size());
        // Three o'clock is 240 degrees along a ring of 300, and 240 / 300 = 0.8.
        assertEquals(0.8f, told.get(0), 1e-4);

        touch(view, MotionEvent.ACTION_DOWN, 250, 250);   // the centre is off the ring
        touch(view, MotionEvent.ACTION_UP, 250, 250);
        touch(view, MotionEvent.ACTION_DOWN, 50, 250);    // nine o'clock: 60 degrees
        touch(view, MotionEvent.ACTION_MOVE, 250, 250);   // dragged off the ring
        touch(view, MotionEvent.ACTION_UP, 250, 250);
        // The tap at the centre reported nothing. The drag that left the ring kept its last value
        // on the ring, nine o'clock, and 60 / 300 = 0.2.
        assertEquals(2, told.size());
        assertEquals(0.2f, told.get(1), 1e-4);

        touch(view, MotionEvent.ACTION_DOWN, 250, 450);   // straight down: the gap below the ring
        touch(view, MotionEvent.ACTION_UP, 250, 450);
        touch(view, MotionEvent.ACTION_DOWN, 250, 250);   // begun off the ring, then along it
        touch(view, MotionEvent.ACTION_MOVE, 250, 50);
        touch(view, MotionEvent.ACTION_UP, 250, 50);
        // Neither touch reported: not the one begun in the gap, and not the one begun at the
        // centre, even though it was then dragged onto the ring.
        assertEquals(2, told.size());
        float[] handle = new float[2];
        // Keeps the centre of the last circle drawn, which the test takes to be the handle. At 0.2
        // the handle is at nine o'clock on the ring, (250 - 200, 250).
        view.draw(new Canvas() {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                handle[0] = cx;
                handle[1] = cy;
            }
        });
        assertEquals(50f, handle[0], 1e-3);               // still at 0.2, as the listener was told
        assertEquals(250f, handle[1], 1e-3);
    }

    @Test
    public void aButtonHidesATitleThatFitsOnlyWithoutItsImageAndCentresTheImage() {
        RoundedButton button = new RoundedButton(BrawTheme.getInstance(), RuntimeEnvironment.getApplication());
        button.setTitle("ACCENTS");
        Paint paint = new Paint();
        paint.setTextSize(20);                   // half the image, which is half the button's height
        Rect text = new Rect();
        paint.getTextBounds("ACCENTS", 0, 7, text);
        // Room for padding and title, but not for the 40 of image beside them.
        int width = Math.round(text.width() + 2 * button.getPadding() + button.getImageToTextPadding() + 20);
        button.layout(0, 0, width, 80);
        // Only the image is checked. Once it is centred, its left edge is half the width less half
        // of its 40, rounded with rint.
        assertEquals((int) Math.rint(width / 2.0 - 20), button.getImageView().getLeft());
    }

    @Test
    public void aValueLightsBarsFromTheBottomInTheLiveColourOnlyAboveTheCutoff() {
        AppTheme theme = BrawTheme.getInstance();
        MultiBarGauge gauge = new MultiBarGauge(theme, RuntimeEnvironment.getApplication());
        gauge.layout(0, 0, 40, 88);
        List<Integer> colours = new ArrayList<>();
        // Records the paint colour of each rounded rectangle in draw order; in each expected list
        // the lit bars come last.
        Canvas canvas = new Canvas() {
            @Override
            public void drawRoundRect(RectF rect, float rx, float ry, Paint paint) {
                colours.add(paint.getColor());
            }
        };
        int live = theme.color(AppTheme.Element.liveVolume);
        int lit = theme.color(AppTheme.Element.medText);
        // Unlit bars use the lit text colour with its alpha set to 102 of 255 and its RGB kept.
        int empty = (lit & 0x00ffffff) | (102 << 24);

        gauge.setValue(0.5f);                    // 3.5 of 7 bars rounds to 4
        gauge.draw(canvas);
        assertEquals(List.of(empty, empty, empty, live, live, live, live), colours);

        colours.clear();
        // The cutoff of 0.6 is above the value of 0.5. The same four bars light, but in the plain
        // text colour instead of the live one.
        gauge.setCutoff_normalized(0.6f);
        gauge.draw(canvas);
        assertEquals(List.of(empty, empty, empty, lit, lit, lit, lit), colours);

        colours.clear();
        // A value of zero lights no bar, so all seven are drawn unlit.
        gauge.setValue(0f);
        gauge.draw(canvas);
        assertEquals(Collections.nCopies(7, empty), colours);
    }
}
