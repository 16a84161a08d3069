/*
 * Shows one part of a tune from the metronome service's edit session as a vertical list with
 * dividers, and marks the session dirty when the adapter reports a change. onCreate builds the
 * themed toolbar and the recycler view and attaches an ItemTouchHelper driven by a
 * ReorderAndDeleteCallback over the adapter. onStart binds to MetronomeService; once connected,
 * updateDataSet finds the part from the tuneIndex and partIndex intent extras and passes it to the
 * adapter with the service's ssm. onStop unbinds, and from then on updates and change marks are
 * skipped until the next connection.
 */
package uk.co.welvavel.pm_android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_edit_part.*
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.RecyclerView.OnStartDragListener
import uk.co.welvavel.common.RecyclerView.ReorderAndDeleteCallback

class EditPartActivity : AppCompatActivity(), EditPartAdapter.EditPartAdapterListener, OnStartDragListener {

    // recycler view
    private lateinit var adapter: EditPartAdapter
    private lateinit var layoutManager: RecyclerView.LayoutManager

    // touch helper
    lateinit var touchHelper: ItemTouchHelper


    /**
     * Both are written by the connection callback and by onStop; the other methods read them
     * before using the service.
     */
    internal var mService: MetronomeService? = null
    internal var mBound: Boolean = false

    /** Defines callbacks for service binding, passed to bindService()  */
    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // We've bound to MetronomeService, cast the IBinder and get the MetronomeService instance
            val binder = service as MetronomeService.LocalBinder
            mService = binder.getService()
            mBound = true

            // The part lives in the service's edit session, so the list can only be filled once
            // this connection exists.
            updateDataSet()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_part)
        toolbar.setBackgroundColor(BrawTheme.getInstance().color(AppTheme.Element.menu))
        toolbar.setTitleTextColor(BrawTheme.getInstance().color(AppTheme.Element.menuArrow))
        toolbar.setTitle(R.string.title_activity_edit_part)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        adapter = EditPartAdapter(this, this, this)
        layoutManager = LinearLayoutManager(this)


        recyclerView.apply {
            layoutManager = this@EditPartActivity.layoutManager
            adapter = this@EditPartActivity.adapter
        }

        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)

        // The callback is built with this adapter, and attaching the helper lets it handle touch
        // gestures on the list's rows. touchHelper is lateinit, so it must be assigned here before
        // onStartDrag uses it.
        val touchHelperCallback = ReorderAndDeleteCallback(this, this.adapter)
        touchHelper = ItemTouchHelper(touchHelperCallback)
        touchHelper.attachToRecyclerView(recyclerView)
    }


    override fun onStart() {
        super.onStart()

        // Bind to the service
        val intent = Intent(this, MetronomeService::class.java)
        bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }


    override fun onStop() {
        super.onStop()
        // No onServiceDisconnected call follows a deliberate unbind, which is why mBound is reset
        // here.
        unbindService(connection)
        mBound = false
    }

    /**
     * Extras default to -1, which fails the range checks. Example: tuneIndex 1 and partIndex 3,
     * with 2 tunes and 3 parts: tune 1 is found, but 3 is not below 3, so the adapter keeps its
     * old part and is only asked to redraw.
     */
    fun updateDataSet() {
        if (mBound && mService != null) {
            val editSession = mService!!.appManager.editSession
            if (editSession != null) {
                val tuneId = intent.getIntExtra("tuneIndex", -1)
                val partId = intent.getIntExtra("partIndex", -1)
                val tunes = editSession.set.tunes
                if (tuneId >= 0 && tunes.size > tuneId) {
                    val tune = tunes[tuneId]
                    val parts = tune.parts
                    if (partId >= 0 && parts.size > partId) {
                        val part = parts[partId]
                        adapter.updateDataSet(part, tuneId, partId, mService!!.appManager.ssm)
                    }
                }
                adapter.notifyDataSetChanged()
            }
        }
    }


    /**
     * A null holder is ignored; otherwise the touch helper starts dragging that row.
     */
    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder?) {
        if (viewHolder != null) {
            touchHelper.startDrag(viewHolder)
        }
    }


    /**
     * The adapter calls this through EditPartAdapterListener. When not bound, the change goes
     * unrecorded, so the session is not flagged for saving.
     */
    override fun changed() {
        // set the edit session dirty so it can be saved later
        if (mBound) {
            if (mService != null) {
                mService!!.appManager.editSessionDirty = true
            }
        }
    }

    companion object {
        private val TAG = "E{A"
    }
}
