/*
 * Shows the settings list and turns each change made in it into a stored preference and, for some
 * settings, a call into MetronomeService. PmSettingsAdapter drives the list and reports changes
 * back through the SettingsAdapterListener methods implemented here. The service is bound in
 * onStart and unbound in onStop. mBound guards every call into it, so a change made while unbound
 * is only written to the default shared preferences.
 */
package uk.co.welvavel.pm_android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_settings.*
import uk.co.welvavel.common.AppTheme
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity: AppCompatActivity(), PmSettingsAdapter.SettingsAdapterListener {

    private lateinit var adapter: PmSettingsAdapter
    private lateinit var layoutManager: RecyclerView.LayoutManager


    /** Whether the MetronomeService is currently bound */
    internal var mBound: Boolean = false
    /** Controls the local MetronomeService service */
    internal var mService: MetronomeService? = null
    /** Defines callbacks for service binding, passed to bindService() */
    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName,
                                        service: IBinder) {
            // We've bound to MetronomeService, cast the IBinder and get the MetronomeService instance
            val binder = service as MetronomeService.LocalBinder
            mService = binder.getService()
            // From here on the listener callbacks below also forward changes to the service;
            // before this point they only write preferences.
            mBound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // Only the flag is cleared and mService keeps its last value, which is why each use
            // checks mBound first.
            mBound = false
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        toolbar.setBackgroundColor(BrawTheme.getInstance().color(AppTheme.Element.menu))
        toolbar.setTitleTextColor(BrawTheme.getInstance().color(AppTheme.Element.menuArrow))
        toolbar.setTitle(R.string.title_activity_settings)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val ctx = this
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx)
        // The unlock flag defaults to false when it was never stored. It is read once and handed
        // to the adapter, so a later change is not seen until the activity is created again.
        val isUnlocked = sharedPref.getBoolean("unlock_cache", false)

        //specify an adapter for this class
        adapter = PmSettingsAdapter(this, ctx, this, isUnlocked)

        // use a linear layout manager
        layoutManager = LinearLayoutManager(ctx)

        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter


        recyclerView.addItemDecoration(DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL))

    }

    override fun onStart() {
        super.onStart()

        // Bind to MetronomeService
        val intent = Intent(this, MetronomeService::class.java)
        bindService(intent, connection, Context.BIND_AUTO_CREATE)

    }

    override fun onStop() {
        super.onStop()

        // Unbind from the service
        unbindService(connection)
        // unbindService does not lead to onServiceDisconnected, so the flag is cleared here to
        // stop the callbacks from reaching the service while the screen is stopped.
        mBound = false
    }


    override fun onThemeChanged(highContrast: Boolean) {
        val ctx = this
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

        val themeValue: AppTheme.Name = if (highContrast) AppTheme.Name.HighContrast else AppTheme.Name.Standard
        // true selects HighContrast and false selects Standard; the in-memory theme switches
        // before the choice is saved.
        BrawTheme.getInstance().setTheme(themeValue)

        val edit = prefs.edit()
        edit.putBoolean("use_hc_theme", highContrast)
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the activity started next reads the new value.
        edit.apply()

        //restart the main activity so it reloads with the new theme
        val intent = Intent(ctx, MainActivity::class.java)
        // CLEAR_TOP finishes the activities above an existing MainActivity in the task, this one
        // included.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    override fun onVibrateChanged(vibrate: Boolean) {
        val ctx = this
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val edit = prefs.edit()
        edit.putBoolean("vibrate_phone", vibrate)
        edit.apply()

        // The preference is saved whether or not the service is bound; the service is only told to
        // update while bound.
        if(mBound) {
            mService?.appManager?.updateVibrationSetting()
        }
    }

    override fun onKeepScreenOnChanged(keepOn: Boolean) {
        val ctx = this
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val edit = prefs.edit()
        edit.putBoolean("keep_screen_on", keepOn)
        // This setting is only stored; no service call is made for it.
        edit.apply()
    }

    override fun onDotCutChanged(dotCut: Double) {
        val ctx = this
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)

        val edit = prefs.edit()
        // Stored as a Float, so a value such as 0.35 is narrowed to single precision, while the
        // service receives the full Double.
        edit.putFloat("dot_cut", dotCut.toFloat())
        edit.apply()

        if(mBound) {
            mService?.appManager?.setDotCutFactor(dotCut)
        }
    }

    override fun onPremium() {
        // While unbound, choosing premium does nothing.
        if(mBound) {
            mService?.appManager?.showUpgrade(this)
        }


    }

    companion object {
        private const val TAG = "SET"
    }
}
