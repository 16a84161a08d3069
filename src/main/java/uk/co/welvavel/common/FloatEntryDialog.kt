/*
 * Shows a centred prompt and a numeric text field inside the BrawDialog frame so the user can type
 * a float between minValue and maxValue. Callers set value, minValue and maxValue before showMe,
 * which writes the range and current value into the views and raises the soft keyboard. Pressing
 * Done on the keyboard, or the right-hand button, runs performRhsClick, which parses the text back
 * into value before the base class handles the click. removeMe hides the keyboard before the base
 * class removes the dialog.
 */
package uk.co.welvavel.common

import android.app.Activity
import android.content.Context
import android.text.method.DigitsKeyListener
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.RelativeLayout
import java.text.ParseException

class FloatEntryDialog(
    theme: AppTheme,
    context: Context,
    activity: Activity
) : BrawDialog(theme, context, activity) {
    /**
     * Seeds the field when written before showMe, and holds the entered number after
     * performRhsClick.
     */
    var value: Float = 0f
    var minValue: Float = 0f
    var maxValue: Float = 0f
    private lateinit var textView: android.widget.TextView
    private lateinit var editText: android.widget.EditText
    private lateinit var mainLayout: LinearLayout

    /**
     * 50 dp rounded to whole pixels, so 50 dp at density 2.0 gives 100 px; centerHeight below does
     * the same with 150 dp.
     */
    private val topPos: Int = Math.rint(
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            50f,
            resources.displayMetrics
        ).toDouble()
    ).toInt()
    private val centerHeight: Int = Math.rint(
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            150f,
            resources.displayMetrics
        ).toDouble()
    ).toInt()

    init {
        customTop = topPos
        customCenterHeight = centerHeight
        textView = android.widget.TextView(context)
        textView.id = Utils.generateViewId()
        textView.textAlignment = View.TEXT_ALIGNMENT_CENTER

        editText = android.widget.EditText(context)
        editText.id = Utils.generateViewId()
        editText.textAlignment = View.TEXT_ALIGNMENT_CENTER
        editText.imeOptions = EditorInfo.IME_ACTION_DONE
        // Both separators can be typed because NumberFormat's decimal separator follows the device
        // locale.
        editText.keyListener = DigitsKeyListener.getInstance("0123456789.,")
        editText.setSelectAllOnFocus(true)
        // Done behaves like the right-hand button; returning false leaves the action unconsumed,
        // so default IME handling still runs.
        editText.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                performRhsClick()
            }
            false
        }

        mainLayout = LinearLayout(context)
        val lp = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT
        )
        mainLayout.layoutParams = lp
        mainLayout.orientation = LinearLayout.VERTICAL
        mainLayout.addView(textView)
        mainLayout.addView(editText)
        mainLayout.gravity = Gravity.CENTER
        setCenterView(mainLayout)
    }

    override fun updateForState() {
        super.updateForState()
        textView.setTextColor(theme.color(AppTheme.Element.dialogText))
        editText.setTextColor(theme.color(AppTheme.Element.dialogText))
    }

    override fun showMe() {
        super.showMe()
        val fmt = java.text.NumberFormat.getInstance()
        // One fraction digit, so 2.345 is shown as "2.3"; locale grouping separators may also
        // appear, as in "1,234.5".
        fmt.maximumFractionDigits = 1
        val message = "Set value (" + fmt.format(minValue.toDouble()) + " to " + fmt.format(maxValue.toDouble()) + ")"
        textView.text = message
        editText.setText(fmt.format(value.toDouble()))
        editText.requestFocus()
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        imm.showSoftInput(
            editText,
            android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT
        )
    }

    override fun removeMe() {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        // Hides the keyboard using this view's window token before the base class removes the
        // dialog.
        imm.hideSoftInputFromWindow(this.windowToken, 0)
        super.removeMe()
    }

    override fun performRhsClick() {
        val text = editText.text.toString()
        // Starting from minValue means text NumberFormat cannot parse, such as an empty field,
        // leaves the minimum: "" throws ParseException and value becomes minValue.
        var newFloatValue = minValue
        val fmt = java.text.NumberFormat.getInstance()
        try {
            // parse reads the longest leading number and ignores trailing text; in a locale that
            // groups with commas, "1,5" reads as 15 rather than 1.5.
            newFloatValue = fmt.parse(text).toFloat()
        } catch (e: ParseException) {
            // unparseable input falls back to the minimum value
        }
        value = newFloatValue
        // The parsed number goes through Utils.boundF with the range before the base class sees
        // the click, so value is final by then.
        value = Utils.boundF(value, minValue, maxValue)
        super.performRhsClick()
    }

}
