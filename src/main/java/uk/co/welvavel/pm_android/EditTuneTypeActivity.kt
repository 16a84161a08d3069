/*
 * Lets the user pick a tune type, either for a whole tune or for one bar's custom details in the
 * metronome service's edit session. Binding to MetronomeService in onStart leads to updateData,
 * which finds the tune, bar and details from the launch intent's indices and fills the single
 * TuneTypeSection. A tap arrives through onItemClick, which applies the changes worked out by
 * SessionLogic to those details and may recalculate the tune's parts. It then closes the screen.
 * onItemClick does nothing unless updateData has found details first.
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

import kotlinx.android.synthetic.main.activity_edit_tune_type.*

import uk.co.welvavel.common.AppTheme

class EditTuneTypeActivity : AppCompatActivity(), TuneTypeSection.ItemClickListener {

    /**
     * Filled in by updateData; bar stays null when tune-level details are being edited, and
     * onItemClick uses that to decide whether parts are recalculated.
     */
    var tune: MetronomeSession.Tune? = null
    var bar: MetronomeSession.Bar? = null
    var barDetails: MetronomeSession.BarDetails? = null

    /**
     * Set when the service connects and cleared on stop or disconnect; updateData checks both
     * before touching the service.
     */
    internal var mService: MetronomeService? = null
    internal var mBound = false
    private val sectionedAdapter = SectionedRecyclerViewAdapter()
    private var layoutManager: RecyclerView.LayoutManager? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_tune_type)
        toolbar.setBackgroundColor(BrawTheme.getInstance().color(AppTheme.Element.menu))
        toolbar.setTitleTextColor(BrawTheme.getInstance().color(AppTheme.Element.menuArrow))
        toolbar.setTitle(R.string.title_activity_edit_tune_type)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        // One section, starting empty, at index 0; updateData fetches it back by that index and
        // casts it, so this must stay the first section added.
        sectionedAdapter.addSection(TuneTypeSection(getString(R.string.tune_type), mutableListOf(), this))
        layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = sectionedAdapter

        val dividerItemDecoration = DividerItemDecoration(
            this,
            DividerItemDecoration.VERTICAL
        )
        recyclerView.addItemDecoration(dividerItemDecoration)
    }

    override fun onStart() {
        super.onStart()
        val intent = Intent(this, MetronomeService::class.java)
        // Every start binds again, so updateData runs again and refreshes the list when the screen
        // comes back.
        bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        // mBound is reset here because onServiceDisconnected is not called for an ordinary unbind.
        unbindService(connection)
        mBound = false
    }

    /** Defines callbacks for service binding, passed to bindService()  */
    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // We've bound to MetronomeService, cast the IBinder and get the MetronomeService instance
            val binder = service as MetronomeService.LocalBinder
            mService = binder.getService()
            mBound = true
            updateData()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    fun updateData() {
        if (!mBound) return
        if (mService == null) return

        // Cleared first so that values from an earlier bind do not survive a failed lookup.
        barDetails = null
        tune = null
        bar = null
        val session = mService!!.appManager.editSession
        if (session != null) {
            // -1 marks an absent extra. A bar is addressed only when both partIndex and barIndex
            // are present, so tuneIndex 0 with partIndex 1 and no barIndex falls back to the
            // tune's own barDetails.
            val tuneIndex = intent.getIntExtra("tuneIndex", -1)
            val partIndex = intent.getIntExtra("partIndex", -1)
            val barIndex = intent.getIntExtra("barIndex", -1)

            // Actually we display the params for this index
            // or the custom params.
            val tunesSize = session.set.tunes.size
            // An out-of-range tuneIndex leaves all three null, so the list is not refreshed.
            if (tuneIndex >= 0 && tunesSize > tuneIndex) {
                tune = session.set.tunes[tuneIndex]
                if (tune != null) {
                    if (partIndex > -1 && barIndex > -1) {
                        val partsSize = tune!!.parts.size
                        if (partIndex < partsSize && partIndex >= 0) {
                            val barsSize = tune!!.parts[partIndex].bars.size
                            if (barIndex < barsSize && barIndex >= 0) {
                                bar = tune!!.parts[partIndex].bars[barIndex]
                                // customDetails may be null, and then nothing is shown.
                                barDetails = bar?.customDetails
                            }
                        }
                    } else {
                        barDetails = tune!!.barDetails
                    }
                }
            }

            if (barDetails != null) {
                val displayTT = barDetails!!.combinedTuneType()
                val data: MutableList<CombinedTuneType>
                // An intro can only switch to intro_2_4, and the full list has no intro entry, so
                // neither list lets a choice cross between intro and the other types.
                if (displayTT.tuneType == MetronomeSession.TuneType.intro) {
                    data = mutableListOf(CombinedTuneType.intro_2_4)
                } else {
                    data = mutableListOf(
                        CombinedTuneType.march_2_4,
                        CombinedTuneType.march_3_4,
                        CombinedTuneType.march_4_4,
                        CombinedTuneType.march_5_4,
                        CombinedTuneType.march_6_8,
                        CombinedTuneType.march_9_8,
                        CombinedTuneType.march_12_8,
                        CombinedTuneType.strathspey,
                        CombinedTuneType.reel,
                        CombinedTuneType.jig_6_8,
                        CombinedTuneType.jig_9_8,
                        CombinedTuneType.jig_12_8,
                        CombinedTuneType.hornpipe,
                        CombinedTuneType.air_2_4,
                        CombinedTuneType.air_3_4,
                        CombinedTuneType.air_4_4,
                        CombinedTuneType.air_6_8,
                        CombinedTuneType.air_9_8
                    )
                }
                // The cast holds because onCreate added a TuneTypeSection as section 0.
                val section = sectionedAdapter.getSection(0) as TuneTypeSection
                section.updateDataSet(data, displayTT)
                sectionedAdapter.notifyDataSetChanged()
            }
        }
    }


    override fun onItemClick(tuneType: CombinedTuneType) {
        Log.d(TAG, "User chose $tuneType")
        barDetails?.let {
            // Choosing an intro entry changes nothing and only closes the screen.
            if (tuneType.tuneType != MetronomeSession.TuneType.intro) {
                // SessionLogic decides, from the chosen type plus the current rhythm and bpm,
                // which fields change; each flag below gates one group of fields.
                val update = SessionLogic.updatesForCombinedTuneType(
                    tuneType,
                    it.rhythm,
                    it.bpm
                )
                if (update.updateTimeSig) {
                    it.timeSignatureNumerator = update.timeSignatureNumerator
                    it.timeSignatureDenominator = update.timeSignatureDenominator
                }
                if (update.updateTuneType) {
                    // fromCppOrdinal can return null, and then the chosen entry's own tuneType is
                    // used.
                    it.tuneType = MetronomeSession.TuneType.fromCppOrdinal(update.tuneType)
                        ?: tuneType.tuneType
                    tune?.let { tune ->
                        if (bar == null) {
                            // For example march_4_4 gives true, march_6_8 gives false, reel gives
                            // false and jig_9_8 gives true.
                            val isEven: Boolean = when (tuneType.tuneType) {
                                MetronomeSession.TuneType.march -> tuneType.timeSig == TimeSignature.ts_4_4
                                MetronomeSession.TuneType.reel, MetronomeSession.TuneType.strathspey -> false
                                else -> true
                            }

                            // Jig in 9/8 passes 4 and every other type passes 8, so march_6_8 ends
                            // up calling recalculateParts(8, false).
                            tune.recalculateParts(
                                if (tuneType.tuneType == MetronomeSession.TuneType.jig && tuneType.timeSig == TimeSignature.ts_9_8) {
                                    4
                                } else {
                                    8
                                }, isEven
                            )
                        }
                    }
                }
                if (update.updateRhythm) {
                    // Keeps the existing rhythm when the ordinal maps to no Rhythm.
                    it.rhythm = MetronomeSession.Rhythm.fromCppOrdinal(update.rhythm)
                        ?: it.rhythm
                }
                if (update.updateSwing) {
                    it.swing = update.swing
                }
            }

            finish()
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The up arrow closes the screen with no changes; super is still called afterwards.
            android.R.id.home -> finish()
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val TAG = "ETTA"
    }
}
