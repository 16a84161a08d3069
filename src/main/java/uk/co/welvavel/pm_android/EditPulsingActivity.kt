/*
 * Lets the user pick a swing setting for one tune's default bar details or for one bar's custom
 * details in the metronome service's edit session. The activity binds to MetronomeService in
 * onStart. Once connected, updateData uses the intent extras to find the target BarDetails and
 * fills the single PulsingSection with the swing choices allowed for it. A click in that section
 * arrives at onItemClick, which writes SessionLogic's updates into that same BarDetails object and
 * closes the screen without setting a result.
 */
package uk.co.welvavel.pm_android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import kotlinx.android.synthetic.main.activity_edit_pulsing.*

import uk.co.welvavel.common.AppTheme

class EditPulsingActivity : AppCompatActivity(), PulsingSection.ItemClickListener {
    /**
     * Set only by the connection callback; updateData reads the service only while mBound is true.
     */
    internal var mService: MetronomeService? = null
    internal var mBound = false
    /**
     * Holds exactly one section, added in onCreate; updateData fetches it with getSection(0) and a
     * cast, so adding another section ahead of it would break that cast.
     */
    private val sectionedAdapter = SectionedRecyclerViewAdapter()
    private var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * Stays null until updateData finds a valid target, and while it is null, clicks in the list
     * are ignored.
     */
    var barDetails: MetronomeSession.BarDetails? = null
    private val connection = object : ServiceConnection {
        // The session data can only be reached through the bound service, so the list is loaded
        // here rather than in onCreate.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as MetronomeService.LocalBinder
            mService = binder.getService()
            mBound = true
            updateData()
        }

        // Only the flag is cleared, and mService keeps its old reference, but updateData will not
        // use it.
        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_pulsing)
        toolbar.setBackgroundColor(BrawTheme.getInstance().color(AppTheme.Element.menu))
        toolbar.setTitleTextColor(BrawTheme.getInstance().color(AppTheme.Element.menuArrow))
        toolbar.setTitle(R.string.title_activity_edit_pulsing)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Starts with an empty list, which updateData replaces once the service is bound.
        sectionedAdapter.addSection(PulsingSection(getString(R.string.pulsing), mutableListOf(), this))
        layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = sectionedAdapter
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)
    }

    override fun onStart() {
        super.onStart()
        // Paired with the unbind in onStop, so each return to the foreground binds again and
        // reloads the list.
        bindService(Intent(this, MetronomeService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        unbindService(connection)
        // Android does not call onServiceDisconnected after a voluntary unbind, so the flag is
        // cleared here.
        mBound = false
    }

    fun updateData() {
        if (mBound) {
            mService?.let { service ->
                barDetails = null
                val sess: MetronomeSession.Session? = service.appManager.editSession
                sess?.let {
                    // A missing extra reads as -1, so with no tuneIndex nothing is loaded and the
                    // list stays empty.
                    val tuneIndex = intent.getIntExtra("tuneIndex", -1)
                    val partIndex = intent.getIntExtra("partIndex", -1)
                    val barIndex = intent.getIntExtra("barIndex", -1)
                    val numTunes = it.set.tunes.size
                    // With three tunes, a tuneIndex of 3 fails this check and barDetails stays
                    // null.
                    if ((tuneIndex >= 0) && (numTunes > tuneIndex)) {
                        val tune = it.set.tunes[tuneIndex]
                        // A given part and bar select that bar's own details, otherwise the tune's defaults
                        if ((partIndex > -1) && (barIndex > -1)) {
                            val numParts = tune.parts.size
                            if (partIndex >= 0 && numParts > partIndex) {
                                val numBars = tune.parts[partIndex].bars.size
                                if (barIndex >= 0 && numBars > barIndex) {
                                    barDetails = tune.parts[partIndex].bars[barIndex].customDetails
                                }
                            }
                        } else {
                            barDetails = tune.barDetails
                        }
                    }
                    barDetails?.let { details ->
                        val swingAllowed = SessionLogic.swingAllowedForTimeSig(details.timeSignature())
                        // Converts the stored ratio into a setting so that the matching row can be
                        // shown as selected.
                        val selectedSwing = SwingSetting.fromRatio(details.swing)
                        val swingList =
                            if (swingAllowed) mutableListOf(SwingSetting.Off, SwingSetting.Level1, SwingSetting.Level2, SwingSetting.Level3, SwingSetting.Level4, SwingSetting.Level5, SwingSetting.Level6, SwingSetting.Level7, SwingSetting.Level8, SwingSetting.Level9, SwingSetting.Level10)
                            else mutableListOf(SwingSetting.Off)
                        val pulsingSection = sectionedAdapter.getSection(0) as PulsingSection
                        pulsingSection.updateDataSet(swingList, selectedSwing)
                        sectionedAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun onItemClick(swing: SwingSetting) {
        Log.d(TAG, "User chose $swing")
        // A click before the data is resolved does nothing and leaves the activity open.
        barDetails?.let { details ->
            val resultUpdates = SessionLogic.updatesForSwing(swing, details.tuneType, details.rhythm, details.timeSignature(), details.levels)
            // Only when SessionLogic reports a swing change are rhythm and volume considered at
            // all.
            if (resultUpdates.updateSwing) {
                details.swing = resultUpdates.swing
                if (resultUpdates.updateRhythm) {
                    val newRhythm = MetronomeSession.Rhythm.fromCppOrdinal(resultUpdates.rhythm)
                    // If the returned ordinal maps to no Rhythm, the current rhythm is kept.
                    details.rhythm = newRhythm ?: details.rhythm
                }
                // Only the first three levels are copied, and only when both lists have at least
                // three entries. With two stored levels, swing still changes but the volumes do
                // not.
                if (resultUpdates.updateVolume && (details.levels.size >= 3) && (resultUpdates.volumeLevels.size >= 3)) {
                    for (i in 0..2) {
                        details.levels[i] = resultUpdates.volumeLevels[i]
                    }
                }
            }
            // Closes even when no update applied, so any choice ends the screen.
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The up arrow closes this screen, and the item is still passed on to the superclass.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val TAG = "EPPA"
    }
}
