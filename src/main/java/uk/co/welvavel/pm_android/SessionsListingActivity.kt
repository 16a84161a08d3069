/*
 * Shows saved sessions in a sectioned list grouped as default, user and shared-by-owner, and lets
 * the user open, delete or add one through MetronomeService. The service is bound in onStart and
 * unbound in onStop, and the list stays empty until onServiceConnected calls updateSessions.
 * Tapping a row loads that session and closes the screen, and swiping left deletes a user session
 * and rebuilds the list. Sections 0 and 1 are created in onCreate, and updateSessions relies on
 * those positions, replacing only the sections after them.
 */
package uk.co.welvavel.pm_android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.util.Log
import android.view.Gravity
import android.widget.ImageButton
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter

import java.util.Locale

import kotlinx.android.synthetic.main.activity_open.*

import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.RecyclerView.SwipeToDeleteCallback
import uk.co.welvavel.common.Utils

class SessionsListingActivity : AppCompatActivity(), SessionListingSection.ItemClickListener, MetronomeService.InstanceProvider {
    private var layoutManager: RecyclerView.LayoutManager? = null
    private val sectionedAdapter = SectionedRecyclerViewAdapter()

    /**
     * Set on connection and not cleared afterwards, so every use checks mBound first.
     */
    internal var mService: MetronomeService? = null
    internal var mBound: Boolean = false

    /**
     * Returns null whenever unbound, so InstanceProvider callers never get the instance kept in
     * mService after onStop or a disconnect.
     */
    override val service: MetronomeService?
        get() = if (mBound) mService else null

    /** Defines callbacks for service binding, passed to bindService()  */
    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // Bound to MetronomeService: cast the IBinder and get the service instance
            val binder = service as MetronomeService.LocalBinder
            mService = binder.getService()
            // mBound must be true before updateSessions runs, because that method does nothing
            // while unbound.
            mBound = true

