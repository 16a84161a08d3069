/*
 * Shows a modal prompt above a single-line text field, placed in the base dialog's centre area
 * with a custom top offset and height. The confirmed text lives in value: showMe copies it into
 * the field and raises the keyboard, and the keyboard's Done action or the right-hand button
 * copies the field back into value before the base click handling runs. removeMe hides the
 * keyboard before the base removal.
 */
package uk.co.welvavel.common

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

/*
    Modal dialog prompts user for text entry with OK / Cancel icons
 */

class TextEntryDialog(theme:AppTheme, context:Context, activity: Activity) : BrawDialog(theme, context, activity) {
    var value: String = ""
    var editText: EditText
    var promptTextView: TextView
    private var mainLayout: LinearLayout
    private val topPos = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50F, resources.displayMetrics).toDouble()).toFloat().toInt()
    private val centerHeight = Math.rint(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150F, resources.displayMetrics).toDouble()).toFloat().toInt()

    init {
        customTop = topPos
        customCenterHeight = centerHeight

        promptTextView = TextView(context)
        promptTextView.id = Utils.generateViewId()
        promptTextView.textAlignment = View.TEXT_ALIGNMENT_CENTER

        editText = EditText(context)
        editText.id = Utils.generateViewId()
        editText.textAlignment = View.TEXT_ALIGNMENT_CENTER
        editText.imeOptions = EditorInfo.IME_ACTION_DONE
        // Together with requestFocus in showMe, this selects the preset text, so typing replaces
        // it rather than appending to it.
        editText.setSelectAllOnFocus(true)
        editText.setOnEditorActionListener(object:TextView.OnEditorActionListener {
            override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId==EditorInfo.IME_ACTION_DONE) {
                    performRhsClick()
                }
                // Returning false leaves the editor action unconsumed.
                return false
            }
        })

        mainLayout = LinearLayout(context)
        mainLayout.setLayoutParams(RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT))
        mainLayout.orientation = LinearLayout.VERTICAL
        mainLayout.addView(promptTextView)
        mainLayout.addView(editText)
        mainLayout.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        setCenterView(mainLayout)
    }

    override fun updateForState() {
        super.updateForState()
        promptTextView.setTextColor(theme.color(AppTheme.Element.dialogText))
        editText.setTextColor(theme.color(AppTheme.Element.dialogText))
    }

    override fun showMe() {
        super.showMe()

        // Ask the OS to raise the keyboard
        editText.setText(value)
        editText.requestFocus()
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    override fun removeMe() {
        val imm = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        // This runs before super.removeMe so the view still has a window token to hide the
        // keyboard from.
        imm.hideSoftInputFromWindow(windowToken, 0)
        super.removeMe()
    }

    override fun performRhsClick() {
        // Actual OK click
        value = editText.text.toString()
        super.performRhsClick()
    }

}
