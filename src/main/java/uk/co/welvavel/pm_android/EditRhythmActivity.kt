/*
 * Lets the user pick a rhythm for one tune's default bar details or for one bar's custom details
 * in the metronome service's edit session. Binding to MetronomeService starts in onStart, and its
 * connection callback runs updateData. That method uses the tuneIndex, partIndex and barIndex
 * extras to find the target BarDetails and fills the single RhythmSection with the rhythms that
 * fit its combined tune type. Choosing a row calls onItemClick, which applies SessionLogic's
 * updates to that BarDetails object in place and finishes without setting a result.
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

import kotlinx.android.synthetic.main.activity_edit_rhythm.*

import uk.co.welvavel.common.AppTheme

class EditRhythmActivity : AppCompatActivity(), RhythmSection.ItemClickListener {
    /**
     * Written by the connection callback; mBound guards every use of it in updateData.
     */
    internal var mService: MetronomeService? = null
    internal var mBound = false
    /**
     * The one RhythmSection added in onCreate is read back by position 0 with a cast, so it must
     * stay first.
     */
    private val sectionedAdapter = SectionedRecyclerViewAdapter()
    private var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * Null until a tune, or a part and bar, resolves. onItemClick does nothing while it is null.
     */
    var barDetails: MetronomeSession.BarDetails? = null
    private val connection = object : ServiceConnection {
        // The data is reached only through the bound service, so the list is first filled here.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as MetronomeService.LocalBinder
            mService = binder.getService()
            mBound = true
            updateData()
        }

        // Leaves mService set, but with mBound false updateData skips it.
        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_rhythm)
        toolbar.setBackgroundColor(BrawTheme.getInstance().color(AppTheme.Element.menu))
        toolbar.setTitleTextColor(BrawTheme.getInstance().color(AppTheme.Element.menuArrow))
        toolbar.setTitle(R.string.title_activity_edit_rhythm)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Empty until updateData supplies the rhythms after binding.
        sectionedAdapter.addSection(RhythmSection(getString(R.string.rhythm), mutableListOf(), this))
        layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = sectionedAdapter
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)
    }

    override fun onStart() {
        super.onStart()
        // Binding here and unbinding in onStop means the list is rebuilt each time the activity
        // becomes visible.
        bindService(Intent(this, MetronomeService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        unbindService(connection)
        // A voluntary unbind does not trigger onServiceDisconnected, so the flag is reset by hand.
        mBound = false
    }

    fun updateData() {
        if (mBound) {
            mService?.let { service ->
                barDetails = null
                val sess: MetronomeSession.Session? = service.appManager.editSession
                sess?.let {
                    // Absent extras read as -1, which fails the tuneIndex check and leaves the
                    // list empty.
                    val tuneIndex = intent.getIntExtra("tuneIndex", -1)
                    val partIndex = intent.getIntExtra("partIndex", -1)
                    val barIndex = intent.getIntExtra("barIndex", -1)
                    val numTunes = it.set.tunes.size
                    if ((tuneIndex >= 0) && (numTunes > tuneIndex)) {
                        val tune = it.set.tunes[tuneIndex]
                        // A given part and bar select that bar's own details, otherwise the tune's defaults
                        if ((partIndex > -1) && (barIndex > -1)) {
                            val numParts = tune.parts.size
                            if (partIndex >= 0 && numParts > partIndex) {
                                val numBars = tune.parts[partIndex].bars.size
                                if (barIndex >= 0 && numBars > barIndex) {
                                    // An out-of-range part or bar leaves barDetails null, so the
                                    // list is not filled.
                                    barDetails = tune.parts[partIndex].bars[barIndex].customDetails
                                }
                            }
                        } else {
                            barDetails = tune.barDetails
                        }
                    }
                    barDetails?.let { details ->
                        val combineTuneType = details.combinedTuneType()
                        val selectedRhythm = details.rhythm
                        // Sorted by description text. If SessionLogic returns rhythms described as
                        // B and A, the list becomes unknown, A, B after the next line.
                        val rhythmList: MutableList<MetronomeSession.Rhythm> = SessionLogic.rhythmsCombinedTuneType(combineTuneType).sortedBy { it.description() }.toMutableList()
                        // The unknown rhythm is placed first, outside the sorted order.
                        rhythmList.add(0, MetronomeSession.Rhythm.unknown)
                        val rhythmSection = sectionedAdapter.getSection(0) as RhythmSection
                        rhythmSection.updateDataSet(rhythmList, selectedRhythm)
                        sectionedAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    override fun onItemClick(rhythm: MetronomeSession.Rhythm) {
        Log.d(TAG, "User chose $rhythm")
        barDetails?.let { details ->
            val resultUpdates = SessionLogic.updatesForRhythm(rhythm, SwingSetting.fromRatio(details.swing), details.tuneType, details.levels)
            // Swing and volume changes are applied only as part of a rhythm change.
            if (resultUpdates.updateRhythm) {
                val newRhythm = MetronomeSession.Rhythm.fromCppOrdinal(resultUpdates.rhythm)
                // If the ordinal maps to no Rhythm, the previous rhythm stays.
                details.rhythm = newRhythm ?: details.rhythm
                if (resultUpdates.updateSwing) {
                    details.swing = resultUpdates.swing
                }
                // Copies just three levels, and only when both the stored and the returned lists
                // hold at least three.
                if (resultUpdates.updateVolume && (details.levels.size >= 3) && (resultUpdates.volumeLevels.size >= 3)) {
                    for (i in 0..2) {
                        details.levels[i] = resultUpdates.volumeLevels[i]
                    }
                }
            }
            // Runs whether or not anything changed, so picking the current rhythm also closes the
            // screen.
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow finishes the activity, and the item is still handed to the superclass.
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)

    }

    companion object {
        private const val TAG = "ERA"
    }
}