            updateSessions()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // mService keeps its old value here; clearing mBound is what makes the service getter
            // and the handlers ignore it.
            mBound = false
        }
    }

    companion object {
        private const val TAG = "SLA"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_open)

        toolbar.setBackgroundColor(BrawTheme.getInstance().color(AppTheme.Element.menu))
        toolbar.setTitleTextColor(BrawTheme.getInstance().color(AppTheme.Element.menuArrow))
        toolbar.setTitle(R.string.title_activity_open)

        // Add a button to the toolbar for adding a new set
        val params = Toolbar.LayoutParams(
                Toolbar.LayoutParams.WRAP_CONTENT,
                Toolbar.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.END

        val addSetButton = ImageButton(this)
        // A generated id gives the button an id distinct from the ids in the inflated layout.
        addSetButton.id = Utils.generateViewId()
        addSetButton.scaleType = ImageView.ScaleType.FIT_CENTER
        addSetButton.setImageResource(R.drawable.braw_asset_plus2)
        addSetButton.setBackgroundColor(Color.TRANSPARENT)
        addSetButton.setColorFilter(BrawTheme.getInstance().color(AppTheme.Element.lightText), PorterDuff.Mode.SRC_IN)
        MetronomeViewGroup.addButtonEffect( addSetButton,
                BrawTheme.getInstance().color(AppTheme.Element.lightText),
                BrawTheme.getInstance().color(AppTheme.Element.darkText))
        addSetButton.layoutParams = params
        addSetButton.setOnClickListener {
            // The runnable is queued on this thread's Handler, so it still fires about 500 ms
            // after finish() below has closed this screen.
            Handler().postDelayed({
                val addNewSetIntent = Intent("addNewSetNotification")
                LocalBroadcastManager.getInstance(this@SessionsListingActivity).sendBroadcast(addNewSetIntent)
            }, 500)
            finish()
        }
        toolbar.addView(addSetButton)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Set up a sectioned view.
        sectionedAdapter.addSection(
                SessionListingSection(SessionFileManager.SessionCategory.isDefault, ArrayList<SessionFileManager.SessionListing>(), this, null))
        sectionedAdapter.addSection(
                SessionListingSection(SessionFileManager.SessionCategory.isUser, ArrayList<SessionFileManager.SessionListing>(), this, null))

        layoutManager = LinearLayoutManager(this)
        recyclerView.setLayoutManager(layoutManager)
        recyclerView.setAdapter(sectionedAdapter)
        val itemDecor = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(itemDecor)

        // Only left swipes are enabled and dragging is off (0), so rows can be removed but not
        // reordered.
        val swipeHandler = object : SwipeToDeleteCallback(this, 0, ItemTouchHelper.LEFT) {
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
                val sectionAdapter = recyclerView.adapter as SectionedRecyclerViewAdapter
                // The adapter position counts across all sections, so it is mapped to a section
                // and an index within that section before looking up the item.
                val section = sectionAdapter.getSectionForPosition(viewHolder.adapterPosition) as SessionListingSection
                val posInSection = sectionAdapter.getPositionInSection(viewHolder.adapterPosition)
                val sessionId = section.items[posInSection].sessionId()

                Log.d(TAG, "Delete at " + viewHolder.adapterPosition + ", which is in " + section + ", and has pos " + posInSection)
                // While unbound the swipe changes nothing in storage and the list is not rebuilt.
                if (mBound) {
                    mService?.also { service ->
                        service.appManager.sfm.delete(sessionId)
                        // Also delete any shared session
                        service.appManager.pmDb.deleteSharedSession(section.items[posInSection].session.headers.cloudId)
                        // The current session may just have been deleted
                        if (sessionId == service.appManager.currentSeshId) {
                            // Deleting the open session marks it as modified so the app manager
                            // knows its current session no longer exists on disk.
                            service.appManager.sessionModified = true
                        }
                        // Rebuilding from the file manager's listings removes the deleted row and
                        // refreshes every section.
                        updateSessions()
                    }
                }
            }

            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {

                val sectionAdapter = recyclerView.adapter as SectionedRecyclerViewAdapter
                val section = sectionAdapter.getSectionForPosition(viewHolder.adapterPosition) as SessionListingSection

                // Default and shared sessions can't be deleted
                if (section.category == SessionFileManager.SessionCategory.isDefault ||
                    section.category == SessionFileManager.SessionCategory.isShared) {
                    // Zero movement flags stop the helper from starting a swipe on these rows, so
                    // they can't reach onSwiped.
                    return 0
                }
                return super.getMovementFlags(recyclerView, viewHolder)
            }
        }

        val itemTouchHelper = ItemTouchHelper(swipeHandler)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    override fun onStart() {
        super.onStart()
        // Bind to the metronome service
        Intent(this, MetronomeService::class.java).also { intent ->
            bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    /**
     * onStop pairs with the bind in onStart, so each bind is matched by one unbind.
     */
    override fun onStop() {
        super.onStop()
        unbindService(connection)
        // An explicit unbind does not call onServiceDisconnected, so the flag is cleared here.
        mBound = false
    }

    override fun onItemClick(sessionId: SessionFileManager.SessionId) {
        if (mBound) {
            mService?.also { service ->
                Log.d(TAG, "User chose $sessionId")

                // If we're loading a shared session, fetch its latest version first
                if (sessionId.category == SessionFileManager.SessionCategory.isShared) {
                    // The id holds a sanitized file name, so the sanitization is undone to name
                    // the shared session before its latest version is fetched.
                    service.appManager.pmDb.fetchSharedSession(service.appManager.sfm.undoFileNameSanitization(sessionId.fileName))
                }

                // Load it
                service.appManager.loadSession(sessionId, false)

                // The screen only closes when bound; a tap while unbound is ignored.
                finish()
            }
        }
    }

    fun updateSessions() {
        if (mBound) {
            mService?.also { service ->
                val sessionListings = service.appManager.sfm.normalListings
                // Listings are split by category. A missing category gives null, which the ?:
                // fallbacks below turn into an empty list.
                val groups: Map<SessionFileManager.SessionCategory, List<SessionFileManager.SessionListing>> = sessionListings.groupBy { it.category }

                // The first key is false only for a default set named "Metronome", and false sorts
                // before true, so it comes first. The rest follow by lower-cased name, e.g.
                // "Zebra", "Metronome", "alpha" becomes Metronome, alpha, Zebra.
                val defaultSessions: MutableList<SessionFileManager.SessionListing> = (groups[SessionFileManager.SessionCategory.isDefault] ?: ArrayList())
                    .sortedWith(compareBy(
                        { it.session.set.name != "Metronome" || it.sessionId().category != SessionFileManager.SessionCategory.isDefault }, // specifically put "Metronome" first
                        { it.session.set.name.lowercase(Locale.getDefault()) }))
                    .toMutableList()

                // The current session id is passed to each section, which can use it to pick out
                // the open session's row.
                val currentSId = service.appManager.currentSeshId
                (sectionedAdapter.getSection(0) as SessionListingSection).updateDataSet(defaultSessions, currentSId)

                // User sessions are ordered by set name ignoring case, so "beta" sorts before
                // "Gamma".
                val userSessions = groups[SessionFileManager.SessionCategory.isUser] ?: ArrayList()
                (sectionedAdapter.getSection(1) as SessionListingSection).updateDataSet(userSessions.sortedWith { o1, o2 -> String.CASE_INSENSITIVE_ORDER.compare(o1.session.set.name, o2.session.set.name) }, currentSId)

                // Remove sections until we have only the ones we want
                while (sectionedAdapter.getSectionCount() > 2) {
                    // Removing from the end leaves only the fixed default and user sections at 0
                    // and 1, dropping every shared section from the previous build.
                    sectionedAdapter.removeSection(sectionedAdapter.getSection(sectionedAdapter.getSectionCount() - 1))
                }

                var sharedSessions = groups[SessionFileManager.SessionCategory.isShared]
                if (sharedSessions == null) {
                    sharedSessions = ArrayList()
                }
                if (!sharedSessions.isEmpty()) {
                    // Group shared sessions by owner
                    val sharedGroups = sharedSessions.groupBy { it.session.headers.ownerEmail }
                    // Order them by owner, then add a section for each one
                    for (owner in sharedGroups.toSortedMap()) {
                        val items: MutableList<SessionFileManager.SessionListing> = owner.value.toMutableList()
                        sectionedAdapter.addSection(
                            SessionListingSection(SessionFileManager.SessionCategory.isShared, items, this, "SHARED by " + owner.key))
                    }
                } else {
                    // With no shared sessions, a single empty section titled "SHARED" is still
                    // added.
                    sectionedAdapter.addSection(
                        SessionListingSection(SessionFileManager.SessionCategory.isShared, ArrayList(), this, "SHARED"))

                }
                // Sections were added and removed, not just items changed, so the whole adapter is
                // refreshed rather than single rows.
                sectionedAdapter.notifyDataSetChanged()
            }
        }
    }
}
