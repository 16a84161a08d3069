/*
 * Shows one bar of a tune from the metronome service's edit session as a vertical list with
 * dividers, and marks the session dirty when the list reports a change. onCreate sets up the
 * themed toolbar and the recycler view, and onStart binds to MetronomeService. Only after the
 * connection callback stores the service does updateDataSet find the bar from the tuneIndex,
 * partIndex and barIndex intent extras and pass it to the adapter. onStop unbinds and clears
 * mBound, so the data lookup and changed() do nothing until the next connection.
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
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_edit_bar.*
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.RecyclerView.OnStartDragListener

class EditBarActivity : AppCompatActivity(), EditBarAdapter.EditBarAdapterListener, OnStartDragListener {

    // recycler view
    private lateinit var adapter: EditBarAdapter
    private lateinit var layoutManager: RecyclerView.LayoutManager

    // touch helper
    lateinit var touchHelper: ItemTouchHelper


    /**
     * Set by the connection callback; updateDataSet and changed() check mBound and this before
     * using the service.
     */
    internal var mService: MetronomeService? = null
    internal var mBound: Boolean = false

    /** Defines callbacks for service binding, passed to bindService()  */
    private val connection = object : ServiceConnection {

        // The cast throws ClassCastException if the binder is not a MetronomeService.LocalBinder.
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // We've bound to MetronomeService, cast the IBinder and get the MetronomeService instance
            val binder = service as MetronomeService.LocalBinder
            mService = binder.getService()
            mBound = true

            // The data is loaded here rather than in onCreate because the edit session lives in
            // the service and can only be reached after binding.
            updateDataSet()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_bar)
        toolbar.setBackgroundColor(BrawTheme.getInstance().color(AppTheme.Element.menu))
        toolbar.setTitleTextColor(BrawTheme.getInstance().color(AppTheme.Element.menuArrow))
        toolbar.setTitle(R.string.title_activity_edit_bar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        adapter = EditBarAdapter(this, this, this)
        layoutManager = LinearLayoutManager(this)


        recyclerView.apply {
            layoutManager = this@EditBarActivity.layoutManager
            adapter = this@EditBarActivity.adapter
        }

        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)
    }


    override fun onStart() {
        super.onStart()

        // Bind to the service
        val intent = Intent(this, MetronomeService::class.java)
        bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }


    override fun onStop() {
        super.onStop()
        // Android does not call onServiceDisconnected for a deliberate unbind, so mBound is
        // cleared here by hand.
        unbindService(connection)
        mBound = false
    }

    /**
     * Each missing extra defaults to -1 and fails its range check. Example: tuneIndex 2, partIndex
     * 0 and barIndex 5, with 3 tunes, 1 part and 4 bars: tune 2 and part 0 are found, but 5 is not
     * below 4, so the adapter gets no bar.
     */
    fun updateDataSet() {
        if (mBound && mService != null) {
            val editSession = mService!!.appManager.editSession
            if (editSession != null) {
                val tuneId = intent.getIntExtra("tuneIndex", -1)
                val partId = intent.getIntExtra("partIndex", -1)
                val barId = intent.getIntExtra("barIndex", -1)
                val tunes = editSession.set.tunes
                if (tuneId >= 0 && tunes.size > tuneId) {
                    val tune = tunes[tuneId]
                    val parts = tune.parts
                    if (partId >= 0 && parts.size > partId) {
                        val part = parts[partId]
                         val bars = part.bars
                         if (barId >= 0 && bars.size > barId) {
                               val bar = bars[barId]
                               adapter.updateDataSet(bar, tune, tuneId, partId, barId, mService!!.appManager.ssm)
                         }
                    }
                }
                
                // This runs even when an index is out of range, so the list redraws with whatever
                // data the adapter already held.
                adapter.notifyDataSetChanged()
            }
        }
    }


    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder?) {
        if (viewHolder != null) {
            touchHelper.startDrag(viewHolder)
        }
    }



    companion object {
        private val TAG = "EBA"
    }

    /**
     * The adapter calls this through EditBarAdapterListener. While unbound, the change is only
     * logged and the session is not marked dirty, so it is not flagged for saving.
     */
    override fun changed() {
        // set the edit session dirty so it can be saved later
        Log.d(TAG, "B dirty")
        if (mBound) {
            if (mService != null) {
                mService!!.appManager.editSessionDirty = true
                Log.d(TAG, "B dirty confirmed")
            }
        }
    }
}
