/*
 * Turns raw touches into a pressed flag and clicks for custom view groups. Subclasses react in
 * onPressedStateChanged, which runs whenever the flag may have changed. A click fires on release
 * only if the press survived until then.
 */
package uk.co.welvavel.common

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.ViewGroup

abstract class PressableViewGroup constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {
    var isUserPressed = false
    /**
     * Notifies only on a real change; setting the same value does nothing.
     */
    var buttonDisabled = false
        set(value) {
            if (value != field) {
                field = value
                onPressedStateChanged()
            }
        }

    override fun onTouchEvent(event: MotionEvent): Boolean {

        // While disabled, every touch is consumed and any existing press is cleared, so no click
        // can fire.
        if (buttonDisabled) {
            if (isUserPressed) {
                isUserPressed = false
                onPressedStateChanged()
            }
            return true
        }
        val x = event.x
        val y = event.y
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isUserPressed = true
                onPressedStateChanged()
                return true
            }
            MotionEvent.ACTION_UP -> {
                val fire = isUserPressed
                isUserPressed = false
                onPressedStateChanged()
                if (fire) performClick()
                return true
            }
            // Moving outside the bounds by more than the touch slop drops the press, so the later
            // ACTION_UP fires no click.
            MotionEvent.ACTION_MOVE -> if (!Utils.pointInView(
                    x, y, myTouchSlop,
                    left, top, right, bottom
                )
            ) {
                isUserPressed = false
                onPressedStateChanged()
            }
            MotionEvent.ACTION_CANCEL -> {
                isUserPressed = false
                onPressedStateChanged()
                return true
            }
            else -> return super.onTouchEvent(event)
        }
        return true
    }

    override fun performClick(): Boolean {
        // The base call runs any click listener and sends the accessibility event; the touch is
        // always reported as handled.
        super.performClick()
        return true
    }

    protected abstract fun onPressedStateChanged()

    private var myTouchSlop: Int = 0

    init {
        val configuration = ViewConfiguration.get(context)
        // The scaled touch slop is the device's pixel distance a finger may wander before it
        // counts as a move.
        myTouchSlop = configuration.scaledTouchSlop
    }
}
