/*
 * Shows the sound sets known to the running MetronomeService as a selectable list and applies the
 * one the user picks. The activity binds to the service in onStart and unbinds in onStop. Only
 * after the connection callback fires does updateDataSet build the items from the service's sound
 * set manager, marking the set used by the current bar. Picking an item sets that sound set
 * through the service's app manager, if the activity is still bound, and then closes the activity.
 */
package uk.co.welvavel.pm_android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.RecyclerView.GenericPickerAdapter

class SoundSetPickerActivity : AppCompatActivity(), GenericPickerAdapter.ItemSelectedListener {
    private var layoutManager: RecyclerView.LayoutManager? = null
    private lateinit var adapter: GenericPickerAdapter

    internal var mService: MetronomeService? = null
    internal var mBound: Boolean = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as MetronomeService.LocalBinder
            mService = binder.getService()
            mBound = true
            // The list is filled here rather than in onCreate because the service's data becomes
            // reachable only once binding completes.
            updateDataSet()
        }
        override fun onServiceDisconnected(arg0: ComponentName) {
            // Only the flag is reset here; mService keeps its reference.
            mBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sound_set_picker)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setBackgroundColor(BrawTheme.getInstance().color(AppTheme.Element.menu))
        toolbar.setTitleTextColor(BrawTheme.getInstance().color(AppTheme.Element.menuArrow))
        toolbar.setTitle(R.string.title_activity_sound_set_picker)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The adapter starts with an empty list, and the real items arrive from updateDataSet
        // after the service connects.
        adapter = GenericPickerAdapter(BrawTheme.getInstance(), getString(R.string.sound_pack), true, arrayListOf(), this)

        layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).apply() {
            setLayoutManager(this@SoundSetPickerActivity.layoutManager)
            setAdapter(this@SoundSetPickerActivity.adapter)
        }
        val itemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(itemDecoration)
    }

    override fun onStart() {
        super.onStart()
        Intent(this, MetronomeService::class.java).also { intent ->
            bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onStop() {
        super.onStop()
        unbindService(connection)
        // The flag is cleared by hand because Android does not call onServiceDisconnected for an
        // ordinary unbind.
        mBound = false
    }

    override fun onItemSelected(index: Int, item: GenericPickerAdapter.Item) {
        // The cast relies on updateDataSet storing soundSetId as the item key. When the activity
        // is unbound, the choice is dropped, but the activity still finishes.
        if (mBound) mService?.appManager?.setSoundSet(item.key as Int)
        finish()
    }

    fun updateDataSet() {
        // The list stays unchanged when the activity is unbound or the app manager has no current
        // bar.
        if (!mBound) return
        val currentBar = mService?.appManager?.currentBar ?: return
        var items = arrayListOf<GenericPickerAdapter.Item>()
        mService?.appManager?.ssm?.soundSets?.forEach {
            // Every set whose id equals the current bar's soundSetId is marked selected.
            val selected = it.soundSetId == currentBar.soundSetId
            items.add(GenericPickerAdapter.Item(it.soundSetId, it.name, null, 0, selected))
        }
        adapter.updateDataSet(items)
        // The whole list is redrawn, because the adapter is not told which items changed.
        adapter.notifyDataSetChanged()
    }

    companion object {
        private const val TAG = "SSP"
    }
}
