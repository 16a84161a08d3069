/*
 * Shows five speed levels with the service's current one marked, and stores the tapped level
 * through the app manager. The list is filled only after MetronomeService binds in onStart,
 * through updateData into the single LevelSection. Taps come back through onItemClick, which needs
 * the binding to still be live.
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

import kotlinx.android.synthetic.main.activity_level.*

import uk.co.welvavel.common.AppTheme

class LevelActivity : AppCompatActivity(), LevelSection.ItemClickListener {

    internal var mService: MetronomeService? = null
    /**
     * Set on connect and cleared on stop or disconnect; both updateData and onItemClick check it
     * before using mService.
     */
    internal var mBound = false
    private val sectionedAdapter = SectionedRecyclerViewAdapter()
    private var layoutManager: RecyclerView.LayoutManager? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_level)
        toolbar.setBackgroundColor(BrawTheme.getInstance().color(AppTheme.Element.menu))
        toolbar.setTitleTextColor(BrawTheme.getInstance().color(AppTheme.Element.menuArrow))
        toolbar.setTitle(R.string.title_activity_level)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        // The only section, at index 0; updateData fetches and casts it by that index.
        sectionedAdapter.addSection(LevelSection(getString(R.string.speed_level), mutableListOf(), this))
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
        // Binding again on each start reruns updateData, so the marked level matches the service
        // whenever the screen returns.
        bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        // onServiceDisconnected is not called for an ordinary unbind, so mBound is cleared here.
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

    override fun onItemClick(level: BpmLevel) {
        // Without a live binding a tap is ignored and the screen stays open.
        if (!mBound) return
        if (mService == null) return
        Log.d(TAG, "User chose $level")
        // The new level is stored before finish(), so the previous screen sees it on return.
        mService!!.appManager.setBpmLevel(level)
        finish()
    }


    fun updateData() {
        if (!mBound) return
        if (mService == null) return

        // If speedLevel is not one of the five listed values, for example Custom, no row is
        // marked.
        val currentLevel = mService!!.appManager.speedLevel
        val vals = mutableListOf(
            BpmLevel.Level1,
            BpmLevel.Level2,
            BpmLevel.Level3,
            BpmLevel.Level4,
            BpmLevel.Level5
        )
        // The cast holds because onCreate added a LevelSection as section 0.
        val section = sectionedAdapter.getSection(0) as LevelSection
        section.updateDataSet(vals, currentLevel)
        sectionedAdapter.notifyDataSetChanged()
    }

    companion object {
        private const val TAG = "LA"
    }
}
