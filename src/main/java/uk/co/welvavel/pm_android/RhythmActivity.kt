/*
 * Shows the rhythms allowed for the current bar's tune type in a single-section list and lets the
 * user pick one. onCreate builds the toolbar, an empty RhythmSection and the RecyclerView. onStart
 * binds MetronomeService, and once the connection arrives, updateRhythms fills the section from
 * the service's current bar. A tap sends the chosen rhythm to the service's app manager and closes
 * the screen, and onStop unbinds.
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
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import kotlinx.android.synthetic.main.activity_rhythm.*

import uk.co.welvavel.common.AppTheme

class RhythmActivity : AppCompatActivity(),
    RhythmSection.ItemClickListener {

    private var layoutManager: RecyclerView.LayoutManager? = null

    private val sectionedAdapter = SectionedRecyclerViewAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rhythm)


        toolbar.setBackgroundColor(BrawTheme.getInstance().color(AppTheme.Element.menu))
        toolbar.setTitleTextColor(BrawTheme.getInstance().color(AppTheme.Element.menuArrow))
        toolbar.setTitle(R.string.title_activity_rhythm)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Added as the first and only section. updateRhythms fetches it back by index 0 and casts
        // it, so another section placed ahead of it would break that lookup.
        sectionedAdapter.addSection(RhythmSection(
            getString(R.string.rhythm),
            mutableListOf(),
            this
        ))


        layoutManager = LinearLayoutManager(this)
        recyclerView.apply {
            layoutManager = this@RhythmActivity.layoutManager
            adapter = sectionedAdapter
        }

        //add a line divider
        val dividerItemDecoration =
            androidx.recyclerview.widget.DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        recyclerView.addItemDecoration(
            dividerItemDecoration
        )
    }


    internal var mService: MetronomeService? = null
    internal var mBound: Boolean = false

    /**
     * Both the list contents and click handling depend on this connection. Until
     * onServiceConnected runs, mBound is false and the list stays empty.
     */
    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Bound to MetronomeService, cast the IBinder and get the service instance
            val binder = service as MetronomeService.LocalBinder
            mService = binder.getService()
            mBound = true
            updateRhythms()
        }

        override fun onServiceDisconnected(className: ComponentName) {
            mBound = false
        }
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
        // Set here because onServiceDisconnected is not called for an unbind the activity requests
        // itself. mService keeps its old reference, so every check pairs it with mBound.
        mBound = false
    }

    companion object {
        private const val TAG = "RA"
    }

    override fun onItemClick(rhythm: MetronomeSession.Rhythm) {
        // Taps made before the service is bound, or after onStop, are ignored and the screen stays
        // open.
        if (mBound && mService != null) {
            Log.d(TAG, "User chose rhythm $rhythm" )
            mService!!.appManager.setRhythm(rhythm)
            finish()
        }
    }

    /**
     * Does nothing when unbound or when the service has no current bar, which leaves the previous
     * rows in place.
     */
    fun updateRhythms() {
        if (mBound && mService != null) {
            val currBar : SessionNotes.Bar? = mService!!.appManager.currentBar
            if (currBar != null) {
                val timeSig = TimeSignature.fromInts(currBar.timeSignatureNumerator,
                    currBar.timeSignatureDenominator)
                // A tune type string that safeValueOf cannot match falls back to unknown before
                // being combined with the bar's time signature.
                val tuneType : CombinedTuneType =
                    CombinedTuneType.fromComponents(
                        MetronomeSession.TuneType.safeValueOf(currBar.tuneType) ?: MetronomeSession.TuneType.unknown,
                        timeSig
                    )
                val currRhythm = MetronomeSession.Rhythm.safeValueOf(currBar.rhythm) ?: MetronomeSession.Rhythm.unknown


                val rhythms = SessionLogic.rhythmsCombinedTuneType(tuneType)
					.sortedBy {it.description()}.toMutableList()
                // unknown always goes first, ahead of the sorted choices, so sorted [A, B] becomes
                // [unknown, A, B]. A bar whose rhythm string does not parse marks that first row
                // selected.
                rhythms.add(0, MetronomeSession.Rhythm.unknown)
                (sectionedAdapter.getSection(0) as RhythmSection).updateDataSet(rhythms, currRhythm)
                // Needed because updateDataSet only swaps the list contents and does not notify
                // the adapter.
                sectionedAdapter.notifyDataSetChanged()
            }

        }
    }
}
