/*
 * Shows and edits the per-beat accent flags for either one bar or a whole tune in the service's
 * edit session. The activity binds to MetronomeService in onStart and unbinds in onStop. Only
 * after the connection arrives does updateData() pick the target BarDetails from the intent's
 * tune, part and bar indices and fill the single AccentsSection. A tap on a row goes through
 * onItemClick, which recomputes the flags from the section's items with
 * SessionLogic.updatesForAccent and, when told to, overwrites that BarDetails' accents list. Until
 * the service connects, barDetails stays null and taps change nothing.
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
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import kotlin.math.min

import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.pm_android.Constants.IntentExtraKeys

class EditAccentsActivity : AppCompatActivity(), AccentsSection.ItemClickListener {

    companion object {
        private const val TAG = "EAA"
    }

    /**
     * Exactly one section is added, in onCreate. updateData() and onItemClick() both fetch it as
     * index 0 and cast it, so inserting another section ahead of it would break those casts.
     */
    private val sectionedAdapter = SectionedRecyclerViewAdapter()
    internal var mService: MetronomeService? = null
    internal var mBound: Boolean = false
    /**
     * Resolved by updateData(). While it is null, onItemClick() does nothing.
     */
    var barDetails: MetronomeSession.BarDetails? = null
    private var layoutManager: RecyclerView.LayoutManager? = null

    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName,
                                        service: IBinder) {
            // Bound to MetronomeService, cast the IBinder and get the service instance
            val binder = service as MetronomeService.LocalBinder
            // mBound must be true before updateData() runs, because that method returns at once
            // when it is false.
            mService = binder.getService()
            mBound = true
            updateData()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // Only the flag is cleared here, and mService stays assigned. The flag alone stops
            // updateData() from using it.
            mBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_accents)
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(BrawTheme.getInstance().color(AppTheme.Element.menu))

        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(BrawTheme.getInstance().color(AppTheme.Element.menuArrow))
        findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.title_activity_edit_accents)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The section starts with no rows and is filled only after the service connects.
        val section = AccentsSection(getString(R.string.accents), mutableListOf(), this)
        sectionedAdapter.addSection(section)

        layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerView).adapter = sectionedAdapter
        val dividerItemDecoration = DividerItemDecoration(
            this, DividerItemDecoration.VERTICAL)
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(dividerItemDecoration)
    }

    override fun onStart() {
        super.onStart()
        // bind to service
        Intent(this, MetronomeService::class.java).also { intent ->
            bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onStop() {
        super.onStop()
        // This pairs with bindService in onStart. mBound is cleared by hand because
        // onServiceDisconnected is not called for a normal unbind.
        unbindService(connection)
        mBound = false
    }

    fun updateData() {
        if (!mBound) return

        mService?.let { service ->

            barDetails = null
            // This return exits updateData() itself, because let is inline.
            val session = service.appManager.editSession ?: return

            // if we were passed a bar, attempt to lock in on that barDetail
            val tuneIndex = intent.getIntExtra(IntentExtraKeys.tuneIndex, -1)
            val partIndex = intent.getIntExtra(IntentExtraKeys.partIndex, -1)
            val barIndex = intent.getIntExtra(IntentExtraKeys.barIndex, -1)

            val tunesCount = session.set.tunes.size
            // Selection rules: a tune index out of range selects nothing. When both partIndex and
            // barIndex are given, the bar's customDetails is used only if both are in range, so
            // part 5 of a 3-part tune selects nothing. When either is -1, the tune-level
            // barDetails is used, so tune 0, part -1, bar 3 edits the tune's defaults.
            if (tuneIndex in 0 until tunesCount) {
                val tune = session.set.tunes[tuneIndex]
                val partsCount = tune.parts.size
                if (partIndex > -1 && barIndex > -1) {
                    if (partIndex in 0 until partsCount) {
                        val barsCount = tune.parts[partIndex].bars.size
                        if (barIndex in 0 until barsCount) {
                            barDetails = tune.parts[partIndex].bars[barIndex].customDetails
                        }
                    }
                } else {
                    barDetails = tune.barDetails
                }
            }

            barDetails?.let { barDetails ->
                val dataSet = mutableListOf<Boolean>()
                // At most one row is shown per beat. With 4 beats per bar and 6 stored accents
                // there are 4 rows, and with 4 beats but only 3 accents there are 3 rows.
                val count = min(barDetails.timeSignature().beatsPerBar(), barDetails.accents.size)
                for (i in 0 until count) {
                    dataSet.add(barDetails.accents[i])
                }
                (sectionedAdapter.getSection(0) as AccentsSection).updateDataSet(dataSet)
                // Refreshes the whole list after the section's data is replaced.
                sectionedAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * The clicked index and flag are not used. The new accents are derived from the section's full
     * item list every time.
     */
    override fun onItemClick(accentIndex: Int, accentEnabled: Boolean) {
        barDetails?.let { barDetails ->
            // update accents from sections items
            val section = sectionedAdapter.getSection(0) as AccentsSection
            SessionLogic.updatesForAccent(section.items).apply {

                // update the bar's accents if needed
                if (updateAccents) {
                    // The list is cleared and then refilled in place from accent. toCollection
                    // returns that same list, so the assignment keeps the instance and only its
                    // contents change.
                    barDetails.accents.clear()
                    barDetails.accents = accent.toCollection(barDetails.accents)
                }
            }
        }
    }

    /**
     * The toolbar's up arrow closes this screen. Other items still go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
