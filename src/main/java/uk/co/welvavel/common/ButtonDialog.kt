/*
 * Hosts a ButtonDialogView as the dialog's centre view and sends any click from it to
 * performRhsClick; the chosen row is then available in buttonDialogView.pressedIndex.
 */
package uk.co.welvavel.common

import android.app.Activity
import android.content.Context
import android.view.View

/**
 * Dialog that presents a list of buttons for choosing.
 */
class ButtonDialog(theme: AppTheme, context: Context, activity: Activity, buttons: ArrayList<String>) : BrawDialog(theme, context, activity) {

    var buttonDialogView = ButtonDialogView(theme, context, buttons)

    private val buttonClickedListener = View.OnClickListener {
        performRhsClick()
    }

    init {
        setCenterView(buttonDialogView)
        buttonDialogView.setOnClickListener(buttonClickedListener)
        rhsButtonText = "CANCEL"
    }

    override fun updateForState() {
        super.updateForState()
        buttonDialogView.applyTheme()
    }

    override fun showMe() {
        super.showMe()
        // The reset runs after super.showMe so each showing starts with no highlighted row and
        // pressedIndex at -1, not the previous choice.
        buttonDialogView.reset()
    }
}
