/*
 * Shows the account screen, where a list of account actions drives sign-out and account deletion
 * through a bound MetronomeService. The service binds in onStart and unbinds in onStop, and once
 * it connects the adapter gets the service's account manager and redraws. Deletion is a chain of
 * callbacks: a confirmation dialog, then a password dialog, then Firebase reauthentication, then
 * deletion. After that, the stored email preferences are cleared and the app returns to
 * MainActivity. Sign-out takes a shorter path: one confirmation, then signOut and the same return
 * to the main screen.
 */
package uk.co.welvavel.pm_android

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.text.InputType
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.EmailAuthProvider
import kotlinx.android.synthetic.main.activity_account.*
import uk.co.welvavel.common.AppTheme
import uk.co.welvavel.common.BrawDialog
import uk.co.welvavel.common.MessageDialog
import uk.co.welvavel.common.TextEntryDialog

/**
 * The adapter receives this activity as its AccountActionListener, so taps on its rows arrive as
 * the onDeleteAccount, onSignOut, onPrivacyPolicy and onTermsOfService calls below.
 */
class AccountActivity : AppCompatActivity(), AccountAdapter.AccountActionListener {
    companion object {
        const val TAG = "ACA"
    }

    /**
     * mService is assigned only in onServiceConnected; mBound tracks the binding, and every action
     * that touches the service checks both values first.
     */
    internal var mService : MetronomeService? = null
    internal var mBound: Boolean = false
    /**
     * Created in onCreate, which runs before onStart binds the service, so the connection callback
     * always finds the adapter initialised.
     */
    private lateinit var adapter : AccountAdapter
    private var layoutManager: RecyclerView.LayoutManager? = null
    private lateinit var deleteConfirmationDialog : MessageDialog
    private lateinit var signOutDialog: MessageDialog
    private lateinit var infoDialog : MessageDialog
    private lateinit var passwordDialog : TextEntryDialog

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName,
                                        service: IBinder) {
            val binder = service as MetronomeService.LocalBinder
            mService = binder.getService()
            mBound = true
            // The adapter cannot show account data until the service exists, so it gets the
            // account manager here and redraws every row.
            adapter.setAccountManager(mService?.appManager?.bam!!)
            adapter.notifyDataSetChanged()
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            // mService keeps its old reference after a disconnect, so mBound is the flag that
            // gates its use.
            mBound = false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account)
        val toolbar = findViewById<Toolbar>(R.id.pmToolbar)
        toolbar.setBackgroundColor(BrawTheme.getInstance().color(AppTheme.Element.menu))
        toolbar.setTitleTextColor(BrawTheme.getInstance().color(AppTheme.Element.menuArrow))
        toolbar.title = getString(R.string.title_activity_account)
        setSupportActionBar(toolbar)
        // Shows the up arrow in the toolbar.
        supportActionBar.apply {
            this!!.setDisplayHomeAsUpEnabled(true)
        }
        // use a linear layout manager
        adapter = AccountAdapter(this)
        val ctx : Context = this
        layoutManager = LinearLayoutManager(ctx)
        // Inside apply, the bare names layoutManager and adapter resolve to RecyclerView's own
        // properties, so the qualified this is needed to read the activity's fields of the same
        // names.
        recyclerView.apply {
            layoutManager = this@AccountActivity.layoutManager
            adapter = this@AccountActivity.adapter
        }

        val dividerItemDecoration = DividerItemDecoration(ctx,
                DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)

        // The dialogs are built once and reused; the same activity-level objects serve every later
        // showMe call.
        deleteConfirmationDialog = MessageDialog(BrawTheme.getInstance(), ctx, this)
        deleteConfirmationDialog.customContentHeight = true
        deleteConfirmationDialog.titleText = "CONFIRM ACCOUNT DELETE"
        deleteConfirmationDialog.buttons = BrawDialog.Buttons.lhsAndRhs
        deleteConfirmationDialog.lhsButtonText = "CANCEL"
        deleteConfirmationDialog.rhsButtonText = "DELETE"
        deleteConfirmationDialog.theMessage = ("""
            WARNING

            Deleting your account will PERMANENTLY DELETE it and ALL DATA for **ALL** ACME AUDIO apps""".trimIndent()
        )

        signOutDialog = MessageDialog(BrawTheme.getInstance(), ctx, this)
        signOutDialog.customContentHeight = true
        signOutDialog.titleText = "CONFIRM SIGN OUT"
        signOutDialog.buttons = BrawDialog.Buttons.lhsAndRhs
        signOutDialog.lhsButtonText = "CANCEL"
        signOutDialog.rhsButtonText = "SIGN OUT"
        signOutDialog.theMessage = ("""
            ARE YOU SURE?
            YOU MUST BE SIGNED IN TO USE THIS APP""".trimIndent()
        )

        infoDialog = MessageDialog(BrawTheme.getInstance(), ctx, this)
        infoDialog.customContentHeight = true
        infoDialog.titleText = "INFO"
        // Only the right-hand OK button is shown, so the CANCEL text is unused; callers overwrite
        // the title and message before each showMe.
        infoDialog.buttons = BrawDialog.Buttons.rhs
        infoDialog.lhsButtonText = "CANCEL"
        infoDialog.rhsButtonText = "OK"
        infoDialog.theMessage = "OK"

        passwordDialog = TextEntryDialog(BrawTheme.getInstance(), ctx, this)
        passwordDialog.titleText = "AUTHENTICATION REQUIRED"
        passwordDialog.promptTextView.text = "ENTER PASSWORD:"
        // The flags combine a plain-text class with the password variation so that typed
        // characters are masked.
        passwordDialog.editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        passwordDialog.buttons = BrawDialog.Buttons.lhsAndRhs
    }

    /**
     * The bind here is paired with the unbind in onStop, so the binding lasts only while the
     * screen is visible; BIND_AUTO_CREATE starts the service if it is not already running.
     */
    override fun onStart() {
        super.onStart()
        Intent(this, MetronomeService::class.java).also { intent ->
            bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun onStop() {
        super.onStop()
        unbindService(connection)
        mBound = false
    }

    /**
     * The request is ignored silently while the service is unbound; with no signed-in Firebase
     * user it shows an error instead of starting the delete chain.
     */
    override fun onDeleteAccount() {
        val service = mService
        if (mBound && service != null) {
            val user = service.appManager.bam.currentUser()
            if (user.user != null)
                deleteConfirmationDialog.showMe(onDeleteConfirmation)
            else {
                infoDialog.titleText = "ERROR"
                infoDialog.theMessage = "You must be logged in to delete your account"
                infoDialog.showMe()
            }
        }
    }

    /**
     * The confirmation appears even when the service is unbound; the binding and user checks
     * happen in onSignOutConfirmed.
     */
    override fun onSignOut() {
        signOutDialog.showMe(onSignOutConfirmed)
    }

    fun backToMain() {
        val backToMainIntent = Intent(this, MainActivity::class.java)
        // With FLAG_ACTIVITY_CLEAR_TOP, an existing MainActivity in the task is brought forward,
        // and the activities above it, including this one, are finished.
        backToMainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(backToMainIntent)
    }

    private val onDeleteConfirmation = object : BrawDialog.CompletionFunctor {
        override fun onComplete(button: BrawDialog.ButtonChoice) {
            // The right-hand DELETE button advances to the password step; CANCEL closes the dialog
            // and nothing else happens.
            if (button == BrawDialog.ButtonChoice.rhs) {
                Log.d(TAG, "Check account password")
                // Clears any password left from an earlier attempt, because the dialog object is
                // reused.
                passwordDialog.editText.text.clear()
                passwordDialog.showMe(onAccountDeletePassword)
             }
        }
    }

    private val onSignOutConfirmed = object : BrawDialog.CompletionFunctor {
        override fun onComplete(button: BrawDialog.ButtonChoice) {
            if (button == BrawDialog.ButtonChoice.rhs) {
                // Signs out only when the service is bound and the current user reports active;
                // otherwise the confirmed dialog closes with no effect.
                if (mBound && mService?.appManager?.bam?.currentUser()?.isActive() == true) {
                    mService?.let {
                        it.appManager.bam.signOut()
                        backToMain()
                    }
                }
            }
        }
    }

    /**
     * Final step of the delete chain: it runs when the password dialog is confirmed, and it
     * repeats the binding and user checks because the service may have unbound while the dialogs
     * were open.
     */
    private val onAccountDeletePassword = object : BrawDialog.CompletionFunctor {
        override fun onComplete(button: BrawDialog.ButtonChoice) {
            if (button == BrawDialog.ButtonChoice.rhs) {
                Log.d(TAG, "Go for account delete!")
                val service = mService
                if (mBound && service != null) {
                    val user = service.appManager.bam.currentUser()
                    user.user?.let { u ->
                        val pwd = passwordDialog.value
                        // The account manager's email is the fallback. For example, if the
                        // Firebase user's email is null or "", the credential uses user.email();
                        // otherwise it uses u.email.
                        var email = user.email()
                        if (!u.email.isNullOrBlank()) {
                            // Prefer the signed-in account's email over the registered one
                            email = u.email!!
                        }
                        val credential = EmailAuthProvider.getCredential(email, pwd)

                        // Reauthenticating with the entered password refreshes the sign-in, so
                        // that the following delete is accepted. Both listeners run asynchronously
                        // after the dialog has closed.
                        u.reauthenticateAndRetrieveData(credential)
                                .addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                                    override fun onComplete(task: Task<AuthResult>) {
                                        if (task.isSuccessful) {
                                            Log.d(TAG, "Account authentication successful. Going for delete")
                                            // Now delete account
                                            u.delete().
                                            addOnCompleteListener(object : OnCompleteListener<Void> {
                                                override fun onComplete(deleteTask: Task<Void>) {
                                                    // Runs whether or not the delete succeeded, so the
                                                    // list always reflects the current account state.
                                                    adapter.notifyDataSetChanged()
                                                    if (deleteTask.isSuccessful) {
                                                        Log.d(TAG, "User account deleted.")
                                                        // Now clear preferences
                                                        val editor = PreferenceManager.getDefaultSharedPreferences(this@AccountActivity).edit()
                                                        // The stored emails are overwritten with empty
                                                        // strings rather than removed, and apply writes them
                                                        // in the background.
                                                        editor.putString("user_email", "")
                                                        editor.putString("last_verified_email", "")
                                                        editor.apply()
                                                        backToMain()
                                                    } else {
                                                        Log.e(TAG, "Error deleting", deleteTask.exception)
                                                        infoDialog.titleText = "ERROR"
                                                        // The dialog message embeds the exception's string
                                                        // form, which may be "null" if the task carries no
                                                        // exception.
                                                        infoDialog.theMessage = "Unable to delete account. The error was: ${deleteTask.exception}"
                                                        infoDialog.showMe()
                                                    }

                                                }
                                            })

                                        } else {
                                            // Reauthentication failed
                                            Log.e(TAG, "Error reauthenticating", task.exception)
                                            // Every reauthentication failure is reported as a
                                            // password mismatch, whatever the actual cause in
                                            // task.exception.
                                            infoDialog.titleText = "AUTHENTICATION ERROR"
                                            infoDialog.theMessage = "The password you supplied did not match."
                                            infoDialog.showMe()
                                        }
                                    }

                        } )
                    }
                }
            }
        }
    }

    override fun onPrivacyPolicy() {
        // ACTION_VIEW hands the page to whatever app handles web links, usually a browser.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/products/pipers-metronome/privacy/index.html")))
    }

    override fun onTermsOfService() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/products/pipers-metronome/privacy/tos.html")))
    }
}
