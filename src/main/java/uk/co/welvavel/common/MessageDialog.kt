/*
 * Displays a text message in the centre of a BrawDialog, sizing the dialog to the text and
 * shrinking the font when the text does not fit. setMessage stores the string, shows it and
 * requests layout. getCustomContentHeight reports the content height at the default text size, and
 * onMeasure then steps the font down until the text fits centerRect. An unattached reference
 * TextView supplies the default size, so each pass starts from the same size rather than the last
 * shrunk one.
 */
package uk.co.welvavel.common

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

class MessageDialog(theme: AppTheme, context: Context, activity: Activity) :
    BrawDialog(theme, context, activity) {
    /**
     * 10 dp in pixels; declared above init so both margins are set before init applies them.
     */
    private val verticalMargin: Int = Math.rint(
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            10f,
            resources.displayMetrics
        ).toDouble()
    ).toInt()
    private val horizontalMargin: Int = Math.rint(
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            10f,
            resources.displayMetrics
        ).toDouble()
    ).toInt()
    lateinit var textView: TextView
    /**
     * Never shown; only its textSize, the platform default in pixels, is read.
     */
    private val defaultTextView: TextView
    lateinit var theMessage: String
    /**
     * Reapplied to textView on every measure pass, so a change takes effect at the next layout.
     */
    var messageTextGravity: Int
    private lateinit var textViewLayout: LinearLayout

    fun setMessage(message: String) {
        theMessage = message
        textView.text = (theMessage)
        requestLayout()
    }

    override fun getCustomContentHeight(w: Int, h: Int): Int {
        val defaultTextSize = defaultTextView.textSize
        // Dividing pixels by scaledDensity gives sp, the unit the textSize setter expects.
        val defaultScaledTextSize = defaultTextSize / resources.displayMetrics.scaledDensity
        val currentTextSize = textView.textSize
        val currentScaledTextSize = currentTextSize / resources.displayMetrics.scaledDensity
        textView.textSize = defaultScaledTextSize
        textView.text = theMessage
        val desiredWidth = w - horizontalMargin * 2
        // Limits the text to 70% of the dialog's current height.
        val maxHeight = (this.height * 0.7).toInt()
        textView.gravity = messageTextGravity

        textView.measure(
            View.MeasureSpec.makeMeasureSpec(
                desiredWidth,
                View.MeasureSpec.AT_MOST
            ), View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
        )
        // Restores the size left by the last onMeasure, so this query does not change the text on
        // screen.
        textView.textSize = currentScaledTextSize
        // Example: text measuring 200 px with 10 dp margins at density 2.0 (20 px each) returns
        // 240.
        return textView.measuredHeight + verticalMargin * 2
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val defaultTextSize = defaultTextView.textSize
        // Resets to the default size on each pass, so shrinking from an earlier pass does not
        // accumulate.
        var scaledTextSize = defaultTextSize / resources.displayMetrics.scaledDensity
        textView.textSize = scaledTextSize
        textView.text = theMessage
        textView.gravity = messageTextGravity

        val desiredWidth = (centerRect.width() - horizontalMargin * 2).toFloat()
        // A height spec of 0 is UNSPECIFIED, so the text measures as tall as it needs.
        textView.measure(
            View.MeasureSpec.makeMeasureSpec(
                desiredWidth.toInt(),
                View.MeasureSpec.AT_MOST
            ), 0
        )

        // shrink the text until it fits the available height
        var desiredHeight = textView.measuredHeight
        val maxHeight = (centerRect.height() - verticalMargin * 2).toFloat()
        // Steps down 1 sp at a time. For example, 14 sp text 300 px tall against 200 px available
        // is remeasured at 13, 12 and so on, until it fits or measures 1 px or less.
        while (desiredHeight > 1 && desiredHeight > maxHeight) {
            scaledTextSize -= 1.0f
            textView.textSize = scaledTextSize
            textView.text = theMessage
            textView.measure(
                View.MeasureSpec.makeMeasureSpec(
                    desiredWidth.toInt(),
                    View.MeasureSpec.AT_MOST
                ), 0
            )
            desiredHeight = textView.measuredHeight
        }
    }

    /**
     * Runs after the margin initializers above, which its layout params depend on.
     */
    init {
        textView = TextView(context)
        defaultTextView = TextView(context)
        theMessage = ""
        messageTextGravity = Gravity.CENTER

        textView.id = Utils.generateViewId()
        textView.gravity = messageTextGravity
        val messageLP = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        messageLP.setMargins(
            horizontalMargin,
            verticalMargin,
            horizontalMargin,
            verticalMargin
        )
        textView.layoutParams = messageLP

        textViewLayout = LinearLayout(context)
        val lp = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        textViewLayout.layoutParams = lp
        textViewLayout.gravity = Gravity.CENTER
        textViewLayout.addView(textView)
        setCenterView(textViewLayout)
    }

    override fun updateForState() {
        super.updateForState()
        textView.setTextColor(theme.color(AppTheme.Element.dialogText))
    }

}
