/*
 * Lists the swing settings the current bar allows and lets the user pick one. onStart binds to
 * MetronomeService and onStop unbinds it. Once the connection arrives, updateData reads the
 * current bar from the service's app manager, builds the list and pushes it into the single
 * PulsingSection. Tapping an entry applies that swing to the service and closes the screen, but
 * only while bound.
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
import kotlinx.android.synthetic.main.activity_pulsing.*
import uk.co.welvavel.common.AppTheme

class PulsingActivity : AppCompatActivity(), PulsingSection.ItemClickListener {

    /**
     * Set from the connection callbacks. mService is not cleared on stop, so every caller checks
     * mBound as well.
     */
    internal var mService : MetronomeService? = null
    internal var mBound : Boolean = false

    /** Defines callbacks for service binding, passed to bindService()  */
    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Bound to MetronomeService, cast the IBinder and get the service instance
            val binder = service as MetronomeService.LocalBinder
            mService = binder.getService()
            mBound = true
            // The list can only be filled once the service is known, so the data is loaded here
            // and not in onCreate.
            updateData()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // Only the flag is cleared; mService keeps its last reference.
            mBound = false
        }
    }

    private var layoutManager: RecyclerView.LayoutManager? = null
    private val sectionedAdapter = SectionedRecyclerViewAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pulsing)
        toolbar.setBackgroundColor(BrawTheme.getInstance().color(AppTheme.Element.menu))
        toolbar.setTitleTextColor(BrawTheme.getInstance().color(AppTheme.Element.menuArrow))

        toolbar.setTitle(R.string.title_activity_pulsing)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        //add the pulsing section, with this activity handling item clicks
        sectionedAdapter.addSection(PulsingSection(this.getString(R.string.pulsing), ArrayList(), this))

        layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = sectionedAdapter

        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)
    }

    override fun onStart() {
        // Binding happens on every start. The connection arrives later and asynchronously, which
        // is when updateData runs.
        super.onStart()
        // Bind to MetronomeService
        Intent(this, MetronomeService::class.java).also { intent ->
            bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the bind in onStart, so each start and stop cycle holds exactly one binding.
        unbindService(connection)
        mBound = false
    }

    /**
     * Taps made before the service is bound are ignored.
     */
    override fun onItemClick(swing: SwingSetting) {
        if (mBound && mService != null) {
            Log.d(TAG, "User chose swing $swing")
            mService?.appManager?.setSwing(swing)
            // The screen closes right after a swing is applied.
            finish()
        }
    }

    fun updateData() {
        // Returns early while unbound, which covers any call made before the connection arrives.
        if (!mBound || mService == null) {
            return
        }

        val currentBar = mService?.appManager?.currentBar

        var validSwings : Boolean
        val swingSetting : SwingSetting?

        if (currentBar != null) {
            // The bar's swing ratio becomes the selected entry. The time signature decides whether
            // any swing levels are offered.
            swingSetting = SwingSetting.fromRatio(currentBar.swing)
            validSwings = SessionLogic.swingAllowedForTimeSig(TimeSignature.fromInts(currentBar.timeSignatureNumerator, currentBar.timeSignatureDenominator))
        } else {
            // With no current bar, Off is both the only entry and the selection.
            swingSetting = SwingSetting.Off
            validSwings = false
        }

        // Off is always the first entry; adding the ten levels brings the list to eleven entries.
        val dataSet = mutableListOf(SwingSetting.Off)

        if (validSwings) {
            //fill with all swings
            dataSet.addAll(arrayOf(SwingSetting.Level1, SwingSetting.Level2, SwingSetting.Level3, SwingSetting.Level4,
                    SwingSetting.Level5,SwingSetting.Level6,SwingSetting.Level7,SwingSetting.Level8,SwingSetting.Level9,
                    SwingSetting.Level10))
        }

        //update the section
        (sectionedAdapter.getSection(0) as PulsingSection).updateDataSet(dataSet, swingSetting)
        // The whole list is redrawn, since the section's contents may have changed completely.
        sectionedAdapter.notifyDataSetChanged()
    }

    companion object {
        private const val TAG = "PA"
    }
}
