/*
 * Shows the list of email addresses that the current edit session is shared with, and lets the
 * user add addresses from contacts, reorder or remove them, and send a sharing email. The service
 * binding works as in the session editor: bind in onStart, unbind in onStop, and load the data
 * when onServiceConnected calls updateDataSet. An address picked from contacts arrives in
 * onActivityResult and waits in emailToAdd. It is only added to the list the next time
 * updateDataSet runs with a bound service. sendEmails reads the shared addresses and set name back
 * from the edit session and hands them to an ACTION_SEND chooser.
 */
package uk.co.welvavel.pm_android

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.provider.ContactsContract
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.main.activity_edit_sharing.*
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.RecyclerView.OnStartDragListener
import uk.co.welvavel.common.RecyclerView.ReorderAndDeleteCallback

class EditSharingActivity: AppCompatActivity(), EditSharingAdapter.EditSharingAdapterListener, OnStartDragListener {

    companion object {
        private const val TAG = "ESHA"
    }

    /**
     * Pending address from the contacts picker; it is consumed and reset to null in updateDataSet,
     * so each pick is added at most once.
     */
    var emailToAdd: String? = null


    private var layoutManager: RecyclerView.LayoutManager? = null
    private lateinit var adapter: EditSharingAdapter

    /**
     * Set on connect and not cleared on unbind, so callers also test mBound.
     */
    internal var mService: MetronomeService? = null
    internal var mBound = false

    /** Defines callbacks for service binding, passed to bindService()  */
    private val connection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // We've bound to MetronomeService, cast the IBinder and get the MetronomeService instance
            val binder = service as MetronomeService.LocalBinder
            mService = binder.getService()
            mBound = true

            // Reloading here also applies any emailToAdd stored by onActivityResult while the
            // service was unbound.
            updateDataSet()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // Clearing only the flag makes changed(), updateDataSet() and sendEmails() do nothing
            // until the service reconnects.
            mBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_sharing)

        toolbar.setBackgroundColor(BrawTheme.getInstance().color(AppTheme.Element.menu))
        toolbar.setTitleTextColor(BrawTheme.getInstance().color(AppTheme.Element.menuArrow))
        toolbar.setTitle(R.string.title_activity_edit_sharing)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        adapter = EditSharingAdapter(this, this, this)

        layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        // Add divider between rows
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)

        // If we swipe or hold down a row, handle it
        val callback = ReorderAndDeleteCallback(this, adapter)
        // The lateinit touchHelper must be set here before onStartDrag can be served.
        touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(recyclerView)

        Log.d(TAG, "CREATING SHARING")
    }


    override fun onStart() {
        super.onStart()
        val intent = Intent(this, MetronomeService::class.java)
        // Each onStart makes a new binding, so returning from the contacts picker or the mail
        // chooser reconnects and refreshes the list.
        bindService(intent, connection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        super.onStop()
        unbindService(connection)
        // unbindService does not call onServiceDisconnected, so the flag is reset here.
        mBound = false
    }

    /**
     * Loads the adapter from the edit session first, then appends any pending picked address, then
     * redraws; if unbound or no session exists the pending address is kept for a later call.
     */
    fun updateDataSet() {
        if (mBound && mService != null) {
            val edit = mService!!.appManager.editSession
            if (edit == null) {
                Log.w(TAG, "Current edit session is null in updateDataSet()")
                return
            }
            adapter.updateDataSet(edit)
            if (emailToAdd != null) {
                Log.d(TAG, "Adding email: $emailToAdd")
                adapter.addEmail(emailToAdd!!)
                // Cleared after adding so a later reload, for example after the next onStart, does
                // not add the same address again.
                emailToAdd = null
            }
            adapter.notifyDataSetChanged()
        }
    }

    lateinit var touchHelper: ItemTouchHelper

    override fun onStartDrag(viewHolder: RecyclerView.ViewHolder?) {
        if (viewHolder != null) {
            touchHelper.startDrag(viewHolder)
        }
    }

    /**
     * Changes made while unbound are not flagged dirty.
     */
    override fun changed() {
        if (mBound && mService != null) {
            mService!!.appManager.editSessionDirty = true
        }
    }

    /**
     * Builds the mail from the edit session: the recipients are headers.sharedWith, the subject
     * and text name the set, and the current user's display name signs the text. Nothing is sent
     * while unbound or without an edit session.
     */
    override fun sendEmails() {
        if (mBound && mService != null) {
            val edit = mService!!.appManager.editSession
            if (edit == null) {
                Log.w(TAG, "Current edit session is null in updateDataSet()")
                return
            }
            val emailSubject = "Sharing Piper's Metronome set: " + edit.set.name
            // Intent.EXTRA_EMAIL expects a String array, hence the copy into a list and then into
            // an array.
            val emailAddressesAsList = ArrayList(edit.headers.sharedWith)
            val emailAddressesAsArray = emailAddressesAsList.toTypedArray()
            val emailBody = "Hi,\n                    \nI have shared my set \"" + edit.set.name + "\" using the Piper's Metronome™ app.  If you use this email address to log in to the Piper's Metronome™ app, you will see the set automatically when you click the Open button on the main app screen.  If you use the app with a different email address, just reply to this email and let me know the email address you use for the app so I can share it with you.\n\nIf you don't have the Piper's Metronome™, download it and try it for free here:  www.app-site.example.  It's the world's best metronome app for pipers, packed with powerful features to take your piping to the next level.  It's available now for both iOS and Android.\n\nWebsite:  http://www.app-site.example\n" +
                    "Facebook:  http://www.facebook.com/exampleapp\n" +
                    "Instagram:  http://www.instagram.com/exampleapp\n\n" +
                    mService!!.appManager.bam.currentUser().displayName()

            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            Log.w(TAG, "Sharing with $emailAddressesAsArray")
            intent.putExtra(Intent.EXTRA_EMAIL, emailAddressesAsArray)
            intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject)
            intent.putExtra(Intent.EXTRA_TEXT, emailBody)

            // The chooser lets the user pick which mail app receives the prefilled message.
            startActivity(Intent.createChooser(intent, "Send mail..."))
        }
    }

    // Take the email address picked from the contacts picker
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a successful result from the contacts request with data is handled; any other
        // result leaves emailToAdd unchanged.
        if (requestCode == Constants.ActivityResultRequestCode.CONTACT_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            // A result without a content URI is ignored.
            val uri = data?.data ?: return

            // Only the Email.DATA column is requested, and only the first row is used, so a
            // contact URI with several emails yields just one address.
            val c = contentResolver.query(uri, arrayOf(
                    ContactsContract.CommonDataKinds.Email.DATA), null, null, null)

            if (c != null && c.moveToFirst()) {
                val i = c.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)
                emailToAdd = c.getString(i)
            }
            // The cursor is closed whether or not it had a row, including when it was empty.
            if (c != null) {
                c.close()
            }
        }
    }
}
