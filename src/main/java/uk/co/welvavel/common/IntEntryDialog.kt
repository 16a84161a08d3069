/*
 * Shows a centred prompt and a text field for entering a whole number between minValue and
 * maxValue inside the BrawDialog frame. The caller sets value and the range, then calls showMe,
 * which formats them into the views and asks for the soft keyboard. Done on the keyboard or the
 * right-hand button runs performRhsClick, which parses the field into value and passes the click
 * on to the base class. removeMe hides the keyboard first.
 */
package uk.co.welvavel.common

import android.app.Activity
import android.content.Context
import android.text.method.DigitsKeyListener
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import java.text.ParseException

class IntEntryDialog(
    theme: AppTheme,
    context: Context,
    activity: Activity
) : BrawDialog(theme, context, activity) {
    /**
     * Written before showMe to prefill the field; read after performRhsClick for the result.
     */
    var value: Int = 0
    var minValue: Int = 0
    var maxValue: Int = 0
    lateinit var textView: TextView
    lateinit var editText: EditText
    private lateinit var mainLayout: LinearLayout

    /**
     * 50 dp in rounded pixels, so density 3.0 gives 150 px; centerHeight uses 150 dp the same way.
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
        textView = TextView(context)
        textView.id = Utils.generateViewId()
        textView.textAlignment = View.TEXT_ALIGNMENT_CENTER

        editText = EditText(context)
        editText.id = Utils.generateViewId()
        editText.textAlignment = View.TEXT_ALIGNMENT_CENTER
        editText.imeOptions = EditorInfo.IME_ACTION_DONE
        // Only digits and a minus sign can be typed, so decimal points and grouping separators
        // cannot be entered by hand.
        editText.keyListener = DigitsKeyListener.getInstance("-0123456789")
        editText.setSelectAllOnFocus(true)
        // Done runs the same path as the right-hand button; returning false leaves the action
        // unconsumed for the default IME handling.
        editText.setOnEditorActionListener { v, actionId, event ->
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
        // No fraction digits; the Int values are widened to Long only for formatting.
        fmt.maximumFractionDigits = 0
        val message = "Set value (" + fmt.format(
            minValue.toLong()
        ) + " to " + fmt.format(maxValue.toLong()) + ")"
        textView.text = message
        editText.setText(fmt.format(value.toLong()))
        editText.requestFocus()
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        // Requested only after focus moves to the field, so the keyboard targets it.
        imm.showSoftInput(
            editText,
            android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT
        )
    }

    override fun removeMe() {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        // Closes the keyboard with this view's window token, then lets the base class remove the
        // dialog.
        imm.hideSoftInputFromWindow(this.windowToken, 0)
        super.removeMe()
    }

    override fun performRhsClick() {
        val text = editText.text.toString()
        // Unparseable text leaves minValue; for example a lone "-" throws ParseException, so value
        // becomes minValue.
        var newIntValue = minValue
        val fmt = java.text.NumberFormat.getInstance()
        try {
            // Number.toInt drops any fraction, and trailing text after the leading number is
            // ignored.
            newIntValue = fmt.parse(text).toInt()
        } catch (e: ParseException) {
            // unparseable input falls back to the minimum value
        }
        value = newIntValue
        // Utils.boundI receives the range before the base class handles the click, so listeners
        // see the final value.
        value = Utils.boundI(value, minValue, maxValue)
        super.performRhsClick()
    }

}
