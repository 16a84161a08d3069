/*
 * Shows and edits one tune from the service's edit session in a reorderable list. After binding to
 * MetronomeService in onStart, updateDataSet takes the tune at the intent's tuneIndex and hands
 * it, with that index and ssm, to EditTuneAdapter. The adapter reports edits through changed,
 * which marks the session dirty. It starts drags through onStartDrag, which passes them to the
 * ItemTouchHelper built on ReorderAndDeleteCallback.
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

import kotlinx.android.synthetic.main.activity_edit_tune.*

import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.RecyclerView.OnStartDragListener
import uk.co.welvavel.common.RecyclerView.ReorderAndDeleteCallback

class EditTuneActivity : AppCompatActivity(), EditTuneAdapter.EditTuneAdapterListener, OnStartDragListener {


    internal var mService: MetronomeService? = null
    internal var mBound: Boolean = false

    private lateinit var adapter: EditTuneAdapter

    /**
     * Created in onCreate before any row can ask for a drag, so onStartDrag can rely on it being
     * initialised.
     */
    lateinit var touchHelper: ItemTouchHelper
    private var layoutManager: RecyclerView.LayoutManager? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            val binder = service as MetronomeService.LocalBinder
            mService = binder.getService()
            mBound = true
            // The list is filled only here, once the service is available.
            updateDataSet()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            mBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_tune)

        toolbar.setBackgroundColor(BrawTheme.getInstance().color(AppTheme.Element.menu))
        toolbar.setTitleTextColor(BrawTheme.getInstance().color(AppTheme.Element.menuArrow))
        toolbar.setTitle(R.string.title_activity_edit_tune)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)



        // The activity is passed for all three arguments. It is a Context and implements both
        // listener interfaces the adapter calls back.
        adapter = EditTuneAdapter(this, this, this)


        layoutManager = LinearLayoutManager(this)
        with(recyclerView!!) {
            setLayoutManager(this@EditTuneActivity.layoutManager)
            adapter = this@EditTuneActivity.adapter
        }

        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)

        // The callback gets the adapter so that reorder and delete gestures act on its rows. The
        // helper must be attached to this same RecyclerView to receive touches.
        val callback = ReorderAndDeleteCallback(this, adapter)
        touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(recyclerView)
    }

    override fun onStart() {
        super.onStart()
        val serviceIntent = Intent(this, MetronomeService::class.java)
        bindService(serviceIntent, this.connection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        unbindService(connection)
        // Cleared by hand because a deliberate unbind does not trigger onServiceDisconnected.
        // Edits reported through changed after this point are not flagged.
        mBound = false
    }

    override fun changed() {
        // Edits made while unbound are not marked dirty, because there is no session to flag.
        if(mBound && mService != null) {
            mService!!.appManager.editSessionDirty = true
        }
    }

    fun updateDataSet() {
        if (mBound && mService != null) {
            mService!!.appManager.editSession?.let { session ->
                val tuneIndex = intent.getIntExtra("tuneIndex", -1)
                val maxTune = session.set.tunes.size
                // A missing extra (-1) or an index past the last tune skips the update, but the
                // list is still refreshed with whatever the adapter already holds.
                if (tuneIndex in 0 until maxTune)
                    adapter.updateDataSet(session.set.tunes[tuneIndex], tuneIndex, mService!!.appManager.ssm)
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder?) {
        // A null holder is ignored rather than passed to the helper.
        viewHolder?.let { touchHelper.startDrag(it) }
    }


    companion object {
        private val TAG = "ETA"
    }
}
