/*
 * Hosts a PaperOnboardingFragment over three pages, starting at the second, and drives it with
 * synthetic flings across its root view. The page shown is read as the text of the first TextView
 * found in the tree. The test checks paging in both directions, the stop at the first page, and
 * the right-out listener, which fires only on a swipe past the last page while that page stays
 * shown.
 */
package uk.co.welvavel.common.thirdparty.paperonboarding;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaperOnboardingFragmentTest {

    /**
     * Every page uses the same framework star icons and colours; only the title and the text built
     * from it differ.
     */
    private static PaperOnboardingPage page(String title) {
        return new PaperOnboardingPage(title, title + " text", Color.DKGRAY, android.R.drawable.star_on,
                android.R.drawable.star_off, Color.WHITE, Color.LTGRAY);
    }

    /**
     * Depth-first search that returns the text of the first TextView found, so the test relies on
     * the title being the first TextView in the tree.
     */
    private static String shownTitle(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String found = shownTitle(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A quick horizontal fling across the page, leftwards when dx is negative. */
    private static void swipe(View view, float dx) {
        // The fling goes down, then three moves of a third of dx each, 10 ms apart, then up at 40
        // ms: 300 px in 40 ms. Leftward flings run from x 400 to 100, and rightward ones from 100
        // to 400.
        long t = SystemClock.uptimeMillis();
        float x = dx < 0 ? 400 : 100, y = 300;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 3; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 3, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, y, 0));
    }

    @Test
    public void swipesPageByPageAndPastTheLastCallsTheRightOutListener() {
        ArrayList<PaperOnboardingPage> pages = new ArrayList<>();
        pages.add(page("ONE"));
        pages.add(page("TWO"));
        pages.add(page("THREE"));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The starting index of 1 opens on TWO, as the first assertion expects.
        PaperOnboardingFragment fragment = PaperOnboardingFragment.newInstance(pages, 1);
        // A one-element array lets the lambda change the count.
        int[] rightOuts = {0};
        fragment.setOnRightOutListener(() -> rightOuts[0]++);
        // commitNow adds the fragment at once, so its view exists on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View root = fragment.getView();

        assertEquals("TWO", shownTitle(root));
        // A leftward fling moves forward one page.
        swipe(root, -300);
        assertEquals("THREE", shownTitle(root));
        swipe(root, 300);
        swipe(root, 300);
        assertEquals("ONE", shownTitle(root));
        swipe(root, 300);                       // nothing before the first page
        assertEquals("ONE", shownTitle(root));
        assertEquals(0, rightOuts[0]);

        swipe(root, -300);
        swipe(root, -300);
        assertEquals("THREE", shownTitle(root));
        assertEquals(0, rightOuts[0]);
        // Past the last page the listener fires once, and THREE stays shown.
        swipe(root, -300);
        assertEquals(1, rightOuts[0]);
        assertEquals("THREE", shownTitle(root));
    }
}
