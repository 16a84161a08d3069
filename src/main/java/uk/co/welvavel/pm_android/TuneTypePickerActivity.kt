/*
 * Shows a one-section list of tune types and lets the user choose one for the metronome service.
 * The activity binds to MetronomeService in onStart and unbinds in onStop. Once the connection
 * arrives, it reads the current bar, works out the current combined tune type and fills the
 * section with the choices offered for it. Picking an item writes the choice back through the
 * service's app manager and closes the screen. The section starts empty in onCreate and is filled
 * only after binding, so the list stays blank until the service connects.
 */
package uk.co.welvavel.pm_android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import uk.co.welvavel.common.AppTheme

class TuneTypePickerActivity : AppCompatActivity(), TuneTypeSection.ItemClickListener {
    private var layoutManager: RecyclerView.LayoutManager? = null
    /**
     * Set on connection and kept after a disconnect; the handlers check mBound before using it.
     */
    internal var mService: MetronomeService? = null
    internal var mBound: Boolean = false

    private val sectionedAdapter = SectionedRecyclerViewAdapter()

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Bound to MetronomeService, cast the IBinder and get the MetronomeService instance
            val binder = service as MetronomeService.LocalBinder
            mService = binder.getService()
            mBound = true
            // The list is filled here rather than in onCreate because its data comes from the
            // service, which is available only after binding.
            updateData()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // mService keeps its old reference; later calls return early because mBound is false.
            mBound = false
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tune_type_picker)
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(BrawTheme.getInstance().color(AppTheme.Element.menu))
        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(BrawTheme.getInstance().color(AppTheme.Element.menuArrow))
        findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.title_activity_tune_type_picker)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Add sections to the section adapter
        sectionedAdapter.addSection(TuneTypeSection(
            getString(R.string.tune_type),
            mutableListOf<CombinedTuneType>(),
            this)
        )

        layoutManager = LinearLayoutManager(this)

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            // use a linear layout manager
            layoutManager = this@TuneTypePickerActivity.layoutManager

            adapter = sectionedAdapter
        }

        // Add a horizontal divider to the stacked lists
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(dividerItemDecoration)
    }

    override fun onStart() {
        super.onStart()
        // Bind to metronomeService
        Intent(this, MetronomeService::class.java).also { intent ->
            bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onStop() {
        super.onStop()
        // onServiceDisconnected is not called for an explicit unbind, so mBound has to be cleared
        // here by hand.
        unbindService(connection)
        mBound = false
    }

    override fun onItemClick(tuneType: CombinedTuneType) {
        // Clicks that arrive before the service connects are ignored and leave the screen open.
        if (!mBound) return
        mService?.let {service ->
            Log.d(TAG, "User chose $tuneType")
            // Change the combinedTuneType, but do not change the intro
            if (tuneType.tuneType != MetronomeSession.TuneType.intro) {
                service.appManager.setCombinedTuneType(tuneType)
            }
            // The screen closes even when an intro choice was not applied.
            finish()
        }
    }

    fun updateData() {
        if (!mBound) return
        mService?.let {service ->
            // Use the service values to update the combinedTuneType
            val combinedTuneType =  service.appManager.currentBar?.let { currentBarData ->
                val tuneType = MetronomeSession.TuneType.safeValueOf(currentBarData.tuneType) ?: MetronomeSession.TuneType.unknown
                // Time signature pairs outside the supported list become TimeSignature.unknown.
                val timeSignature = TimeSignature.fromInts(
                    currentBarData.timeSignatureNumerator,
                    currentBarData.timeSignatureDenominator
                )

                CombinedTuneType.fromComponents(tuneType, timeSignature)
            } ?: CombinedTuneType.unknown

            // An intro bar is offered only the 2/4 intro. Any other bar, including unknown, gets
            // the same fixed list of non-intro types whatever its time signature.
            val newList = if (combinedTuneType.tuneType == MetronomeSession.TuneType.intro){
                mutableListOf<CombinedTuneType>(CombinedTuneType.intro_2_4)
            } else {
                mutableListOf<CombinedTuneType>(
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

            // Index 0 is the only section, the one added in onCreate, so the cast holds as long as
            // no other section is inserted before it.
            val section = sectionedAdapter.getSection(0) as TuneTypeSection
            // The current combined type is passed with the list, so the section receives both the
            // choices and the present value.
            section.updateDataSet(newList, combinedTuneType)
            // The whole list is replaced, so the adapter is told that every item changed.
            sectionedAdapter.notifyDataSetChanged()
        }
    }

    companion object {
        private const val TAG = "TPA"
    }
}
