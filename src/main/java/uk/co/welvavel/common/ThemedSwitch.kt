/*
 * Colours a switch from the theme's menu text colour on creation and on every setChecked call;
 * with no theme, the colours are left unchanged.
 */
package uk.co.welvavel.common

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.widget.Switch

class ThemedSwitch(val mTheme: AppTheme?, context: Context) : Switch(context) {

    init {
        changeColor(false)
    }

    override fun setChecked(checked: Boolean) {
        super.setChecked(checked)
        changeColor(checked)
    }

    private fun changeColor(isChecked: Boolean) {
        if (mTheme != null) {
            val color = mTheme.color(AppTheme.Element.menuText)
            // The thumb always takes the theme colour, and the track takes it only when checked,
            // otherwise opaque black.
            val trackColor = if (isChecked) color else Color.argb(255, 0, 0, 0)
            // The thumb or track drawable may be null
            try {
                thumbDrawable.setColorFilter(color, PorterDuff.Mode.MULTIPLY)
                trackDrawable.setColorFilter(trackColor, PorterDuff.Mode.MULTIPLY)
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }

        }
    }
}
