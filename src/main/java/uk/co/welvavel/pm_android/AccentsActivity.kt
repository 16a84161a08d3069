/*
 * Shows one on/off switch per beat of the metronome's current bar and writes the user's changes
 * back to the service. onCreate adds a single AccentsSection, which starts empty, to the adapter.
 * onStart binds to MetronomeService, and when the connection arrives updateData copies the current
 * bar's accents into that section. Each switch toggle updates the section's list and calls
 * onItemClick, which sends the whole list to appManager.setAccents. updateData and onItemClick
 * both fetch section 0, so they rely on onCreate having added that section first.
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

class AccentsActivity : AppCompatActivity(), AccentsSection.ItemClickListener {

    /**
     * The adapter holds exactly one section, and the getSection(0) casts below depend on that.
     */
    private val sectionedAdapter = SectionedRecyclerViewAdapter()
    private var layoutManager: RecyclerView.LayoutManager? = null

    /**
     * mService is not cleared on unbind, so the methods below check mBound as well as null.
     */
    internal var mService: MetronomeService? = null
    internal var mBound = false
    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName,
                                        service: IBinder) {
            // The cast works only when the service returns its LocalBinder, which means it runs in
            // the same process.
            val binder = service as MetronomeService.LocalBinder
            mService = binder.getService()

            mBound = true
            // The list is filled only here, because before the connection there is no bar to read.
            updateData()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // Android calls this only when the connection is lost unexpectedly, not after
            // unbindService.
            mBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_accents)
        // The toolbar takes its background and title colours from the shared theme.
        findViewById<Toolbar>(R.id.toolbar).setBackgroundColor(BrawTheme.getInstance().color(AppTheme.Element.menu))
        findViewById<Toolbar>(R.id.toolbar).setTitleTextColor(BrawTheme.getInstance().color(AppTheme.Element.menuArrow))
        findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.title_activity_accents)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val ab = supportActionBar
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true)
        }
        // The list starts empty and the activity itself is the click listener, so switch changes
        // come back to onItemClick.
        sectionedAdapter.addSection(AccentsSection(getString(R.string.accents),  mutableListOf<Boolean>(), this))

    layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.recyclerView).adapter = sectionedAdapter
        findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
    }

    override fun onStart() {
        super.onStart()

        // Bind to the metronome service
        val intent = Intent(this, MetronomeService::class.java)
        // Binding is asynchronous, and BIND_AUTO_CREATE starts the service if it is not running;
        // the result arrives in onServiceConnected.
        bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        // Unbind from the service
        unbindService(connection)
        // unbindService does not trigger onServiceDisconnected, so the flag is reset here.
        mBound = false
    }

    /**
     * accentIndex is only logged; the switch listener has already stored the new state in the
     * section's list.
     */
    override fun onItemClick(accentIndex: Int, accentEnabled: Boolean) {
        if (mBound) {
            if (mService != null) {
                Log.d(TAG, "User chose rhythm " + accentIndex)
                val section = sectionedAdapter.getSection(0) as AccentsSection
                // The full list is sent each time, not just the changed beat.
                mService!!.appManager.setAccents(section.items)
            }
        }
    }

    // Loads the accents of the current bar into the list
    fun updateData() {
        if (mBound) {
            if (mService != null) {
                // currentBar can be null, and then the list keeps its current contents.
                val bar = mService!!.appManager.currentBar
                if (bar != null) {
                    val settings  = mutableListOf<Boolean>()

                    // Example: numBeats 4 with 6 accents gives 4 rows, and numBeats 5 with 3
                    // accents gives 3 rows, so accents[i] stays in range.
                    val numBeats = Math.min(bar.numBeats, bar.accents.size)
                    for (i in 0 until numBeats) {
                        settings.add(bar.accents[i])
                    }
                    val accentsSection = sectionedAdapter.getSection(0) as AccentsSection
                    // The section's list is changed in place, so the whole adapter is told to
                    // rebind.
                    accentsSection.updateDataSet(settings)
                    sectionedAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    companion object {
        private const val TAG = "AA"
    }

}
