/*
 * Turns touch events into left, right, top and bottom swipe callbacks. The view's touch events go
 * through onTouch to a GestureDetector, which calls the inner GestureListener when a fling ends.
 * onFling picks the axis with the larger movement and calls one of the onSwipe methods only if
 * both the distance and the speed pass the thresholds. Subclasses override onSwipeLeft and
 * onSwipeRight to react.
 */
package uk.co.welvavel.common.thirdparty.paperonboarding.listeners

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

/*
 * Listener class which
 * will detect swipe motions
 */
abstract class OnSwipeListener
/*
    * Swipe listener constructor.
    */
    (ctx: Context) : View.OnTouchListener {
    private val gestureDetector: GestureDetector

    init {
        // The detector is built once, with the context passed to the constructor, and kept for
        // every touch sequence on the view.
        gestureDetector = GestureDetector(ctx, GestureListener())
    }

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // The detector's result is returned so the view consumes the events that it handles.
        return gestureDetector.onTouchEvent(event)
    }

    /*
        * Handle a swipe left event.
        */
    open fun onSwipeLeft() {}

    /*
        * Handle a swipe right event.
        */
    open fun onSwipeRight() {}

    /*
        * Handle a swipe top event.
        */
    fun onSwipeTop() {

    }

    /*
        * Handle a swipe bottom event.
        */
    fun onSwipeBottom() {}

    /*
        * Private inner GestureListener class extended from
        * the SimpleOnGestureListener.
        */
    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent): Boolean {
            // Returning true on the down event makes onTouch return true for ACTION_DOWN, so the
            // view keeps getting the rest of the gesture and a fling can be seen.
            return true
        }

        override fun onFling(
            e1: MotionEvent,
            e2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            var isHandled = false
            try {
                val diffY = e2.y - e1.y
                val diffX = e2.x - e1.x
                // Example: diffX = -150, diffY = 40 and velocityX = -800 take the horizontal
                // branch, pass both checks of 100, and call onSwipeLeft because diffX is negative.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    // left|right swipe detected
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            onSwipeRight()
                        } else {
                            onSwipeLeft()
                        }
                    }
                    // The fling counts as consumed once its axis is chosen, even when it is too
                    // short or too slow to call a handler.
                    isHandled = true
                } else {
                    // top|bottom swipe detected
                    if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffY > 0) {
                            onSwipeBottom()
                        } else {
                            onSwipeTop()
                        }
                    }
                    isHandled = true
                }
            } catch (exception: Exception) {
                // Any exception is printed, and the fling is then reported as unhandled.
                exception.printStackTrace()
            }
            return isHandled
        }
    }

    companion object {
        /**
         * The same value of 100 is compared against the pixel distance and against the fling
         * velocity on the chosen axis.
         */
        private const val SWIPE_THRESHOLD = 100
        private const val SWIPE_VELOCITY_THRESHOLD = 100
    }
}
