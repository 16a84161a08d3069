/*
 * Lets the user edit the sets of the session being edited, as a reorderable list whose data lives
 * in the bound MetronomeService. Binding starts in onStart and ends in onStop, and the list is
 * only filled once onServiceConnected fires, from the app manager's editSession and ssm. The
 * adapter reports edits through changed(), which marks the session dirty, and asks for drags
 * through onStartDrag. Those drags go to the ItemTouchHelper that onCreate builds and attaches.
 * Every call into the service first checks both mBound and mService.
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
import kotlinx.android.synthetic.main.activity_edit_session.*
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.RecyclerView.OnStartDragListener
import uk.co.welvavel.common.RecyclerView.ReorderAndDeleteCallback

class EditSessionActivity : AppCompatActivity(), EditSetAdapter.EditSetAdapterListener, OnStartDragListener {
    private var layoutManager: RecyclerView.LayoutManager? = null
    private lateinit var adapter: EditSetAdapter

    /**
     * Set in onServiceConnected and left in place after unbinding, so code must check mBound as
     * well before using it.
     */
    internal var mService: MetronomeService? = null
    internal var mBound = false
    companion object {
        private const val TAG = "ESA"
    }

    /** Defines callbacks for service binding, passed to bindService()  */
    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // We've bound to MetronomeService, cast the IBinder and get the MetronomeService instance
            val binder = service as MetronomeService.LocalBinder
            mService = binder.getService()
            mBound = true

            // The edit session is held by the service's appManager, so the list can only be filled
            // once the connection exists.
            updateDataSet()
        }

        // Only the flag is cleared on a lost connection, which turns changed() and updateDataSet()
        // into no-ops until the next connect.
        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_session)
        toolbar.setBackgroundColor(BrawTheme.getInstance().color(AppTheme.Element.menu))
        toolbar.setTitleTextColor(BrawTheme.getInstance().color(AppTheme.Element.menuArrow))
        toolbar.setTitle(R.string.title_activity_edit_session)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        adapter = EditSetAdapter(this, this, this)

        layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        // Add divider between rows
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)

        // If we swipe or hold down a row, handle it
        val callback = ReorderAndDeleteCallback(this, adapter)
        // Assigned here because onStartDrag uses this lateinit field, and a drag request before
        // onCreate would throw.
        touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(recyclerView)

    }


    override fun onStart() {
        super.onStart()
        val intent = Intent(this, MetronomeService::class.java)
        // Binding here and unbinding in onStop means each return to the foreground reconnects and
        // reloads the list through onServiceConnected.
        bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }
    override fun onStop() {
        super.onStop()
        unbindService(connection)
        // Cleared by hand because unbindService does not trigger onServiceDisconnected.
        mBound = false
    }

    /**
     * Does nothing while unbound or when there is no edit session, so the adapter keeps whatever
     * it last showed.
     */
    fun updateDataSet() {
        if (mBound && mService != null) {
            val edit = mService!!.appManager.editSession
            if (edit != null) {
                adapter.updateDataSet(edit, mService!!.appManager.ssm)
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Edits made while unbound are not recorded as dirty.
     */
    override fun changed() {
        if (mBound && mService != null) {
            mService!!.appManager.editSessionDirty = true
        }
    }

    lateinit var touchHelper: ItemTouchHelper

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder?) {
        if (viewHolder != null) {
            touchHelper.startDrag(viewHolder)
        }
    }
}
