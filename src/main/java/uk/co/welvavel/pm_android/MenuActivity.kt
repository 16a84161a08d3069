package uk.co.welvavel.pm_android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.BrawDialog
import uk.co.welvavel.common.MessageDialog

/*
 * MenuActivity
 *
 * The main menu activity
 */
class MenuActivity : AppCompatActivity(), MenuAdapter.ItemClickListener {

    // The bound metronome service
    internal var mService: MetronomeService? = null
    // Is the service bound?
    internal var mBound = false
    // The message dialog to display premium upgrade / about / feedback etc
    private lateinit var messageDialog: MessageDialog
    /**
     * Maps each menu key to its adapter position. It is built once in onCreate. A key that is
     * absent means that item is not in the list this time.
     */
    private val itemLookup = HashMap<String, Int>()

    /**
     * Handler for Service binding.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Upon binding to the service, keep hold of the service
            mService = (service as MetronomeService.LocalBinder).getService()
            // onItemClick checks mBound before using the service for the upgrade. Until this
            // callback runs, that action does nothing.
            mBound = true
        }

        // Only the flag is cleared here, and mService keeps its last value.
        override fun onServiceDisconnected(arg0: ComponentName) {
            // Service disconnection
            mBound = false
        }
    }

    // Recycler view adapter
    private lateinit var adapter: MenuAdapter
    // The layout manager for my recycler view which we will create at runtime. A vertical list really
    private var layoutManager: RecyclerView.LayoutManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)

        // Set up toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // The theme colours are loaded in MetronomeApplication.onCreate, which runs before any
        // activity is created.
        toolbar.setBackgroundColor(BrawTheme.getInstance().color(AppTheme.Element.menu))
        // Set the text colour for the title colour
        toolbar.setTitleTextColor(BrawTheme.getInstance().color(AppTheme.Element.menuArrow))
        toolbar.setTitle(R.string.title_activity_menu)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        // Safe to assert because setSupportActionBar has just installed the toolbar as the action
        // bar.
        actionBar!!.setDisplayHomeAsUpEnabled(true)

        // Sort menu items
        val menuPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Read once per onCreate. A change to the unlock state only shows in the menu when the
        // activity is created again.
        val isUnlocked = menuPreferences.getBoolean("unlock_cache", false)
        val menuItems = ArrayList<MenuAdapter.MenuItem>()

        // Premium cell if necessary
        if (!isUnlocked) {
            // The premium item must stay first with exactly this title, because MenuAdapter draws
            // a PremiumCell only at position 0 when the title is "PREMIUM".
            menuItems.add(MenuAdapter.MenuItem("PREMIUM", R.drawable.ic_braw_asset_update))
            // size - 1 is the position of the item just added. When locked: premium 0, settings 1,
            // intro 2, help 3, about 4, feedback 5, reset 6, account 7.
            itemLookup["premium"] = menuItems.size - 1
        }
        // Always a settings item
        menuItems.add(MenuAdapter.MenuItem("SETTINGS", R.drawable.ic_braw_asset_cog))
        itemLookup["settings"] = menuItems.size - 1
        // Show intro screens
        menuItems.add(MenuAdapter.MenuItem("SHOW INTRO", R.drawable.ic_braw_asset_showintro))
        // Positions shift with the unlock state. When unlocked: settings 0, intro 1, help 2, about
        // 3, feedback 4, review 5, reset 6, account 7.
        itemLookup["intro"] = menuItems.size - 1
        // Always a help item
        menuItems.add(MenuAdapter.MenuItem("HELP", R.drawable.ic_braw_asset_help))
        itemLookup["help"] = menuItems.size - 1
        // Always an about item
        menuItems.add(MenuAdapter.MenuItem("ABOUT", R.drawable.ic_braw_asset_info))
        itemLookup["about"] = menuItems.size - 1
        // Always a feedback item
        menuItems.add(MenuAdapter.MenuItem("FEEDBACK", R.drawable.ic_braw_asset_feedback))
        itemLookup["feedback"] = menuItems.size - 1
        // Ratings if unlocked
        if (isUnlocked) {
            menuItems.add(MenuAdapter.MenuItem("ENJOYING THE APP?", R.drawable.ic_braw_asset_review))
            // Review replaces premium when unlocked, so the list always has eight items.
            itemLookup["review"] = menuItems.size - 1
        }
        // Reset all settings
        menuItems.add(MenuAdapter.MenuItem("RESET ALL SETTINGS", R.drawable.ic_braw_asset_reset))
        itemLookup["reset"] = menuItems.size - 1
        // Account and related items
        menuItems.add(MenuAdapter.MenuItem("ACCOUNT", R.drawable.ic_braw_asset_account))
        itemLookup["account"] = menuItems.size - 1



        // Initialise the recycler view
        adapter = MenuAdapter(menuItems, this)
        layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        val dividerItemDecoration = DividerItemDecoration(this,
                LinearLayoutManager.VERTICAL)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(dividerItemDecoration)


        // Create a new dialog
        messageDialog = MessageDialog(BrawTheme.getInstance(), this, this)
        // Set up the view
        messageDialog.customContentHeight = true
        // These texts are only defaults, because every branch of onItemClick that shows the dialog
        // sets its own title and message first.
        messageDialog.titleText = "OK"
        messageDialog.buttons = BrawDialog.Buttons.rhs
        messageDialog.lhsButtonText = "CANCEL"
        messageDialog.rhsButtonText = "OK"
        messageDialog.theMessage = "OK"
   }

    /*
     * Called when the activity is about to become user visible
     */
    override fun onStart() {
        // Binding here and unbinding in onStop keeps the bind and unbind calls paired over each
        // visible period.
        super.onStart()
        // Bind to the service
        bindService(
                Intent(this, MetronomeService::class.java),
                connection, // Connection callbacks
                Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        // Unbind from the service
        unbindService(connection)
        // onServiceDisconnected is not called on an explicit unbind, so the flag is cleared by
        // hand.
        mBound = false
    }

    /**
     * Callback from the menu adapter when an item is clicked in the list
     */
    override fun onItemClick(index: Int) {
        // Premium item?
        if (itemLookup["premium"] != null && index == itemLookup["premium"]) {
            // Upgrade to full version
            if (mBound && mService != null) {
                // If the service is not bound yet, the tap is silently ignored.
                mService!!.appManager.showUpgrade(this)
            }
        }
        // Settings menu item?
        else if (itemLookup["settings"] != null && index == itemLookup["settings"]) {
            // Show the settings activity
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        // Show intro
        else if (itemLookup["intro"] != null && index == itemLookup["intro"]) {
            // Show the onboarding again
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            // Get the editor
            val editor = prefs.edit()
            // Set the preference
            editor.putBoolean("show_onboarding", true)
            // And save it
            editor.apply()
            // The flag is stored with apply, which writes to disk asynchronously. The menu then
            // closes.
            finish()
        }
        // Show help item
        else if (itemLookup["help"] != null && index == itemLookup["help"]) {
            // Show the help activity
            startActivity(Intent(this, HelpActivity::class.java))
        }
        // Show about item
        else if (itemLookup["about"] != null && index == itemLookup["about"]) {
            // Show the about dialog (name, version, unlocked state)
            messageDialog.titleText = "ABOUT"
            messageDialog.singleButton = false
            // This falls back to "No" when the service is not connected, so the dialog can show
            // "No" even on an unlocked install.
            val unlocked = mService?.appManager?.isUnlocked() ?: false
            val themessage = this.getString(this.applicationInfo.labelRes) + "\n\n" +
                    "Version: 1.7\n\n" +
                    "Unlocked: " + (if (unlocked) "Yes\n\n" else "No\n\n") +
                    "www.metronome-app.example\n"
            messageDialog.setMessage(themessage)
            messageDialog.showMe()
        }
        // Show feedback item
        else if (itemLookup["feedback"] != null && index == itemLookup["feedback"]) {
            // Show the feedback dialog with options
            messageDialog.titleText = "FEEDBACK"
            messageDialog.singleButton = false
            val themessage = "We would love to hear any feedback or suggestions you may have.\n\n" +
                    "If you think something is not working the way it should, don't hesitate to " +
                    "let us know, and provide as much detail as you can. We will do our best " +
                    "to fix things for you"
            messageDialog.setMessage(themessage)

            // Only the right-hand button sends email. Any other choice just closes the dialog.
            val persistentFunctor = BrawDialog.CompletionFunctor { choice ->
                if (choice == BrawDialog.ButtonChoice.rhs) {
                    // Send email
                    sendEmail()
                }
            }
            messageDialog.showMe(persistentFunctor)
        }
        // Show ratings item
        else if (itemLookup["review"] != null && index == itemLookup["review"]) {
            // Show the review dialog. Go to the Google Play Store page for the app
            val intent = Intent(Intent.ACTION_VIEW)
            // setPackage limits the intent to the Play Store app. If that app is missing,
            // startActivity throws and the error is only logged, with no browser fallback.
            intent.data = Uri.parse("https://play.google.com/store/apps/details?id=uk.co.welvavel.pm_android")
            intent.setPackage("com.android.vending")
            try {
                startActivity(intent)
            } catch (e: Exception) {
                Log.e(TAG, "Probably no google play installed: $e")
            }

        }
        // Reset all settings
        else if (itemLookup["reset"] != null && index == itemLookup["reset"]) {
            // Ask before resetting all settings
            messageDialog.titleText = "RESET"
            messageDialog.singleButton = false
            val themessage = "Reset all settings to their defaults?\n"
            messageDialog.setMessage(themessage)
            val persistentFunctor = BrawDialog.CompletionFunctor { choice ->
                if (choice == BrawDialog.ButtonChoice.rhs && mBound) {
                    // Reset
                    mService?.appManager?.resetSettings()
                    // Closes the menu after the reset is requested.
                    finish()
                }
            }
            messageDialog.showMe(persistentFunctor)
        }
        // Account item
        else if (itemLookup["account"] != null && index == itemLookup["account"]) {
            // Show the account activity
            startActivity(Intent(this, AccountActivity::class.java))
        }
    }

    /**
     * The message is prefilled with device, OS and unlock details. The chooser lets the user pick
     * the mail app.
     */
    private fun sendEmail() {
        val stringSubject = "Feedback " + this.resources.getString(R.string.app_name) +
                " Android"
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "plain/text"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@metronome-app.example"))
        intent.putExtra(
                Intent.EXTRA_SUBJECT,
                stringSubject)
        // This reports false when the service is not connected.
        val unlocked = mService?.appManager?.isUnlocked() ?: false
        intent.putExtra(
                Intent.EXTRA_TEXT,
                "Model: " + Build.MODEL +
                        "\nManufacturer: " + Build.MANUFACTURER +
                        "\nOS Version: " + Build.VERSION.SDK_INT.toString() +
                        "\nApp Version ID: 1007" +
                        "\nUnlocked: " + unlocked.toString() +
                        "\n\nPlease describe your query or problem below:\n\n")
        startActivity(Intent.createChooser(intent, "Send mail..."))
    }

    companion object {
        // Name for logging
        const val TAG = "MNA"
    }
}
