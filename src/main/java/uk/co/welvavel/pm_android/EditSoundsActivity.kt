/*
 * Lets the user pick a sound set for either a whole tune or one bar of the session being edited.
 * The activity binds to MetronomeService in onStart. Once connected, updateData reads the tune,
 * part and bar indices from the launching intent, resolves the matching BarDetails and fills the
 * picker with every sound set from ssm, checking the one already in use. Choosing a row writes its
 * id into that BarDetails and closes the screen, and onStop unbinds from the service.
 */
package uk.co.welvavel.pm_android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.android.synthetic.main.activity_edit_sounds.*

import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.RecyclerView.GenericPickerAdapter

class EditSoundsActivity : AppCompatActivity(), GenericPickerAdapter.ItemSelectedListener {


    /**
     * Set by the connection callback and not cleared on disconnect, so callers check mBound as
     * well as null.
     */
    internal var mService: MetronomeService? = null
    internal var mBound: Boolean = false

    private lateinit var adapter: GenericPickerAdapter
    /**
     * Resolved by updateData. It is null until the service connects, or whenever the intent's
     * indices match nothing, and while null, selections are ignored.
     */
    var barDetails: MetronomeSession.BarDetails? = null

    private var layoutManager: RecyclerView.LayoutManager? = null

    /**
     * Invoked on the main thread after bindService connects. The first data load waits for this,
     * because onCreate only sets up an empty list.
     */
    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as MetronomeService.LocalBinder
            mService = binder.getService()
            mBound = true
            updateData()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_sounds)
        toolbar.setBackgroundColor(BrawTheme.getInstance().color(AppTheme.Element.menu))
        toolbar.setTitleTextColor(BrawTheme.getInstance().color(AppTheme.Element.menuArrow))
        toolbar.setTitle(R.string.title_activity_edit_sounds)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Starts with no items and reports taps back to this activity through onItemSelected.
        adapter = GenericPickerAdapter(
            BrawTheme.getInstance(),
            getString(R.string.sound_pack),
            true,
            mutableListOf(),
            this
        )

        layoutManager = LinearLayoutManager(this)
        with(recyclerView!!) {
            setLayoutManager(this@EditSoundsActivity.layoutManager)
            adapter = this@EditSoundsActivity.adapter
        }

        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)
    }

    override fun onStart() {
        super.onStart()
        val serviceIntent = Intent(this, MetronomeService::class.java)
        // Binding on every start reruns updateData, so the list is reloaded each time the activity
        // becomes visible again.
        bindService(serviceIntent, this.connection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        unbindService(connection)
        // onServiceDisconnected is not called for a deliberate unbind, so the flag is cleared here
        // by hand.
        mBound = false
    }

    /**
     * The key cast to Int is the soundSetId that updateData gave each item. A tap before the
     * details are resolved does nothing and leaves the screen open.
     */
    override fun onItemSelected(index: Int, item: GenericPickerAdapter.Item) {
        if (barDetails != null) {
            barDetails!!.soundSetId = item.key as Int
            finish()
        }
    }

    fun updateData() {
        if (mBound && mService != null) {
            // Cleared first so that details from an earlier load are never edited once the indices
            // no longer resolve.
            barDetails = null
            mService!!.appManager.editSession?.let { session ->
                val tuneIndex = intent.getIntExtra("tuneIndex", -1)
                val partIndex = intent.getIntExtra("partIndex", -1)
                val barIndex = intent.getIntExtra("barIndex", -1)

                val maxTune = session.set.tunes.size
                if (tuneIndex in 0 until maxTune) {
                    val tune = session.set.tunes[tuneIndex]

                    // A specific bar edits its own custom details, otherwise the tune's defaults
                    if(partIndex > -1 && barIndex > -1) {
                        val maxPart = tune.parts.size
                        if (partIndex in 0 until maxPart) {
                            val maxBars = tune.parts[partIndex].bars.size
                            if (barIndex in 0 until maxBars) {
                                val bar = tune.parts[partIndex].bars[barIndex]
                                this.barDetails = bar.customDetails
                            }
                        }
                    } else {
                        this.barDetails = tune.barDetails
                    }
                }

                this.barDetails?.let { barDetails ->
                    val items = mService!!.appManager.ssm.soundSets.map {
                        // Example: sets with ids 1, 2 and 3 and details holding soundSetId 2 give
                        // three rows, with only the second marked as chosen.
                        GenericPickerAdapter.Item(it.soundSetId, it.name, null, 0, it.soundSetId == barDetails.soundSetId)
                    }
                    this.adapter.updateDataSet(items)
                    this.adapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == android.R.id.home) {
            // Up finishes the activity here, yet the item still goes to the superclass, whose
            // result is returned.
            finish()
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {
        private val TAG = "ESA"
    }
}
