/*
 * Shows the per-sound volume sliders and the current sound pack name, fills them from the bound
 * MetronomeService and sends slider moves back to it. The activity binds in onStart and unbinds in
 * onStop. Once connected, it copies the current bar's volumes and sound set name into
 * SoundAdapter. While resumed, it also listens on LocalBroadcastManager for barChangedNotification
 * and refreshes only the sound pack name. Volume changes from the adapter are applied to the
 * service at once, and picking the sound pack opens SoundSetPickerActivity.
 */
package uk.co.welvavel.pm_android

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_sound.*
import uk.co.welvavel.common.AppTheme

class SoundActivity : AppCompatActivity(), SoundAdapter.SoundAdapterListener {

    private lateinit var adapter: SoundAdapter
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
            mBound = true

            // This runs after mBound is set because updateDataSet does nothing while the flag is
            // false. It is the first point at which the rows get values from the service instead
            // of the adapter defaults.
            updateDataSet()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }



    /**
     * Registered in onResume and removed in onPause, so bar changes made while this screen is
     * paused are missed by this receiver.
     */
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action == null) {
                Log.w(TAG, "Intent with null action")
                return
            }

            when (action) {
                "barChangedNotification" -> {
                    if(mBound) {
                        val service = mService
                        if (service != null) {
                            //pull the new bar out of the manager
                            val am = service.appManager
                            // With no current bar the notification is ignored; this return leaves
                            // onReceive.
                            val newBar = am.currentBar ?: return

                            val info = am.ssm.infoForId(newBar.soundSetId)
                            // A sound set id the manager cannot resolve is shown as Unknown rather
                            // than left blank.
                            val soundSetName = info?.name ?: "Unknown"
                            // Only the name is refreshed here; the sliders keep their values until
                            // updateDataSet runs again.
                            adapter.updateSoundSetName(soundSetName)
                        }
                    }
                }

                else -> Log.w("PMDB", "Not handling a notification!!")
            }
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sound)
        toolbar.setBackgroundColor(BrawTheme.getInstance().color(AppTheme.Element.menu))
        toolbar.setTitleTextColor(BrawTheme.getInstance().color(AppTheme.Element.menuArrow))
        toolbar.setTitle(R.string.title_activity_sound)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        adapter = SoundAdapter(this)

        val ctx = this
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
        // keep onVolumeChange and updateDataSet away from the service while stopped.
        mBound = false
    }


    override fun onVolumeChange(index: SoundIndex, value: Double) {
        if(mBound) {
            // While unbound the change is dropped, even though the slider stays where the user
            // left it.
            mService?.appManager?.updateSoundLevel(index, value, applyNow = true)

        }
    }

    override fun onSoundSetSelected() {
        val intent: Intent = Intent(this, SoundSetPickerActivity::class.java)
        startActivity(intent)
    }

    fun updateDataSet() {
        if(mBound) {
            //get the current bar stored in the appManager
            val currentBarItem = mService?.appManager?.currentBar ?: return

            val info = mService?.appManager?.ssm?.infoForId(currentBarItem.soundSetId)

            val soundSetName = info?.name ?: "Unknown"
            adapter.updateDataSet(currentBarItem.volumes, soundSetName)
            // The adapter's updateDataSet only stores the values, so the whole list is redrawn
            // here to show them.
            adapter.notifyDataSetChanged()
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with the unregister in onPause, so the receiver is registered once per resume.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                IntentFilter("barChangedNotification"))


    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this@SoundActivity).unregisterReceiver(mMessageReceiver)
    }

    companion object {
        private const val TAG = "SND"
    }
}
