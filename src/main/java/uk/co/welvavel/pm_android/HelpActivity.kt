/*
 * Builds the help screen from its layout, colours its toolbar from the shared theme, makes the
 * toolbar the action bar and shows an up arrow on it.
 */
package uk.co.welvavel.pm_android

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import uk.co.welvavel.common.AppTheme

/*
 * HelpActivity
 *
 * Shows how to use the app, as scrolling text. Up returns to the menu.
 */
class HelpActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setBackgroundColor(BrawTheme.getInstance().color(AppTheme.Element.menu))
        toolbar.setTitleTextColor(BrawTheme.getInstance().color(AppTheme.Element.menuArrow))
        toolbar.setTitle(R.string.title_activity_help)
        setSupportActionBar(toolbar)
        // The !! throws if there is no action bar, so this call must stay after
        // setSupportActionBar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }
}
